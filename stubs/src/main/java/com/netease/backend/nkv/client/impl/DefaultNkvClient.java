/*
 * Stand-in for the NKV client (the maker's key-value store client, which can't be had here), with
 * the calls the agent wraps by name (put, get, remove, batchGet). Each call asks the ServerManager
 * for the data server of its key, on the calling thread, and works on that server's data in memory.
 * A call on an empty key is refused before any server is chosen.
 */
package com.netease.backend.nkv.client.impl;

import com.netease.backend.nkv.client.Result;
import com.netease.backend.nkv.client.Result.ResultCode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultNkvClient {

    private final ServerManager serverManager;

    public DefaultNkvClient(List<InetSocketAddress> servers) {
        serverManager = new ServerManager(servers);
    }

    public Result<Void> put(short namespace, byte[] key, byte[] value) {
        data(namespace, key, true).put(name(namespace, key), value);
        return new Result<>(ResultCode.OK, null);
    }

    public Result<byte[]> get(short namespace, byte[] key) {
        byte[] value = data(namespace, key, false).get(name(namespace, key));
        return new Result<>(value == null ? ResultCode.MISSING : ResultCode.OK, value);
    }

    public Result<Void> remove(short namespace, byte[] key) {
        byte[] old = data(namespace, key, true).remove(name(namespace, key));
        return new Result<>(old == null ? ResultCode.MISSING : ResultCode.OK, null);
    }

    /**
     * The values in the order of the keys (null where missing); OK only when every key was found.
     */
    public Result<List<byte[]>> batchGet(short namespace, List<byte[]> keys) {
        List<byte[]> values = new ArrayList<>();
        ResultCode code = ResultCode.OK;
        for (byte[] key : keys) {
            byte[] value = data(namespace, key, false).get(name(namespace, key));
            values.add(value);
            if (value == null) {
                code = ResultCode.MISSING;
            }
        }
        return new Result<>(code, values);
    }

    private Map<String, byte[]> data(short namespace, byte[] key, boolean write) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("empty key");
        }
        byte[] ns = {(byte) (namespace >> 8), (byte) namespace};
        return serverManager.data(serverManager.findDataServer(ns, key, write, false));
    }

    private static String name(short namespace, byte[] key) {
        return namespace + ":" + new String(key, StandardCharsets.ISO_8859_1);
    }
}
