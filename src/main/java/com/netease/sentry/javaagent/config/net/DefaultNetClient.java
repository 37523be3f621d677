/*
 * Keeps a connection to one config-center node over a single NIO selector, which one daemon sender
 * thread drives, and exchanges framed requests and responses with it. Caller threads serialize a
 * frame in send or sendResponse, append it to the SendAccumulator and wake the selector. Each
 * sender round clears the previous round's results, marks idle nodes for closing, hands one queued
 * Send to each ready node, then polls the selector and handles, in order, disconnections, removed
 * nodes, surplus connections, new connections and received frames. Incoming requests go to the
 * ApiService registered for their apiKey, and incoming responses go to DefaultFuture. Node-set
 * changes come from other threads through nodeChanged and reach the sender through the
 * illegalNodes queue.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.config.ProtocolConstant;
import com.netease.sentry.javaagent.config.context.NodeConnectedEvent;
import com.netease.sentry.javaagent.config.context.NodeEventMulticaster;
import com.netease.sentry.javaagent.config.context.NodeListener;
import com.netease.sentry.javaagent.config.export.ApiService;
import com.netease.sentry.javaagent.config.listener.NodeConnectedListener;
import com.netease.sentry.javaagent.config.serializer.Deserializer;
import com.netease.sentry.javaagent.config.serializer.Serializer;
import com.netease.sentry.javaagent.config.util.Bytes;
import com.netease.sentry.javaagent.config.util.ConcurrentHashSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 网络客户端,在nio基础上封装的一层异步实现,客户端向配置中心发送请求的实现均在此进行
 */
public class DefaultNetClient implements NetClient {

    /**
     * CollectorLogFactory获取logger对java.util.logging进行初始化
     */
    private static Logger log = CollectorLogFactory.getLogger(DefaultNetClient.class);

    /**
     * Timeout in milliseconds that request(Request) hands to DefaultFuture.
     */
    private static final int defaultTimeout = 30000;

    /**
     * JDK NIO Selector
     */
    private Selector nioSelector;


    /**
     * Turns request data, results and error messages into frame bodies.
     */
    private Serializer serializer;

    /**
     * Turns received frame bodies back into objects, using the class that the service or the
     * waiting future expects.
     */
    private Deserializer deserializer;

    /**
     * 通过外部线程被赋予新值,s是在sender线程中使用
     */
    private Set<Node> nodes;

    /**
     * Maps node id to Node and is kept in step with nodes by rebuildNodeMap;
     * populateConnectedNodes uses it to resolve the ids of finished connects.
     */
    Map<String,Node> nodeIdMap = new ConcurrentHashMap<String, Node>();

    /**
     * 客户端已连接配置中心的节点,会被多个线程使用
     */
    private Set<Node> connectedNodes = new ConcurrentHashSet<Node>();

    /**
     * 发送线程，它实际发送客户端请求，以及底层的IO操作
     */
    private Sender sender;

    /**
     * 节点连接状态,只在sender中使用,不存在并发
     */
    private final Map<String,ConnectionState>  nodeState = new ConcurrentHashMap<String,ConnectionState>();


    /**
     * One NetChannel per node id; while an entry exists, connect refuses the id and isConnected
     * starts no new connect, and close removes the entry.
     */
    private final Map<String,NetChannel> channels = new ConcurrentHashMap<String,NetChannel>();

    /**
     * 在向所有node server发送数据时，先缓存发送内容，然后在IO线程中发送
     */
    private SendAccumulator sendAccumulator = new SendAccumulator();

    /**
     * Ids whose connect finished in the current round; pollSelectionKeys fills it and
     * handleConnections consumes it.
     */
    private final List<String> connected = new ArrayList<String>();

    /**
     * Ids whose channel failed or became invalid in the current round, consumed by
     * handleDisconnections.
     */
    private final List<String> disconnected = new ArrayList<String>();

    /**
     * Frames fully read in the current round, dispatched by handleCompletedReceives; like the two
     * lists above it is emptied by clean at the start of every round.
     */
    private final List<NetworkReceive> completedReceives = new ArrayList<NetworkReceive>();

