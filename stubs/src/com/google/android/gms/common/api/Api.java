// Stand-in for com.google.android.gms.common.api.Api (Google Play services): plain marker of an API a client adds.
package com.google.android.gms.common.api;

public class Api {
}
