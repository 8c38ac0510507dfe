// Stand-in for Google Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common), which is served only as an Android archive: the checked
// exception AdvertisingIdClient.getAdvertisingIdInfo declares; the stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