    /**
     * Keys whose connect() succeeded at once; the selector will not report them, so poll selects
     * with zero timeout and processes them with isImmediatelyConnected set.
     */
    private Set<SelectionKey> immediatelyConnectedKeys = new HashSet<SelectionKey>();


    /**
     * Handlers for incoming requests keyed by apiKey; addExportService rejects a second handler
     * for the same key.
     */
    private Map<Integer,ApiService> exportServices = new ConcurrentHashMap<Integer,ApiService>();

    /**
     * Delivers NodeConnectedEvent to the listeners; the constructor always adds a
     * NodeConnectedListener for this client.
     */
    private NodeEventMulticaster nodeEventMulticaster;

    /**
     * Largest size connectedNodes may reach; with 1, once a node is connected every further
     * finished connection is queued in surplusConnected and closed.
     */
    private final int threshold_count = 1;


    /**
     * A null node set becomes an empty concurrent set, and the caller's listener list is modified
     * in place by appending NodeConnectedListener. A failure to open the selector or start the
     * thread is only logged, so the object can exist without a running sender.
     */
    public DefaultNetClient(Set<Node> nodes, Serializer serializer,Deserializer deserializer,List<NodeListener<?>> listeners) {
        if ( null == nodes ) {
            nodes = new ConcurrentHashSet<Node>();
        }
        this.nodes = nodes;
        rebuildNodeMap();
        this.serializer = serializer;
        this.deserializer = deserializer;
        try {
            if ( null != listeners ) {
                listeners.add(new NodeConnectedListener(this));
            } else {
                listeners = new ArrayList<NodeListener<?>> ( 1 );
                listeners.add(new NodeConnectedListener(this));
            }
            nodeEventMulticaster = new NodeEventMulticaster((List) listeners);
            // The selector must be open before the Sender starts, because its first round may
            // already register channels and select on it.
            nioSelector = Selector.open();
            sender = new Sender();
            //向配置中心发送请求的线程
            sender.start();
        } catch (Exception e) {
            //忽略异常
            log.log(Level.SEVERE,e.getMessage());
        }

    }

    /**
     * 一般由外部线程调用,较少发生,可能再次被多个线程调用
     * @param nodes
     */
    public synchronized void nodeChanged(Set<Node> nodes ) {
        // Order matters: the shared set is updated in place, then the id map follows it, then
        // connected nodes that are no longer listed are queued for closing.
        rebuildNodes(nodes);
        rebuildNodeMap();
        verifyConnectedNode();
    }

    /**
     * Hand-off from caller threads to the sender, capacity 40; offer drops a node instead of
     * blocking when full, and handleIllegalNodes drains it each poll.
     */
    private BlockingQueue<Node> illegalNodes = new ArrayBlockingQueue<Node>(40);

