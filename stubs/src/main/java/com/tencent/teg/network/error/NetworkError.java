/*
 * Stand-in for the TEG network library's error, which no registry serves.
 */
package com.tencent.teg.network.error;

public class NetworkError extends Exception {
    private static final long serialVersionUID = 1L;

    public NetworkError(String message, Throwable cause) {
        super(message, cause);
    }
}
