/*
 * Stand-in for the NKV client's server manager (the maker's client can't be had here). It chooses
 * the data server of a key among the configured ones and keeps each server's data in memory; the
 * agent's hooks on findDataServer and chooseInvalidServer read the server chosen.
 */
package com.netease.backend.nkv.client.impl;

import com.netease.backend.nkv.client.impl.invalid.InvalidServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerManager {

    private final Map<SocketAddress, Map<String, byte[]>> data = new LinkedHashMap<>();
    private final InetSocketAddress[] servers;
    private final AtomicInteger nextInvalid = new AtomicInteger();

    public ServerManager(List<InetSocketAddress> servers) {
        this.servers = servers.toArray(new InetSocketAddress[0]);
        for (InetSocketAddress server : servers) {
            data.put(server, new ConcurrentHashMap<String, byte[]>());
        }
    }

    /**
     * The server holding the key of the namespace, by the hash of both. The two flags only complete
     * the signature the agent's hook looks for.
     */
    SocketAddress findDataServer(byte[] namespace, byte[] key, boolean write, boolean retry) {
        int h = 31 * Arrays.hashCode(namespace) + Arrays.hashCode(key);
        return servers[(h & Integer.MAX_VALUE) % servers.length];
    }

    /**
     * The servers in turn. No call of this stand-in invalidates; the agent's hook on ServerManager
     * needs the method to be there.
     */
    InvalidServer chooseInvalidServer() {
        return new InvalidServer(servers[(nextInvalid.getAndIncrement() & Integer.MAX_VALUE) % servers.length]);
    }

    Map<String, byte[]> data(SocketAddress server) {
        return data.get(server);
    }
}
