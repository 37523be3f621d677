/*
 * Stand-in for the NKV client's invalidation server (the maker's client can't be had here): the
 * agent's hook on ServerManager.chooseInvalidServer() reads its address.
 */
package com.netease.backend.nkv.client.impl.invalid;

import java.net.SocketAddress;

public class InvalidServer {

    private final SocketAddress address;

    public InvalidServer(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress getAddress() {
        return address;
    }
}
