// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): plain, only the type is used.
package com.google.android.gms.common;

public class ConnectionResult {
}
