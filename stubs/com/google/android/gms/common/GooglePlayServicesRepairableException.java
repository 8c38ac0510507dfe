// Stand-in for Google Play services' GooglePlayServicesRepairableException
// (com.google.android.gms.common), which is served only as an Android archive: the checked
// exception AdvertisingIdClient.getAdvertisingIdInfo declares; the stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
