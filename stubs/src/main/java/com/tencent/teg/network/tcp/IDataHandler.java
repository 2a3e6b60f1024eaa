/*
 * Stand-in for the TEG network library's data handler, which no registry serves: the TCP channel
 * hands it every frame that the server sends.
 */
package com.tencent.teg.network.tcp;

public interface IDataHandler<T> {

    /** Turns one received frame into a message; throws on a frame it cannot read. */
    T decode(byte[] frame) throws Exception;

    /** Called on the channel's reader thread for each message, after a waiting request got it. */
    void onData(T message);
}
