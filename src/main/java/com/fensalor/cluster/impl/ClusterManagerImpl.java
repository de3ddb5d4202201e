/*
 * Joins this process to a named group channel and builds cluster RPC, state transfer and
 * membership tracking on top of it. init opens the channel and dispatcher. It then either pairs
 * this node with a single peer (the P2P policy) by exchanging server names, or pulls the whole
 * group state. viewAccepted and the shun and reconnect callbacks keep currentView, mappingAddress
 * and bindEndpoint in step with membership. Outgoing calls are encoded by encodeMessage as a
 * one-byte type tag followed by a serialized id, function name and two arrays; handle decodes them
 * and invokes either a registered RPC handler or one of this class's own underscore methods. init
 * must run before any call that touches channel or dispatcher, since both stay null until then.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.cluster.spi.MembershipListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.logging.Logger;
import com.fensalor.org.jgroups.Address;
import com.fensalor.org.jgroups.Channel;
import com.fensalor.org.jgroups.ChannelException;
import com.fensalor.org.jgroups.ChannelListener;
import com.fensalor.org.jgroups.ExtendedReceiverAdapter;
import com.fensalor.org.jgroups.JChannel;
import com.fensalor.org.jgroups.MergeView;
import com.fensalor.org.jgroups.Message;
import com.fensalor.org.jgroups.View;
import com.fensalor.org.jgroups.blocks.GroupRequest;
import com.fensalor.org.jgroups.blocks.MessageDispatcher;
import com.fensalor.org.jgroups.blocks.RequestHandler;
import com.fensalor.org.jgroups.blocks.RpcDispatcher;
import com.fensalor.org.jgroups.stack.IpAddress;
import com.fensalor.org.jgroups.util.Rsp;
import com.fensalor.org.jgroups.util.RspList;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.management.Notification;

public class ClusterManagerImpl extends ExtendedReceiverAdapter
                     implements ClusterManager,RequestHandler,ChannelListener {
    protected String clusterName;
    protected JChannel channel;
    /**
     * This node's address, rebuilt from the channel on the first view and on any view that arrives
     * while a reconnect is in progress.
     */
    protected Endpoint localEndpoint;
    /**
     * The single peer this node is paired with under the P2P policy. It is the target of
     * invokeSessionCluster and synchronizeState, and it is null while no other member is known.
     */
    protected Endpoint bindEndpoint;
    /**
     * Passed as the timeout to every state fetch and cast in this class, in the milliseconds the
     * channel calls take; the default 60000 is one minute.
     */
    protected long requestTimeout = 60000L;
    protected RpcDispatcher disp;
    private String serverName = null;
    /**
     * Latest membership wrapped as a ViewImpl. It is replaced by viewAccepted and channelShunned
     * and read by invoke and getBindAddress.
     */
    protected ViewImpl currentView;
    protected Logger log = Logger.getLogger("Service.Cluster");
    private DistributedStateService dsService;
    private ReplicantService repService; //Replicant
    /**
     * Copy-on-write, so viewAccepted can iterate over the listeners while other threads register
     * or unregister them.
     */
    private CopyOnWriteArrayList<MembershipListener> listeners =
            new CopyOnWriteArrayList<MembershipListener>();
    private MessageDispatcher dispatcher;
    /**
     * Targets of METHOD_CALL messages, keyed by the object name carried in each message.
     */
    private ConcurrentMap<String, Object> rpcHandlers =
            new ConcurrentHashMap<String, Object>();
    private ConcurrentMap<String, StateTransferHandler> stateHandlers =
            new ConcurrentHashMap<String, StateTransferHandler>();
    /**
     * State bytes that arrived for an id with no registered handler; registerStateTransferHandler
     * takes them out and applies them.
     */
    private ConcurrentMap<String, byte[]> savedStates =
            new ConcurrentHashMap<String, byte[]>();
    // get endpoint by serverName
    private Hashtable<String, Endpoint> mappingAddress = new Hashtable<String, Endpoint>();
    private static StringManager sm = StringManager.getManager();
    /**
     * Preferred peer name, set by _setBindInfo or setSlaveServerName; getBindAddress uses it first
     * when mappingAddress knows that name.
     */
    private String slaveServerName = null;
    private ClusterService clusterService = null;
    /**
     * true selects pairing with one peer; false selects whole-group state transfer with join and
     * leave logging only.
     */
    private boolean useP2P = true;
    private boolean autoReConnect = true;
    /**
     * Set in channelShunned and cleared at the end of channelReconnected; while set, viewAccepted
     * treats each view as a first join.
     */
    private boolean isAutoReConnecting = false;

    public void setAutoReConnect(boolean autoReConnect) {
        this.autoReConnect = autoReConnect;
    }

    public boolean getAutoReConnect() {
        return this.autoReConnect;
    }

    /**
     * Type tags written as the first byte of every request buffer and switched on in handle; both
     * fit in a signed byte, so the comparison against buf[0] matches.
     */
    static final int METHOD_CALL = 16;
    static final int METHOD_LOCAL_CALL = 32;
    /**
     * Terminates the key list in the state stream, so a handler registered under this exact id
     * would end setState's loop early.
     */
    private static final String END_MARKER = "<end>";

    public ClusterManagerImpl(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Receiver and channel listener are set before connect so the first view and state callbacks
     * reach this object; the dispatcher is created only after connect succeeds.
     */
    public void init(ClusterService clusterService, File file) throws ClusterException {
        try {
            this.clusterService = clusterService;
            channel = new JChannel(file);
            // The option is read only here, so setAutoReConnect affects a channel only when called
            // before init.
            channel.setOpt(Channel.AUTO_RECONNECT, autoReConnect);
            channel.setReceiver(this);
            channel.setChannelListener(this);
            channel.connect(clusterName);
            dispatcher = new MessageDispatcher(channel, this, this, this);
            dsService = new DistributedStateService(this);
            repService = new ReplicantService(this);

            if (useP2P) {
                log.info(sm.get("paired.policy"));
                // notifyNewMemberJoin works on its own thread and returns at once, so bindEndpoint
                // may still be null when init returns.
                notifyNewMemberJoin(); // 在其他成员中注册本机的serverName

            } else {
                log.info(sm.get("multi.policy")); // 在全集群中起作用
                // A null target asks the group coordinator for state; the reply arrives through
                // setState.
                channel.getState(null, requestTimeout);
            }
        } catch (ChannelException ex) {
            throw new ClusterException(ex);
        }
    }

    /**
     * Shuts down in order: replicant service, dispatcher, then channel; the first failure skips
     * the remaining steps and is rethrown wrapped.
     */
    public void clusterStop() throws ClusterException {
        try {
            if (repService != null) {
                repService.destroy();
            }
            if (dispatcher != null) {
                dispatcher.stop();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (Exception ex) {
            throw new ClusterException(ex);
        }
    }


    public long getRequestTimeout() {
        return this.requestTimeout;
    }

    public void setRequestTimeout(long timeout) {
        this.requestTimeout = timeout;
    }

    @Override
    public byte[] getState() {
        // Writes, for each handler, a UTF key, then an int length (-1 for a null state) and the
        // bytes, and ends with END_MARKER, all through a deflater. For example, one handler "a"
        // holding 3 bytes gives 2+1 key bytes, 4 length bytes, 3 data bytes and 2+5 marker bytes,
        // 17 bytes before compression. Any failure is logged and null is returned.
        Deflater deflater = new Deflater();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
            DataOutputStream dout = new DataOutputStream(dos);
            for (Map.Entry<String, StateTransferHandler> e: stateHandlers.entrySet()) {
                String key = e.getKey();
                byte[] value = e.getValue().getCurrentState();
                dout.writeUTF(key);
                if (value == null) {
                    dout.writeInt(-1);
                } else {
                    dout.writeInt(value.length);
                    dout.write(value);
                }
            }
            dout.writeUTF(END_MARKER);
            dout.flush();
            // finish writes the deflater's remaining output and trailer; without it toByteArray
            // would return a truncated stream.
            dos.finish();
            return baos.toByteArray();
        } catch (Exception e) {
            log.error("getState failed", e);
            return null;
        } finally {
            // Releases the deflater's native memory on every path.
            deflater.end();
        }
    }

    @Override
    public void setState(byte[] state) {
        // A null or empty state is ignored, so no handler is called.
        if (state == null || state.length == 0) {
            return;
        }
        Inflater inflater = new Inflater();
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(state);
            InflaterInputStream iis = new InflaterInputStream(bis, inflater);
            DataInputStream din = new DataInputStream(iis);
            // Reads entries until END_MARKER; a truncated stream throws EOFException, which is
            // logged, and entries already applied stay applied.
            while (true) {
                String key = din.readUTF();
                if (key.equals(END_MARKER)) {
                    break;
                }
                byte[] value = null;
                int n = din.readInt();
                // A length of -1 leaves value null, which a registered handler still receives; for
                // an unregistered id a null value is dropped rather than saved.
                if (n >= 0) {
                    value = new byte[n];
                    din.readFully(value);
                }
                StateTransferHandler h = stateHandlers.get(key);
                if (h != null) {
                    h.setCurrentState(value);
                } else if (value != null) {
                    savedStates.put(key, value);
                }
            }
        } catch (Exception e) {
            log.error("setState failed", e);
        } finally {
            inflater.end();
        }
    }

    @Override
    public void receive(Message msg) {
    }

    @Override
    public void viewAccepted(View newView) {
        if (newView instanceof MergeView) {
            log.info("Handle the Merge Event....");
            Vector<View> subgroups = ((MergeView) newView).getSubgroups();
            View largestMembers = null;
            int max = -1;
            Iterator<View> it = subgroups.iterator();
            while (it.hasNext()) {
                View view = it.next();
                if (view.size() > max) {
                    max = view.size();
                    largestMembers = view;
                }
            }
            if (largestMembers != null && !largestMembers.containsMember(channel.getLocalAddress())) {
                final View members = largestMembers;
                new Thread("mergeStateThread") {
                    @Override
                    public void run() {
                        Address address = members.getMembers().firstElement();
                        try {
                            channel.getState(address, requestTimeout);
                        } catch (Exception e2) {
                            log.error("getState failed", e2);
                        }
                    }
                }.start();
            }

        }

        ViewImpl oldView = currentView;
        ViewImpl newViewImpl = new ViewImpl(newView);
        currentView = newViewImpl;
        if (useP2P) {
            if (null == oldView || isAutoReConnecting) {
                // 处理本机第一次加入时 或者 断线重连时
                localEndpoint = new EndpointImpl((IpAddress) channel.getLocalAddress());
                mappingAddress.put(serverName, localEndpoint);
                log.info(sm.get("current.node.name", serverName));

            } else {
                // remove dead members
                Set<Endpoint> deadMembers = getDeadMembers(oldView, newViewImpl);
                // Only when the paired peer itself has left is a new peer chosen and the local
                // state pushed to it.
                if (deadMembers.size() > 0) {
                    removeDeadMembers(deadMembers);
                    if (deadMembers.contains(bindEndpoint)) {
                        bindEndpoint = getBindAddress();
                        try {
                            if (bindEndpoint != null) {
                                log.info(sm.get("paired.info", serverName, getPairedServerName()));
                                synchronizeState();
                            }
                        } catch (ClusterException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }

            // Under the P2P policy the member-changed notification is sent for every accepted
            // view.
            if (clusterService != null) {
                clusterService.sendMemberChangedNotification(new Notification("member changed",
                        clusterService, 0));
            }
        } else {
            // 仅打印
            if (null == oldView || isAutoReConnecting) { // 说明是第一次加入或断线重连
                localEndpoint = new EndpointImpl((IpAddress) channel.getLocalAddress());
                log.info(sm.get("current.node.name", serverName));

            } else {
                // check out who is join and who is dead
                for (Endpoint e: newViewImpl.getMembers()) { // 那一个member 是join的
                    if (!oldView.isMember(e)) {
                        log.info(sm.get("member.join", e));
                    }
                }
                for (Endpoint e: oldView.getMembers()) { // 那一个member 是dead
                    if (!newViewImpl.isMember(e)) {
                        log.info(sm.get("member.dead", e));
                    }
                }
            }
        }


        // Listeners receive the previous view, which is null on the first view, and the new one.
        for (MembershipListener l: listeners) {
            l.viewAccepted(oldView, newViewImpl);
        }
    }

    @Override
    public void suspect(Address suspected_mbr) {
        log.info("Member suspected: " + suspected_mbr);
    }

    @Override
    public void block() {}

    @Override
    public void channelConnected(Channel channel) {
        // Not used in cluster manager
    }

    @Override
    public void channelDisconnected(Channel channel) {
        // Not used in cluster manager
    }

    @Override
    public void channelClosed(Channel channel) {

        // Not used in cluster manager
    }

    @Override
    public void channelShunned() {
        log.info("I'm being shunned; exiting and reconnecting......");
        isAutoReConnecting = true;
        long vid = currentView.getViewId();

        List<Endpoint> members = new ArrayList<Endpoint>();
        members.add(getLocalEndpoint());

        currentView = new ViewImpl(vid, members);
        if (useP2P) {
            // Pairing data is discarded so it is rebuilt from the replies after reconnecting.
            bindEndpoint = null;
            mappingAddress.clear();
        }

    }

    @Override
    public void channelReconnected(Address addr) {
        log.info("I have reconnected to the Group: " + clusterName + "!");

        if (useP2P) {
            log.info(sm.get("paired.policy"));
            notifyNewMemberJoin();

        } else {
            log.info(sm.get("multi.policy"));
            try {
                channel.getState(null, requestTimeout);
            } catch (Exception e) {
                log.error("getState failed", e);
            }
        }
        isAutoReConnecting = false;

    }


    //-------------------------------------------------------------------
    //Implementation of ClusterManager
    //-------------------------------------------------------------------

    @Override
    public String getClusterName() {
        return this.clusterName;
    }

    @Override
    public Endpoint getLocalEndpoint() {
        return localEndpoint;
    }

    @Override
    public Endpoint getBindEndpoint() {
        return bindEndpoint;
    }

    @Override
    public com.fensalor.cluster.spi.View getView() {
        return currentView;
    }

    @Override
    public Map getDistributedState(String id) {
        // Defaults to a synchronous call.
        return dsService.getDistributedState(id, CallMode.SYNCHRONOUS);

    }

    @Override
    public Map getDistributedState(String id, CallMode cm) {
        return dsService.getDistributedState(id, cm);
    }

    @Override
    public ReplicantManager getReplicantManager(String name) {
        return repService.getReplicantManager(name);
    }

    @Override
    public void registerMembershipListener(MembershipListener l) {
        // addIfAbsent means a listener registered twice is notified once per view.
        listeners.addIfAbsent(l);
    }

    @Override
    public void unregisterMembershipListener(MembershipListener l) {
        listeners.remove(l);
    }

    /**
     * Replaces any handler already registered under the id and immediately applies state that
     * arrived before registration.
     */
    @Override
    public void registerStateTransferHandler(String id, StateTransferHandler h) {
        stateHandlers.put(id, h);
        byte[] value = savedStates.remove(id);
        if (value != null) {
            h.setCurrentState(value);
        }
    }

    @Override
    public void unregisterStateTransferHandler(String id, StateTransferHandler h) {
        // The two-argument remove deletes the entry only if the id is still mapped to this exact
        // handler.
        stateHandlers.remove(id, h);
    }

    @Override
    public void registerRPCHandler(String id, Object o) {
        rpcHandlers.put(id, o);
    }

    @Override
    public void unregisterRPCHandler(String id, Object o) {
        // As with state handlers, the handler is removed only if still mapped to this object.
        rpcHandlers.remove(id, o);
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    @Override
    public Object[] invokeCluster(String id, String func, Object[] args, Class[] types,
            CallMode cm, boolean excludeSelf) throws ClusterException {
        boolean async = cm == CallMode.ASYNCHRONOUS;
        Vector dests = null;
        if (excludeSelf) {
            dests = (Vector) channel.getView().getMembers().clone();
            dests.remove(channel.getLocalAddress());
            if (dests.isEmpty()) {
                return new Object[0];
            }

        }
        RspList rsps;
        try {
            byte[] buf = encodeMessage(id, func, args, types, METHOD_CALL);
            Message msg = new Message(null, null, buf);
            // GET_NONE does not wait for replies; GET_ALL waits for every destination up to
            // requestTimeout.
            int mode = async ? GroupRequest.GET_NONE : GroupRequest.GET_ALL;
            rsps = dispatcher.castMessage(dests, msg, mode, requestTimeout, true);
        } catch (Exception e) {
            throw new ClusterException(e);
        }

        if (async) {
            return null;
        } else {
            List values = Utils.newList();
            for (int i = 0; i < rsps.size(); i++) {
                Rsp rsp = (Rsp) rsps.elementAt(i);
                if (rsp.wasReceived()) {
                    values.add(rsp.getValue());
                }
            }
            return values.toArray();
        }
    }

    @Override
    public Object[] invokeSessionCluster(String id, String func, Object[] args, Class[] types,
            CallMode cm, boolean excludeSelf) throws ClusterException {
        boolean async = cm == CallMode.ASYNCHRONOUS;
        Vector dests = null;
        RspList rsps = null;
        List values = null;
        try {
            if (bindEndpoint == null) {
                return new Object[0];
            }
            dests = new Vector();
            dests.add(((EndpointImpl) bindEndpoint).getJGAddress());
            byte[] buf = encodeMessage(id, func, args, types, METHOD_CALL);
            Message msg = new Message(null, null, buf);
            int mode = async ? GroupRequest.GET_NONE : GroupRequest.GET_ALL;
            rsps = dispatcher.castMessage(dests, msg, mode, requestTimeout, true);
        } catch (Exception e) {
            throw new ClusterException(e);
        }

        if (async) {
            return null;
        } else {
            values = Utils.newList();
            for (int i = 0; i < rsps.size(); i++) {
                Rsp rsp = (Rsp) rsps.elementAt(i);
                if (rsp.wasReceived()) {
                    values.add(rsp.getValue());
                }
            }
            return values.toArray();
        }
    }

    @Override
    public Object invoke(Endpoint e, String id, String func, Object[] args, Class[] types,
            CallMode cm) throws ClusterException {
        if (!(e instanceof EndpointImpl)) {
            throw new IllegalArgumentException("Unknown endpoint");
        }
        if (!currentView.isMember(e)) {
            return null;
        }

        IpAddress addr = ((EndpointImpl) e).getJGAddress();
        try {
            byte[] buf = encodeMessage(id, func, args, types, METHOD_CALL);
            Message msg = new Message(addr, null, buf);
            int mode = cm == CallMode.ASYNCHRONOUS ? GroupRequest.GET_NONE : GroupRequest.GET_FIRST;
            return dispatcher.sendMessage(msg, mode, requestTimeout);
        } catch (Exception ex) {
            throw new ClusterException(ex);
        }
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    Object[] sendMessage(byte[] buf, int mode, boolean excludeSelf) throws ClusterException {
        Vector dests = null;
        if (excludeSelf) {
            dests = (Vector) channel.getView().getMembers().clone();
            dests.remove(channel.getLocalAddress());
        }
        try {
            Message msg = new Message(null, null, buf);
            RspList rsps = dispatcher.castMessage(dests, msg, mode, requestTimeout);
            if (mode != GroupRequest.GET_NONE) {
                List values = Utils.newList();
                for (int i = 0; i < rsps.size(); i++) {
                    Rsp rsp = (Rsp) rsps.elementAt(i);
                    if (rsp.wasReceived()) {
                        values.add(rsp.getValue());
                    }
                }
                return values.toArray();
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new ClusterException(e);
        }
    }

    Object sendMessage(Endpoint e, byte[] buf, int mode) throws ClusterException {
        // The assertion runs only with assertions enabled; otherwise a non-EndpointImpl fails at
        // the cast, outside the try, so it is not wrapped.
        assert (e instanceof EndpointImpl);
        IpAddress addr = ((EndpointImpl) e).getJGAddress();
        try {
            Message msg = new Message(addr, null, buf);
            return dispatcher.sendMessage(msg, mode, requestTimeout);
        } catch (Exception ex) {
            throw new ClusterException(ex);
        }
    }

    //-------------------------------------------------------------------
    //Implementation of RequestHandler
    //-------------------------------------------------------------------
    @Override
    public Object handle(Message msg) {
        // Empty messages yield null. Otherwise the first byte selects the decoder; a buffer
        // starting with 16 goes to handleMethodCall, and one starting with 32 goes to
        // handleLocalMethodCall. Any Throwable is logged and returned as the response value rather
        // than thrown.
        if (msg == null || msg.getLength() == 0) {
            return null;
        }
        byte[] buf = msg.getBuffer();
        try {
            switch (buf[0]) {
                case METHOD_CALL:
                    return handleMethodCall(buf);
                case METHOD_LOCAL_CALL:
                    return handleLocalMethodCall(buf);
                default:
                    log.warning("received unexpected message: " + buf[0]);
                    return null;
            }
        } catch (Throwable ex) {
            log.error("handle request failed", ex);
            return ex;
        }
    }

    /**
     * Calls for an unregistered object name are logged and answered with null.
     * InvocationTargetException is unwrapped so the caller gets the method's own exception.
     */
    private Object handleMethodCall(byte[] buf) throws Throwable {
        MethodCall call = decodeMessage(buf, METHOD_CALL);
        Object handler = rpcHandlers.get(call.getObjectName());
        if (handler == null) {
            log.warning("discard message for unregistered handler: " + call.getObjectName());
            return null;
        }
        try {
            return call.invoke(handler);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    private Object handleLocalMethodCall(byte[] buf) throws Throwable {
        // Invokes the method on this manager itself; the object name in the message is not read.
        // This is how _newMemberJoin, _setBindInfo, _getLocalVsBind, _MemberNameChanged and
        // setState are reached on peers.
        MethodCall call = decodeMessage(buf, METHOD_LOCAL_CALL);
        try {
            return call.invoke(this);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    private byte[] encodeMessage(String id, String func, Object[] args, Class[] types, int method)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The tag byte is written raw, before the ObjectOutputStream header, which is why
        // decodeMessage starts reading at offset 1.
        baos.write(method);
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeUTF(id);
        out.writeUTF(func);
        writeArray(out, args);
        writeArray(out, types);
        out.flush();
        return baos.toByteArray();
    }

    private MethodCall decodeMessage(byte[] buf, int method)
            throws IOException, ClassNotFoundException {
        assert (buf[0] == method);
        // Skips the tag byte so the object stream sees its own header first.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf, 1,
                buf.length - 1));
        String id = in.readUTF();
        String func = in.readUTF();
        Object[] args = readArray(in, Object.class);
        Class[] types = readArray(in, Class.class);
        return new MethodCall(id, func, args, types);
    }

    /**
     * Length header: 255 marks a null array, a size of 254 or more writes 254 followed by a short,
     * and anything smaller is a single byte. For example, 3 args give byte 3, and 300 args give
     * 254 and then the short 300. writeShort keeps only the low 16 bits, so lengths above 65535 do
     * not round-trip.
     */
    private static void writeArray(ObjectOutputStream out, Object[] values) throws IOException {

        if (values == null) {
            out.writeByte(255);

        } else {
            int size = values.length;
            if (size >= 254) {
                out.writeByte(254);
                out.writeShort(size);
            } else {
                out.writeByte(size);
            }

            for (int i = 0; i < size; i++) {
                out.writeObject(values[i]);
            }
        }
    }
    @SuppressWarnings("unchecked")
    private static <T>T[] readArray(ObjectInputStream in, Class<T> cls) throws IOException,
                             ClassNotFoundException {
        int size;
        // Mirrors writeArray. readUnsignedByte is needed so the 254 and 255 markers compare as
        // positive ints.
        int b = in.readUnsignedByte();
        if (b == 255) {
            return null;
        } else if (b == 254) {
            size = in.readUnsignedShort();
        } else {
            size = b;
        }

        // Array.newInstance builds an array of the requested component type, so the unchecked cast
        // to T[] holds.
        T[] t = (T[]) Array.newInstance(cls, size);
        for (int i = 0; i < size; i++) {
            t[i] = (T) in.readObject();
        }
        return t;

    }

    private Endpoint getBindAddress() {
        // Chooses the paired peer. It returns null when this node is alone. Next it takes the
        // preferred slave name if it is mapped, then the first member on a different host. If
        // every member shares this host, it keeps a current peer that is still a member, and
        // otherwise takes the member just before this node, wrapping to the last. Example: with
        // members [A, B, C], where A and B share a host and C does not, local A picks C. With [A,
        // B] on one host, local B at index 1 picks A.
        Endpoint[] members = currentView.getMembers();
        int size = members.length;

        if (size == 1) { // only myself
            return null;
        }

        if (slaveServerName != null && mappingAddress.get(slaveServerName) != null) {
            return mappingAddress.get(slaveServerName);
        }
        for (int i = 0; i < size; i++) {
            Endpoint e = members[i];
            if (!e.getAddress().getHostAddress()
                    .equals(((localEndpoint).getAddress()).getHostAddress())) {
                return e;
            }
        }


        if (bindEndpoint != null && currentView.isMember(bindEndpoint)) {
            return bindEndpoint;
        }

        for (int i = 0; i < size; i++) {
            if (members[i].equals(localEndpoint)) {
                if (i == 0) {
                    return members[size - 1];
                } else {
                    return members[i - 1];
                }
            }
        }

        return null;

    }

    @SuppressWarnings("unchecked")
    public Map fetchBindInfoMap() throws ClusterException {
        Vector<Endpoint> dests = null;// null:表示发给全集群

        byte[] msgBuffer;
        try {
            msgBuffer = encodeMessage("Cluster", "_getLocalVsBind", null, null, METHOD_LOCAL_CALL);
        } catch (IOException e) {
            throw new ClusterException(e);
        }
        Message msg = new Message(null, null, msgBuffer);
        @SuppressWarnings(
        {
                "rawtypes"
        }) RspList rspList = dispatcher.castMessage(dests, msg, GroupRequest.GET_ALL, requestTimeout, true);
        Map rf = new HashMap();
        for (int i = 0; i < rspList.size(); i++) {
            Rsp rsp = (Rsp) rspList.elementAt(i);
            // ignore errors
            if (rsp.getValue() instanceof Map) {
                rf.putAll((Map) rsp.getValue());
            }
        }
        return rf;
    }

    public Map _getLocalVsBind() {
        // Called remotely by fetchBindInfoMap; the paired name is null when this node has no peer.
        HashMap localVsBind = new HashMap();
        localVsBind.put(serverName, getPairedServerName());
        return localVsBind;
    }

    @SuppressWarnings("unchecked")
    public void _setBindInfo(Map map) {
        Object bind = map.get(serverName);
        if (bind != null) {
            Endpoint point = mappingAddress.get(bind);
            this.slaveServerName = bind.toString();
            this.clusterService.setSlaveServerName(slaveServerName);
            if (point != null && (!point.equals(bindEndpoint))) {
                bindEndpoint = point;
                log.info(sm.get("paired.info", serverName, getPairedServerName()));
                try {
                    synchronizeState();
                } catch (ClusterException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.clusterService != null) {
            this.clusterService.sendMemberChangedNotification(new Notification("member changed",
                    clusterService, 0));
        }
    }

    public void setBindInfoMap(Map bindInfoMap) throws ClusterException {
        // Fire-and-forget broadcast of the whole map; each member applies only its own entry in
        // _setBindInfo.
        Vector<Endpoint> dests = null;// null:表示发给全集群
        byte[] msgBuffer;
        try {
            msgBuffer =
                    encodeMessage("Cluster", "_setBindInfo", new Object[] {bindInfoMap},
                            new Class[] {Map.class}, METHOD_LOCAL_CALL);
        } catch (IOException e) {
            throw new ClusterException(e);
        }
        Message msg = new Message(null, null, msgBuffer);
        dispatcher.castMessage(dests, msg, GroupRequest.GET_NONE, requestTimeout, true);
    }

    public void synchronizeState() throws ClusterException {
        // invoke state on a member, for P2P policy
        if (bindEndpoint != null) {
            final byte[] data = getState();
            new Thread() {
                public void run() {
                    byte[] msgBuffer = null;
                    EndpointImpl local = ((EndpointImpl) localEndpoint);
                    try {
                        msgBuffer =
                                encodeMessage("Cluster", "setState", new Object[] {data},
                                        new Class[] {byte[].class}, METHOD_LOCAL_CALL);
                    } catch (IOException e) {
                        log.error("synchronizeState failed", e);
                        return;
                    }
                    EndpointImpl point = (EndpointImpl) bindEndpoint;
                    Message msg = new Message(null, null, msgBuffer);
                    Vector<IpAddress> dests = new Vector<IpAddress>();
                    dests.add(point.getJGAddress());
                    dispatcher.castMessage(dests, msg, GroupRequest.GET_NONE, requestTimeout, true);
                }
            }.start();
        }
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    private void notifyNewMemberJoin() {
        // send message to all nodes in current channel tell them my serverName and Address
        new Thread() {

            @SuppressWarnings("unchecked")
            public void run() {
                byte[] msgBuffer = null;

                ServerNameVSAddress my = new ServerNameVSAddress(serverName, localEndpoint);
                try {
                    msgBuffer = encodeMessage("Cluster", "_newMemberJoin", new Object[] {my},
                            new Class[] {ServerNameVSAddress.class}, METHOD_LOCAL_CALL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = new Message(null, null, msgBuffer);
                Vector<Address> dests = (Vector<Address>) channel.getView().getMembers().clone();
                dests.remove(channel.getLocalAddress());
                RspList rspList =
                        dispatcher.castMessage(dests, msg, GroupRequest.GET_ALL, requestTimeout, true);
                Object o;
                for (int i = 0; i < rspList.size(); i++) {
                    Rsp rsp = (Rsp) rspList.elementAt(i);
                    if (!rsp.wasReceived()) {
                        continue;
                    }
                    o = rsp.getValue();
                    if (o == null) { // oops, ServerName has conflict
                        log.error(sm.get("cluster.servername.conflict"));
                        try {
                            sleep(5000);
                            clusterStop();
                        } catch (ClusterException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    if (!(o instanceof ServerNameVSAddress)) {
                        log.error("can not get ServerAddress");
                        return;
                    }
                    ServerNameVSAddress tmp = (ServerNameVSAddress) o;
                    mappingAddress.put(tmp.getServerName(), tmp.getLocalEndpoint());
                }
                bindEndpoint = getBindAddress();
                if (bindEndpoint != null) {
                    log.info(sm.get("paired.info", serverName, getPairedServerName()));
                }
            }
        }.start();

    }

    /**
     * Registers an unknown joiner and may re-pair to it, pushing state if the chosen peer changed.
     * It answers with this node's own name and endpoint, or with null when the name is already
     * present, which the joiner treats as a conflict.
     */
    public ServerNameVSAddress _newMemberJoin(ServerNameVSAddress vs) {
        if (!mappingAddress.containsKey(vs.getServerName())) {
            mappingAddress.put(vs.getServerName(), vs.getLocalEndpoint());
            log.info(sm.get("member.join", vs.getServerName()));
            Endpoint e = bindEndpoint;
            bindEndpoint = getBindAddress();
            if (bindEndpoint != null && (!bindEndpoint.equals(e))) {
                try {
                    log.info(sm.get("paired.info", serverName, getPairedServerName()));
                    synchronizeState();
                } catch (ClusterException e1) {
                    e1.printStackTrace();
                }
            }
            if (clusterService != null) {
                clusterService.sendMemberChangedNotification(new Notification("member changed",
                        clusterService, 0));
            }
            return new ServerNameVSAddress(serverName, localEndpoint);
        } else {
            return null;
        }

    }

    public void _MemberNameChanged(String oldName, String newName) {
        // Moves the endpoint to the new name only if the old name was mapped; otherwise nothing
        // changes and no notification is sent.
        Endpoint e = mappingAddress.remove(oldName);
        if (e != null) {
            log.info(sm.get("member.name.changed", oldName, newName));
            mappingAddress.put(newName, e);
            if (clusterService != null) {
                clusterService.sendMemberChangedNotification(new Notification("member changed",
                        clusterService, 0));
            }
        }
    }

    @Override
    public void distributeMemberNameChanged(String name) throws ClusterException {
        String oldName = serverName;
        serverName = name;
        byte[] msgBuffer;
        try {
            msgBuffer =
                    encodeMessage("Cluster", "_MemberNameChanged", new Object[] {oldName, serverName},
                            new Class[] {String.class, String.class}, METHOD_LOCAL_CALL);
        } catch (IOException e) {
            throw new ClusterException(e);
        }
        Message msg = new Message(null, null, msgBuffer);
        dispatcher.castMessage(null, msg, GroupRequest.GET_ALL, requestTimeout, true);
    }

    /**
     * Returns the members of the old view that are absent from the new one, as a set difference
     * computed on Endpoint equality.
     */
    private Set<Endpoint> getDeadMembers(com.fensalor.cluster.spi.View oldView,
            com.fensalor.cluster.spi.View newView) {
        // proces dead member

        Set<Endpoint> deadMembers = Utils.newSet();
        Endpoint[] members1 = oldView.getMembers();
        for (Endpoint e: members1) {
            deadMembers.add(e);
        }
        Endpoint[] members2 = newView.getMembers();
        for (Endpoint e: members2) {
            deadMembers.remove(e);
        }
        return deadMembers;
    }

    private void removeDeadMembers(Set<Endpoint> deadMembers) {
        // Iterates over a clone's keys so removing entries from mappingAddress does not disturb
        // the iteration; the match is on endpoint values, not names.
        for (Object key: ((Hashtable) mappingAddress.clone()).keySet()) {
            if (deadMembers.contains(mappingAddress.get(key))) {
                log.info(sm.get("member.dead", key));
                mappingAddress.remove(key);
            }

        }
    }

    @Override
    public String getPairedServerName() {
        if (bindEndpoint == null) {
            return null;
        }
        for (Object key: ((Hashtable) mappingAddress.clone()).keySet()) {
            if (mappingAddress.get(key) != null && mappingAddress.get(key).equals((bindEndpoint))) {
                return key.toString();
            }
        }
        return null;
    }

    @Override
    public Endpoint getEndpoint(String serverName) {
        return mappingAddress.get(serverName);
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setSlaveServerName(String slaveServerName) {
        this.slaveServerName = slaveServerName;
    }

    @Override
    public boolean isUseP2P() {
        return useP2P;
    }

    @Override
    public void setUseP2P(boolean useP2P) {
        this.useP2P = useP2P;
    }

    public boolean isServerNameExist(String name) {
        if (mappingAddress.containsKey(name)) {
            return true;
        }
        return false;
    }
}