    private void verifyConnectedNode() {
        if ( null != connectedNodes ) {
            for ( final Node n : connectedNodes ) {
                if ( !nodes.contains(n) ) {
                    try {
                        illegalNodes.offer(n);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Updates the existing set rather than replacing it, so the sender iterates the same instance.
     * Example: current {A,B}, new {B,C}: C is added giving {A,B,C}, then A is collected and
     * removed giving {B,C}. Removals are collected first so the set is not changed while it is
     * iterated. A null argument leaves the set unchanged.
     */
    private void rebuildNodes(Set<Node> nodes) {
        if (null != nodes) {
            for (Node t : nodes) {
                if (!this.nodes.contains(t)) {
                    this.nodes.add(t);
                }
            }
            List<Node> removeNodes = new ArrayList<Node>();
            for (Node t : this.nodes) {
                if (!nodes.contains(t)) {
                    removeNodes.add(t);
                }
            }
            if (!removeNodes.isEmpty()) {
                this.nodes.removeAll(removeNodes);
            }
        }
    }

    /**
     * Adds each node not yet present as a value under its id, then drops map entries whose node
     * left the set; removing while iterating values is allowed on ConcurrentHashMap.
     */
    private synchronized void rebuildNodeMap() {
        for( Node node : nodes ) {
            if ( !nodeIdMap.containsValue(node) ) {
                nodeIdMap.put(node.getId(),node);
            }
        }

        for ( Node node : nodeIdMap.values() ) {
            if ( !nodes.contains(node) ) {
                nodeIdMap.remove(node.getId());
            }
        }
    }

    public Set<Node> getConnectedNodes() {
        return connectedNodes;
    }

    /**
     * A node may take a new Send only when it is CONNECTED, has a channel and that channel has no
     * send in progress; setSend would throw otherwise.
     */
    private boolean ready(final Node node) {
        NetChannel channel = channels.get(node.getId());
        ConnectionState cs = nodeState.get(node.getId());
        if ( cs == ConnectionState.CONNECTED && null != channel && channel.canSendMore() ) {
            return true;
        }
        return false;
    }
    /**
     * 是否节点已连接上
     * @param node
     * @return
     */
    private boolean isConnected(Node node) {
        NetChannel channel = channels.get(node.getId());
        ConnectionState cs = nodeState.get(node.getId());
        if ( cs == ConnectionState.CONNECTED ) {
            return true;
        }
        if (null == channel) {
            initiateConnect(node);
        }
        return false;
    }

    /**
     * State is set to CONNECTING before connecting; on failure the state is removed and the error
     * logged, so a later round may try again.
     */
    private void initiateConnect(Node node) {
        nodeState.put(node.getId(),ConnectionState.CONNECTING);
        try {
            connect(node.getId(),new InetSocketAddress(node.getHost(),node.getPort()),-1,-1);
            log.info("try to connect " + node.getId() + "...");
        } catch (Throwable e) {
            nodeState.remove(node.getId());
            log.log(Level.SEVERE,"["+node.toString() +"]"+  e.getMessage());
        }

    }

    /**
     * Begin connecting to the given address and add the connection to this nioSelector associated
     * with the given id number.
     *
     * @param id The id for the new connection
     * @param address The address to connect to
     * @param sendBufferSize The send buffer for the new connection
     * @param receiveBufferSize The receive buffer for the new connection
     * @throws IllegalStateException if there is already a connection for that id
     * @throws IOException if DNS resolution fails on the hostname or if the broker is down
     */
    public void connect(String id, InetSocketAddress address, int sendBufferSize, int receiveBufferSize)
            throws IOException {
        // Guards against a second socket for the same node id.
        if (channels.containsKey(id))
            throw new IllegalStateException("There is already a connection for id " + id);

        SocketChannel socketChannel = SocketChannel.open();
        // Non-blocking mode makes connect return at once; completion is then reported through
        // OP_CONNECT and finished with finishConnect.
        socketChannel.configureBlocking(false);
        Socket socket = socketChannel.socket();
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);

        //通道正在建立连接
        boolean connected;
        // 用户 try to connect to an unreachable port.即立即发生异常
        try {
            // Returns true only when the connection was established immediately; otherwise the
            // connect is pending.
            connected = socketChannel.connect(address);
        } catch (UnresolvedAddressException e) {
            // The channel is closed before rethrowing so the socket opened above is not left open
            // when the connect fails.
            socketChannel.close();
            throw new IOException("Can't resolve address: " + address, e);
        } catch (IOException e) {
            socketChannel.close();
            throw e;
        }

        // The channel is attached to the key so pollSelectionKeys can recover the NetChannel from
        // any ready key.
        SelectionKey key = socketChannel.register(nioSelector, SelectionKey.OP_CONNECT);
        NetChannel channel = new NetChannel(id, new DefaultTransportLayer(key));

        key.attach(channel);
        channels.put(id, channel);

        // we need to explicitly trigger the connected finish logic
        // by setting interestOps to 0, since if both finishConnect()
        // and hasPendingWrites() return false, the connection key
        // would not be added to readyKeys in nioSelector.poll()}
        if (connected) {
            immediatelyConnectedKeys.add(key);
            // 建立连接是,懒加载
            key.interestOps(0);
        }
    }

    /**
     * The only thread that selects, reads and writes channels, and the only user of the per-round
     * lists and surplusConnected.
     */
    private class Sender extends Thread {

        private volatile boolean running = true;

        /**
         * A connected node that has received no frame for 40000 ms is closed; for example, last
         * read at t and now at t+40000 meets the limit.
         */
        private static final long nodeReadtimeout = 40000l;
        public Sender() {
            super("javaagent-sender-thread");
            setDaemon(true);
        }

        /**
         * Each round runs clean first, so results from the last round are not handled twice. The
         * select timeout drops from 1000 ms to 0 when a Send was handed out, so the write proceeds
         * without waiting. Every Throwable is logged and the loop continues.
         */
        @Override
        public void run() {
            while(running) {
                try {
                    clean();
                    checkConnectedNodeReadtimestamp();
                    long timeout=1000;
                    //对每个node发送请求是注意checkConnectedNode
                    for ( final Node node : getConnectedNodes() ){
                        // The accumulator may return no Send for this node, in which case the
                        // channel is left idle.
                        if( ready(node)  && sendAccumulator.isNotEmpty() ) {
                            Send s = sendAccumulator.get(node);
                            if ( null != s ) {
                                channels.get(node.getId()).setSend(s);
                                timeout = 0;
                            }
                        }
                    }
                    poll(timeout);
                } catch (Throwable e) {
                    log.log(Level.SEVERE,e.getMessage());
                }

            }
        }

        /**
         * handleSurplusConnected runs twice: first to close read-timeout and removed nodes before
         * new connections are counted, and again to close the connections that
         * populateConnectedNodes rejected in handleConnections.
         */
        private void poll(long timeout) {
            try {
                if ( !immediatelyConnectedKeys.isEmpty() ) {
                    timeout = 0;
                }
                int readyKeys = select(timeout);
                // pollSelectionKeys removes each key as it goes, which empties the selected-key
                // set and the immediate set for the next round.
                if ( readyKeys > 0 || !immediatelyConnectedKeys.isEmpty() ) {
                    pollSelectionKeys(nioSelector.selectedKeys(),false);
                    pollSelectionKeys(immediatelyConnectedKeys,true);
                }
                handleDisconnections();
                handleIllegalNodes();
                handleSurplusConnected();
                handleConnections();
                handleSurplusConnected();
                handleCompletedReceives();
            } catch (Throwable e) {
                log.log(Level.SEVERE,e.getMessage());
            }
        }

        /**
         * Adds every connected node past nodeReadtimeout to surplusConnected; the actual closing
         * happens later in poll.
         */
        private void checkConnectedNodeReadtimestamp() {
           if ( null == connectedNodes || connectedNodes.isEmpty() ) {
               return;
           }
           long now = System.currentTimeMillis();
           for ( Node node : connectedNodes ) {
               if ( null != node ) {
                   if ( now - node.getReadTimestamp() >= nodeReadtimeout ) {
                       surplusConnected.add(node.getId());
                       if ( ConfigManager.isDebugEnable() ) {
                           log.info("config:readtimeout:" + node.getId() + ",timeMills:" +(now-node.getReadTimestamp() ));
                       }
                   }
               }
           }
        }
        /**
         * 清空上一轮的连接、断开和接收结果
         */
        private void clean() {
            connected.clear();
            disconnected.clear();
            completedReceives.clear();
            surplusConnected.clear();

        }
        /**
         * 当有断开的连接后,我们需要将其移除,并将其在发送数据中缓存的数据放到可发送的数组中(只是会在下次建立链接后再次发送)
         *
         */
        private void handleDisconnections() {
            if ( !disconnected.isEmpty() ) {
                if ( ConfigManager.isDebugEnable() ) {
                    this.print("handleDisconnections:",disconnected);
                }
                removeAbandonedNodeFromConnectedNodes(disconnected);
                for ( String nodeId : disconnected ) {
                    nodeState.remove(nodeId);
                    sendAccumulator.handleDisconnections(nodeId);
                }
            }
        }

        /**
         * Logs the non-null elements separated by spaces; used only when debug is enabled.
         */
        private void print(String message,List lst) {
            if ( null == lst || lst.isEmpty() ) {
                return;
            }
            StringBuilder str = new StringBuilder();
            for ( Object obj : lst ) {
                if ( null != obj ) {
                    str.append(obj.toString() + " ");
                }
            }
            log.info(message + str);
        }

        /**
         * Same output as the List overload, for the surplusConnected queue.
         */
        private void print(String message,BlockingQueue<String> queue) {
            if ( null == queue || queue.isEmpty() ) {
                return;
            }
            StringBuilder str = new StringBuilder();
            for ( Object obj : queue ) {
                if ( null != obj ) {
                    str.append(obj.toString() + " ");
                }
            }
            log.info(message + str);
        }
        /**
         * 成功与配置中心建立连接后将节点置为CONNECTED状态,并通知节点连接事件
         */
        private void handleConnections() {
            if ( !connected.isEmpty() ) {
                for ( String nodeId : populateConnectedNodes() ) {
                    nodeState.put(nodeId,ConnectionState.CONNECTED);
                    try {
                        nodeEventMulticaster.multicastEvent(new NodeConnectedEvent(getNodeById(nodeId)));
                    } catch (Throwable e) {
                        log.log(Level.SEVERE,"notify node connected event occur error," + e.getMessage());
                    }
                }
            }
        }

        /**
         * Every frame first refreshes its node's read timestamp, which keeps
         * checkConnectedNodeReadtimestamp from closing an active connection.
         */
        private void handleCompletedReceives() {
            for (NetworkReceive nr : completedReceives) {
                updateReadTimestamp(nr.getNodeId());
                if ( nr.isRequest() ) {
                    handleRequest(nr);
                } else {
                    handleResponse(nr);
                }
            }
        }

        /**
         * Sets the receive time on the connected node with a matching id; frames from nodes
         * outside connectedNodes change nothing.
         */
        private void updateReadTimestamp(String nodeId) {
            if ( null == nodeId ) return ;
            if ( null == connectedNodes || connectedNodes.isEmpty() ) {
                return ;
            }
            for ( Node node : connectedNodes ) {
                if ( null != node ) {
                    if ( nodeId.equals(node.getId()) ) {
                        node.setReadTimestamp(System.currentTimeMillis());
                    }
                }
            }
        }

        /**
         * Closes the channel, which also removes it from channels, drops the state and removes the
         * node from connectedNodes, so the id can be connected again later.
         */
        private void handleSurplusConnected() {
            if ( surplusConnected.size() > 0 ) {
                if ( ConfigManager.isDebugEnable() ) {
                    this.print("handleSurplusConnected:",surplusConnected);
                }
                for ( final String nodeId : surplusConnected ) {
                    NetChannel nc = channels.get(nodeId);
                    if ( null != nc ) {
                        close(nc);
                    }
                    nodeState.remove(nodeId);
                }
                removeAbandonedNodeFromConnectedNodes(surplusConnected);
            }
        }

        /**
         * Removes through the iterator, so connectedNodes is not changed behind a running loop.
         */
        private void removeAbandonedNodeFromConnectedNodes(Collection<String> abandonedNodeIds){
            if (null == abandonedNodeIds || abandonedNodeIds.isEmpty()) {
                return;
            }
            //移除已连接,包括异常的连接集合中
            Iterator<Node> it = connectedNodes.iterator();
            while(it.hasNext()) {
                final Node e = it.next();
                if ( null != e && abandonedNodeIds.contains(e.getId()) ) {
                    it.remove();
                }
            }
        }

        /**
         * Moves every queued node's id into surplusConnected so it is closed in this same poll.
         */
        private void handleIllegalNodes() {
            if ( !illegalNodes.isEmpty() ) {
                Node e = null;
                while( null != (e = illegalNodes.poll() ) ) {
                    surplusConnected.add(e.getId());
                }
            }
        }

        /**
         * When nothing is connected, a connect is started for each node without a channel; the
         * returned set may still be empty, so no Send is handed out until handleConnections
         * accepts a node.
         */
        private Set<Node> getConnectedNodes(){
            if ( null == connectedNodes || connectedNodes.isEmpty() ) {
                //尝试连接所有的配置中心
                for ( Node node : nodes ) {
                    isConnected(node);
                }
            } else {
                return connectedNodes;
            }
            return connectedNodes;
        }

        /**
         * Ids to close in this round, capacity 30; add throws IllegalStateException when the queue
         * is full.
         */
        private BlockingQueue<String> surplusConnected = new ArrayBlockingQueue<String>(30);

        /**
         * Accepts finished connections while fewer than threshold_count nodes are connected.
         * Example: connectedNodes empty and connected = [A, B]: A is stamped with the current
         * time, added and returned, while B goes to surplusConnected. Ids not in nodeIdMap are
         * neither accepted nor queued. The stamp starts the read-timeout clock at connect time.
         */
        private List<String> populateConnectedNodes() {
            if ( null == connected || connected.isEmpty() ) {
                return Collections.emptyList();
            }
            List<String> ids = new ArrayList<String>(1);
            for( final String nodeId : connected ) {
                if ( !connectedNodes.contains(nodeIdMap.get(nodeId)) ) {
                    Node n = nodeIdMap.get(nodeId);
                    //当有新增,且字段node中还有这个nodeId时
                    if ( null != n ) {
                        if ( connectedNodes.size() >=threshold_count ) {
                            surplusConnected.add(nodeId);
                        } else {
                            n.setReadTimestamp(System.currentTimeMillis());
                            connectedNodes.add(n);
                            ids.add(nodeId);
                            log.info("connected config server:"+n.getHost());
                        }
                    }
                }
            }
            return ids;
        }

        /**
         * Error text for a two-way request whose apiKey has no registered service.
         */
        private static final String clientError = "client side not find apiService for[%d]" ;

        /**
         * Two-way requests always get a reply with the same id and node id; on success the status
         * is STATUS_OK with the result, and a thrown error gives STATUS_SERVICE_ERROR with the
         * error's text. One-way requests get no reply, and an unknown apiKey is ignored.
         */
        private void handleRequest(NetworkReceive nr) {
            final int apiKey = nr.getApiKey();

            ApiService service = exportServices.get(apiKey);
            if ( nr.isTwoway() ) {
                //two way;
                Response response = new Response();
                response.setId(nr.getId());
                response.setNodeId(nr.getNodeId());
                if ( null != service ) {
                    try {
                        Object result = service.service( deserializer.deserialize(nr.payload().array(), service.getParameterClass()));
                        response.setStatus(ProtocolConstant.STATUS_OK);
                        response.setResult(result);
                    } catch (Throwable e) {
                        response.setStatus(ProtocolConstant.STATUS_SERVICE_ERROR);
                        response.setErrorMessage(StringUtils.toString(e));
                        log.log(Level.SEVERE,e.getMessage());
                    }
                } else {
                    String m = String.format(clientError,apiKey);
                    response.setErrorMessage(m);
                    log.log(Level.SEVERE,m);
                }
                // Runs on the sender thread; the reply is queued and goes out in a later round.
                sendResponse(response);
            } else {
                //one way:
                try {
                    if ( null != service ) {
                        service.service( deserializer.deserialize(nr.payload().array(), service.getParameterClass()));
                    }
                } catch (Throwable e) {
                    log.log(Level.SEVERE,e.getMessage());
                }
            }
        }

        /**
         * Decodes the body as the class DefaultFuture registered for this id when the status is
         * STATUS_OK, and otherwise as a String error message, matching how sendResponse encodes.
         * DefaultFuture.received then hands the Response to the waiting caller.
         */
        private void handleResponse(NetworkReceive nr) {
            Response response = new Response();
            response.setId(nr.getId());
            response.setStatus(nr.getStatus());
            if ( nr.getStatus() == ProtocolConstant.STATUS_OK ) {
                response.setResult(deserializer.deserialize(nr.payload().array(), DefaultFuture.getResponseClazz(nr.getId())));
            } else {
                Object obj = deserializer.deserialize(nr.payload().array(), String.class);
                if ( null != obj ) {
                    response.setErrorMessage(obj.toString());
                }
            }
            DefaultFuture.received(response);
        }

        /**
         * 对所有socketChannel尝试建立连接,由于异常而断开的连接从connectedNodes中移除,正常的连接(nodeState中存在)置为connected状态
         * @param selectionKeys
         * @param isImmediatelyConnected
         */
        private void pollSelectionKeys(Iterable<SelectionKey> selectionKeys,
                                       boolean isImmediatelyConnected) {
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                // The key is removed before handling so the selected-key set does not keep it for
                // the next select.
                iterator.remove();

                NetChannel channel = (NetChannel)key.attachment();
                try {

                    // A connect that is still pending skips reading and writing on this key for
                    // now.
                    if (isImmediatelyConnected || key.isConnectable()) {
                        if (channel.finishConnect()) {
                            connected.add(channel.getId());
                        } else {
                            //仍然在连接中
                            continue;
                        }
                    }
                    // Reads in a loop so several frames arriving in one readiness event are all
                    // collected.
                    if (key.isReadable()) {
                        NetworkReceive networkReceive;
                        while ((networkReceive = channel.read()) != null)
                            addToStagedReceives(networkReceive);
                    }
                    if (key.isWritable()) {
                        channel.write();
                    }

                    // An invalid key, or any error below, closes the channel and reports the id as
                    // disconnected for handleDisconnections.
                    if (!key.isValid()) {
                        close(channel);
                        disconnected.add(channel.getId());
                    }
                } catch (Throwable e) {
                    close(channel);
                    disconnected.add(channel.getId());
                    log.log(Level.INFO,"["+channel.getId()+"]" + e.getMessage(),e);

                }

            }
        }

        /**
         * The channel entry is removed in finally, even when close throws, so a later connect for
         * the same id is not refused.
         */
        private void close(NetChannel channel) {
            try {
                channel.close();
            } catch (IOException e) {
                log.info("close channel occuer error," +e.getMessage());
            }finally {
                channels.remove(channel.getId());
            }
        }

        private void addToStagedReceives(NetworkReceive networkReceive) {
            completedReceives.add(networkReceive);
        }

        /**
         * wakenUp is reset before selecting, so a send made after this point can interrupt the
         * select again; zero means selectNow.
         */
        private int select(long ms) throws IOException {
            if (ms < 0L)
                throw new IllegalArgumentException("timeout should be >= 0");

            wakenUp.set(false);

            if (ms == 0L)
                return nioSelector.selectNow();
            else
                return nioSelector.select(ms);
        }

    }

    /**
     * Uses the default timeout of 30000 ms.
     */
    public ResponseFuture request(Request request) {
        return request(request, defaultTimeout);
    }
    /**
     * The frame is queued before the future is created; the future then waits up to timeoutMillis.
     */
    public ResponseFuture request(Request request, long timeoutMillis) {
        send(request);
        return new DefaultFuture(request,timeoutMillis);
    }

    /**
     * A null service is ignored; a second service for an apiKey already present throws
     * IllegalArgumentException.
     */
    public void addExportService(ApiService apiService) {
        if ( null != apiService ) {
            if ( null != exportServices.get(apiService.apiKey()) ) {
                throw new IllegalArgumentException("duplicate apiService for apiKey[" + apiService.apiKey() + "]");
            }
            exportServices.put(apiService.apiKey(),apiService);
        }
    }

    /**
     * Builds the frame on the caller's thread. Byte 2 holds TYPE_REQUEST, combined with the
     * two-way and async flags when set, and byte 11 stays zero. Example: a 5-byte serialized body
     * gives a buffer of HEADSIZE + 5 bytes whose length field reads 5.
     */
    public void send(Request request) {
        sendAccumulator.checkNotFull();
        /**
         * 2short(魔数头)：标识当前数据包的起始
         * 1byte（标识）
         * 8byte (requestId)
         * 4byte (apiKey)
         * 4byte(数据内容的长度)
         */
        byte[] header = new byte[ProtocolConstant.HEADSIZE];
        Bytes.short2bytes(ProtocolConstant.MAGIC,header);
        header[2] = ProtocolConstant.TYPE_REQUEST;
        if ( request.isTwoway() ) {
            //位或-> 0100 0000
            header[2] |= ProtocolConstant.TYPE_TWOWAY;
        }
        if ( request.isResponseAsyn() ) {
            //位或-> 0010 0000
            header[2] |= ProtocolConstant.TYPE_ASYN;
        }
        // The request id fills bytes 3 to 10.
        Bytes.long2bytes(request.getId(),header,3);
        // The apiKey id fills bytes 12 to 15.
        Bytes.int2bytes(request.getApiKey().getId(),header,12);
        byte[] byteData = serializer.serialize(request.getData());
        // The body length fills bytes 16 to 19, so the reader knows how many bytes follow the
        // header.
        Bytes.int2bytes(byteData.length,header,16);

        ByteBuffer buffer = ByteBuffer.allocate(ProtocolConstant.HEADSIZE + byteData.length);
        buffer.put(header);
        buffer.put(byteData);
        // Resets the position to 0 so the whole frame, header first, is written out.
        buffer.rewind();

        Send send = new ByteBufferSend(buffer);
        sendAccumulator.append(send);
        // Wakes the sender from its 1000 ms select, so the next round can hand this frame to a
        // ready node.
        wakeup();
    }


    /**
     * Called on the sender thread from handleRequest.
     */
    private void sendResponse(Response response) {
        sendAccumulator.checkNotFull();
        /**
         * 2short(魔数头)：标识当前数据包的起始
         * 1byte （标识）
         * 8byte (requestId)
         * 1byte（响应状态）
         * 4byte(数据内容的长度)
         */
        byte[] header = new byte[ProtocolConstant.HEADSIZE];
        Bytes.short2bytes(ProtocolConstant.MAGIC,header);

        // Same 20-byte header: request id at 3-10, status at 11, length at 16-19. Bytes 2 and
        // 12-15 stay zero. Status 20 carries the result, any other the error message.
        Bytes.long2bytes(response.getId(),header,3);
        header[11] = response.getStatus();
        // The body is the result on success and the error message otherwise, which handleResponse
        // on the peer decodes as a String.
        byte[] byteData = serializer.serialize(response.getStatus() == ProtocolConstant.STATUS_OK ? response.getResult() : response.getErrorMessage());
        Bytes.int2bytes(byteData.length,header,16);

        //TODO 多次数据拷贝
        ByteBuffer buffer = ByteBuffer.allocate(ProtocolConstant.HEADSIZE + byteData.length);
        buffer.put(header);
        buffer.put(byteData);
        buffer.rewind();

        Send send = new ByteBufferSend(buffer);
        // Tags the frame with the node that sent the request.
        send.setNodeId(response.getNodeId());
        sendAccumulator.append(send);
        wakeup();
    }

    /**
     * Scans the node set directly; returns null when no node has this id, and id must not be null.
     */
    public Node getNodeById(String id) {
        for( Node node : nodes ) {
           if ( id.equals(node.getId()) )  {
               return node;
           }
        }
        return null;
    }

    /**
     * Coalesces wakeups: only the first wakeup since the last select calls the selector.
     */
    AtomicBoolean wakenUp =  new AtomicBoolean(false);

    private void wakeup() {
        if (this.wakenUp.compareAndSet(false, true))
            nioSelector.wakeup();
    }
}
