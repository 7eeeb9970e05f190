// Stand-in for com.google.android.gms.common.api.Status (Google Play services): plain.
package com.google.android.gms.common.api;

public class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    /** isSuccess() */
    public boolean d() {
        return code == 0;
    }
}
