package com.a.b;

/**
 * Stands in for the view-query library's request status (obfuscated as com.a.b.b): how a load
 * went.
 */
public class b_2 {

    /** The code of a load that got no HTTP answer. */
    public static final int NETWORK_ERROR = -101;

    private final int code;
    private final String message;
    private final long duration;

    public b_2(int code, String message, long duration) {
        this.code = code;
        this.message = message;
        this.duration = duration;
    }

    /** The HTTP status code, or NETWORK_ERROR. */
    public int l() {
        return code;
    }

    /** The HTTP status message, or what went wrong. */
    public String h() {
        return message;
    }

    /** How long the load took, in milliseconds. */
    public long g() {
        return duration;
    }
}
