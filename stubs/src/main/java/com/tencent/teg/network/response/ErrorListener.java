/*
 * Stand-in for the TEG network library's error listener, which no registry serves.
 */
package com.tencent.teg.network.response;

import com.tencent.teg.network.error.NetworkError;

public interface ErrorListener {
    void onErrorResponse(NetworkError error);
}
