/*
 * Robolectric shadow for LocalServerSocket that keeps one process-wide set of bound names.
 * Constructing a socket claims its name, or throws IOException if the name is already held; close
 * releases it. Tests can hold a name this way to act as the holder of that socket.
 */
package com.tencent.android.talk.example;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no abstract local sockets; this shadow gives LocalServerSocket its one property
 * that the SDK relies on: a name can be bound by one holder at a time, until it is closed.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> bound = new HashSet<String>();
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Synchronized on the shared set, because sockets may be created and closed from different
        // threads.
        synchronized (bound) {
            if (!bound.add(name)) {
                throw new IOException("address in use: " + name);
            }
        }
        // The name is recorded only after a successful claim, because a constructor that throws
        // yields no object to close.
        this.name = name;
    }

    @Implementation
    protected void close() {
        synchronized (bound) {
            // Removing a name that is not present does nothing, so closing twice is harmless.
            bound.remove(name);
        }
    }
}
