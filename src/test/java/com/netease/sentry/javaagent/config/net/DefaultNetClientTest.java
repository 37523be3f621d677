/*
 * Plays the config server on a loopback socket: the client connects to it, and each test reads the
 * frames the client writes and writes frames back by hand. A frame is a 0xCADD marker, a flags
 * byte, an 8-byte id, a status byte, a 4-byte api key, a 4-byte body length and a UTF-8 JSON body.
 * read and frame encode this layout in both directions. All tests share one connection, so each
 * test reads the frames it causes to keep the stream in step.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.config.ApiKey;
import com.netease.sentry.javaagent.config.exception.InvokeTimeoutExcetion;
import com.netease.sentry.javaagent.config.exception.RemotingException;
import com.netease.sentry.javaagent.config.export.SubscriberApiService;
import com.netease.sentry.javaagent.config.request.ConfigCheckRequest;
import com.netease.sentry.javaagent.config.request.ConfigCheckResponse;
import com.netease.sentry.javaagent.config.request.ConfigData;
import com.netease.sentry.javaagent.config.request.ConfigFetchRequest;
import com.netease.sentry.javaagent.config.request.ConfigItem;
import com.netease.sentry.javaagent.config.request.ConfigResponse;
import com.netease.sentry.javaagent.config.serializer.JsonSerializer;
import com.netease.sentry.javaagent.config.util.ConcurrentHashSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The config client's frames as a server on the other end of the socket sees and writes them.
 */
public class DefaultNetClientTest {

    private static ServerSocket server;
    private static Socket peer;
    private static DataInputStream in;
    private static DataOutputStream out;
    private static DefaultNetClient client;

