// Stand-in for the Google Cast SDK's CastStatusCodes (Play services can't be had here).
package com.google.android.gms.cast;

public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;

    private CastStatusCodes() {
    }

    /**
     * Only these five codes get names; the real method also names the Cast-specific codes.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case INTERRUPTED:
                return "INTERRUPTED";
            case TIMEOUT:
                return "TIMEOUT";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
