// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is
// served only as an Android archive: only the parameter type of
// GoogleApiClient.OnConnectionFailedListener; the stand-in client never fails to connect, so none
// is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