    @BeforeClass
    public static void connect() throws IOException {
        // Port 0 takes a free port, and a backlog of 1 is enough for the one client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        Set<Node> nodes = new ConcurrentHashSet<Node>();
        nodes.add(new Node("127.0.0.1", server.getLocalPort()));
        // This server is the only node, so the accept below gets the client's connection, waiting
        // up to the 10 s timeout.
        client = new DefaultNetClient(nodes, new JsonSerializer(), new JsonSerializer(), null);
        client.addExportService(new SubscriberApiService());
        peer = server.accept();
        peer.setSoTimeout(10000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
    }

    @AfterClass
    public static void close() throws IOException {
        peer.close();
        server.close();
    }

    @Test
    public void checkRequestFrameAndAReplyArrivingInPieces() throws Exception {
        ConfigCheckRequest check = new ConfigCheckRequest("SN-1", 3, "i-1");
        check.setDatas(Collections.singletonList(new ConfigData("ns", "k", "")));
        Request request = new Request(ApiKey.CONFIG_CHECK, check, ConfigCheckResponse.class, true, true);
        ResponseFuture future = client.request(request, 5000);

        Frame f = read();
        // The check request, built with two true flags, goes out as 0xE0; the fetch requests
        // below, built with one, go out as 0xC0.
        assertEquals(0xE0, f.flags);
        assertEquals(request.getId(), f.id);
        assertEquals(0, f.status);
        assertEquals(2, f.apiKey);
        assertEquals("{\"sn\":\"SN-1\",\"clusterId\":3,\"instance\":\"i-1\",\"datas\":[{\"namespace\":\"ns\",\"key\":\"k\",\"md5\":\"\"}]}", f.body);

        // The reply reuses the request's id so the client can pair it with the future; 20 is the
        // status the successful replies here carry.
        byte[] reply = frame(0, f.id, 20, 0, "{\"items\":[{\"namespace\":\"ns\",\"key\":\"k\",\"value\":\"v\",\"md5\":\"m\",\"changed\":\"true\"}]}");
        // The header is 20 bytes. The first 7 bytes end inside the id and the next 20 end 7 bytes
        // into the body, so the client must rebuild one frame from partial reads.
        out.write(reply, 0, 7);
        out.flush();
        Thread.sleep(300);
        out.write(reply, 7, 20);
        out.flush();
        Thread.sleep(300);
        out.write(reply, 27, reply.length - 27);
        out.flush();
        ConfigItem item = ((ConfigCheckResponse) future.get()).getItems().get(0);
        assertEquals("v", item.getValue());
        assertEquals("m", item.getMd5());
        assertEquals("true", item.getChanged());
    }

    @Test
    public void errorRepliesThrowTheirMessageAndEmptyBodiesGiveNull() throws Exception {
        ResponseFuture failing = client.request(fetch(), 5000);
        Frame f = read();
        assertEquals(0xC0, f.flags);
        assertEquals(1, f.apiKey);
        // Status 70 with a JSON string body makes get throw a RemotingException carrying that
        // string.
        out.write(frame(0, f.id, 70, 0, "\"no such key\""));
        try {
            failing.get();
            fail();
        } catch (RemotingException e) {
            assertEquals("no such key", e.getMessage());
        }

        ResponseFuture empty = client.request(fetch(), 5000);
        // Status 20 with an empty body completes the future with null.
        out.write(frame(0, read().id, 20, 0, ""));
        assertNull(empty.get());
    }

    /**
     * One-way requests get no reply; two-way ones always do, "not OK" when no service has the key.
     */
    @Test
    public void serverRequestsAreAnsweredOnlyWhenTwoWay() throws Exception {
        // The 0x80 request is one-way and gets no reply. Each 0xC0 request is answered with flags
        // 0, api key 0 and its own id, so the first frame read answers 101.
        out.write(frame(0x80, 100, 0, 3, "{}"));
        out.write(frame(0xC0, 101, 0, 9, "{}"));
        out.write(frame(0xC0, 102, 0, 3, ""));
        out.flush();
        Frame unknown = read();
        assertEquals(101, unknown.id);
        // No service has api key 9, so the reply's status is 0 instead of 20.
        assertEquals(0, unknown.status);
        assertEquals(0, unknown.flags);
        assertEquals(0, unknown.apiKey);
        Frame obtain = read();
        assertEquals(102, obtain.id);
        // Api key 3 is served by the SubscriberApiService added in setup, giving status 20 and a
        // JSON object body.
        assertEquals(20, obtain.status);
        assertEquals(0, obtain.apiKey);
        assertTrue(obtain.body, obtain.body.startsWith("{"));
    }

    @Test
    public void unansweredRequestTimesOutForTheWaiterAndTheCallback() throws Exception {
        ResponseFuture future = client.request(fetch(), 300);
        final BlockingQueue<Throwable> caught = new ArrayBlockingQueue<Throwable>(1);
        future.setCallback(new ResponseCallback() {
            public void done(Object result) {
            }

            public void caught(Throwable e) {
                caught.add(e);
            }
        });
        // The request frame is read only to keep the shared stream in step; nothing answers it.
        read();
        try {
            future.get();
            fail();
        } catch (InvokeTimeoutExcetion e) {
            // expected
        }
        // The callback, set after the request was sent, still gets the timeout.
        assertTrue(caught.poll(2, TimeUnit.SECONDS) instanceof InvokeTimeoutExcetion);
    }

    private static Request fetch() {
        return new Request(ApiKey.CONFIG_FETCH, new ConfigFetchRequest("SN-1", 3, "i-1", "ns", "k"), ConfigResponse.class, true);
    }

    /**
     * The header fields of one frame and its decoded body.
     */
    private static class Frame {
        int flags;
        long id;
        int status;
        int apiKey;
        String body;
    }

    /** The next frame, skipping registrations (sent on connect when the agent info is valid). */
    private static Frame read() throws IOException {
        while (true) {
            // Every frame must start with the marker; a mismatch fails the test rather than
            // searching for the next frame.
            assertEquals((short) 0xCADD, in.readShort());
            Frame f = new Frame();
            f.flags = in.readUnsignedByte();
            f.id = in.readLong();
            f.status = in.readByte();
            f.apiKey = in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            f.body = new String(body, StandardCharsets.UTF_8);
            // Frames with api key 4 are registrations the client sends on its own, so they are
            // skipped.
            if (f.apiKey != 4) {
                return f;
            }
        }
    }

    /**
     * Builds a frame in the layout read decodes, with the length taken from the body's UTF-8
     * bytes, not from its character count.
     */
    private static byte[] frame(int flags, long id, int status, int apiKey, String body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        d.writeShort(0xCADD);
        d.writeByte(flags);
        d.writeLong(id);
        d.writeByte(status);
        d.writeInt(apiKey);
        d.writeInt(b.length);
        d.write(b);
        return bytes.toByteArray();
    }
}
