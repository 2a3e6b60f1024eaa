/*
 * Stand-in for the TEG network library's response listener, which no registry serves.
 */
package com.tencent.teg.network.response;

public interface Listener<T> {
    void onResponse(T response);
}
