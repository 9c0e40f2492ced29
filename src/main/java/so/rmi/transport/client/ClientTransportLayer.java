/*
 * Routes RMI connections to a remote host through ClientTransport objects, one per destination
 * host, and pairs "wild cards" that arrive from two sides: a Handler given by application code and
 * a ClientTransport announcing the same key. Once an item has both halves, runWildCard takes it
 * out of the pending collections, opens a socket on a pool thread and passes the socket to the
 * handler. A background WildCardOpenning thread drops items still unmatched one minute after they
 * were added, and calls reject on those that carry a handler. The wildCards map and the vWildCards
 * list are shared state and are only touched while holding wildCardsMutex. Each instance also
 * registers a JVM shutdown hook that shuts down its transports.
 */
package so.rmi.transport.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMISocketFactory;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.Handler;
import so.rmi.transport.RejectHandler;
import so.rmi.transport.STL;
import so.rmi.transport.ThreadPool;

public class ClientTransportLayer extends RMISocketFactory {

    /**
     * One minute, in milliseconds, counted from an item's creation, after which an unmatched wild
     * card is dropped by the sweeper.
     */
    private final static long WILD_CARD_TIME_OUT = 60 * 1000;
    /**
     * To allow JVM terminate without problems ShutdownHook is used to close all
     * transport instances;
     */
    private final static List<ClientTransportLayer> hooks = new ArrayList<>();
    private String remoteHost;

    private int basePort;

    /**
     * A concurrent map, so createSocket and createServerSocket can iterate it while init replaces
     * an entry without a ConcurrentModificationException.
     */
    private final ConcurrentMap<String, ClientTransport> transports = new ConcurrentHashMap<>();

    private final ShutdownHook shutdownHook;

    /**
     * Guards wildCards and vWildCards; wildCardsWait is signalled whenever a new item is added, so
     * a sleeping sweeper re-examines the list.
     */
    private final Lock wildCardsMutex = new ReentrantLock();
    private final Condition wildCardsWait = wildCardsMutex.newCondition();

    /**
     * Pending items by key; every item here is also in vWildCards until it is matched or expires.
     */
    private final Map<Object, WildCardItem> wildCards = new HashMap<>();

    /**
     * Same items in the order they were added, so their deadlines ascend and the sweeper can stop
     * at the first one that is not yet due.
     */
    private final List<WildCardItem> vWildCards = new LinkedList<>();

    /**
     * Static, so one handler is shared by every instance in the JVM.
     */
    private static RejectHandler rejectHandler = null;

    /**
     * The method sets the reject handler. Only the first non-null handler is
     * kept; later calls are ignored.
     *
     * @param rejectHandler handler to handle rejected connections.
     */
    public static void setRejectHandler(RejectHandler rejectHandler) {
        if (ClientTransportLayer.rejectHandler == null) {
            ClientTransportLayer.rejectHandler = rejectHandler;
        }
    }

    public static RejectHandler getRejectHandler() {
        return rejectHandler;
    }

    public ClientTransportLayer() {
        shutdownHook = new ShutdownHook();
        try {
            // If a security manager refuses the hook, the layer still works, but its transports
            // are not shut down when the JVM exits.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (AccessControlException e) {
            // i will not worry about shutdown hook
        }
        hooks.add(this);
        // Each instance starts its own sweeper, which loops for the life of the JVM.
        ThreadPool.startThread(8, new WildCardOpenning());
    }

    public ClientTransportLayer(String remoteHost, int basePort) throws IOException {
        // Host and port are assigned before init() builds a ClientTransport from this layer, so
        // getRemoteHost and getBasePort already return them.
        this();
        this.remoteHost = remoteHost;
        this.basePort = basePort;
        init();
    }

    public void establishSignallingChannel(String remoteHost, int basePort) throws IOException {
        // A null, empty or "localhost" (any case) host is replaced by the local host's address; if
        // that lookup fails, the original value is logged and kept.
        if (remoteHost == null || remoteHost.length() == 0 || remoteHost.equalsIgnoreCase("localhost")) {
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                remoteHost = localHost.getHostAddress();
            } catch (UnknownHostException e) {
                Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        if (STL.logLevel >= 10) {
            STL.log("establishSignallingChannel to '" + remoteHost + "' on port" + basePort);
        }
        // A new transport is built only when host or port differ from the stored ones, so
        // repeating a call with the same arguments reuses the existing transport.
        if (this.remoteHost == null || (this.remoteHost.equals(remoteHost) == false) || (this.basePort != basePort)) {
            this.remoteHost = remoteHost;
            this.basePort = basePort;
            init();
        }
    }

    
    public void setSupportRMIFactory() {
        // Only transports present at the time of the call are affected; one created later by init
        // does not get initRMIFactory from this loop.
        for (ClientTransport transport : transports.values()) {
            transport.initRMIFactory();
        }
    }
    
    
    private void init() throws IOException {
        ClientTransport transport = new ClientTransport(this);
        // Transports are keyed by destination host, and a new transport for the same host replaces
        // the older entry, which is shut down. createSocket looks up by the host string exactly as
        // given.
        ClientTransport older = transports.put(transport.getDestination().getHost(), transport);
        // The new transport is in the map before the old one is shut down, so a lookup never finds
        // the host missing during the swap.
        if (older != null) {
            older.shutdown();
        }

    }

    private ClientTransport getTransport(String host) {
        return transports.get(host);
    }

    /*
     * Reuses a server socket already created by a transport for the given port,
     * or creates a new one, and registers it with every transport.
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        if (STL.logLevel >= 20) {
            STL.log("create server socket on " + port + " port");
        }
        VirtualServerSocket sock = null;
        Iterator<ClientTransport> it = transports.values().iterator();
        // The first transport that already holds a socket for the port wins; the map's iteration
        // order is not defined, so which transport that is cannot be predicted when several hold
        // one.
        while (sock == null && it.hasNext()) {
            ClientTransport transport = it.next();
            sock = transport.getCreatedSocket(port);
        }
        if (sock == null) {
            // With no transports registered, the new socket is returned without being registered
            // anywhere.
            sock = new VirtualServerSocket(port);
        }
        it = transports.values().iterator();
        while (it.hasNext()) {
            ClientTransport transport = it.next();
            transport.registryVirtualSocket(sock);
        }
        return sock;
    }

    /**
     * For a site-local or loopback host, a plain socket is opened if some
     * transport knows a server socket on the given port. Otherwise the
     * transport registered for the host opens the socket, or a plain socket is
     * opened when there is no such transport.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        if (STL.logLevel >= 20) {
            STL.log("connect to '" + host + "' on " + port + " port");
        }
        // An unresolvable host throws UnknownHostException, an IOException, out of this method.
        InetAddress addr = InetAddress.getByName(host);
        if (addr != null && (addr.isSiteLocalAddress() || addr.isLoopbackAddress())) {
            VirtualServerSocket sock = null;
            Iterator<ClientTransport> it = transports.values().iterator();
            while (sock == null && it.hasNext()) {
                ClientTransport transport = it.next();
                sock = transport.findServerSocket(port);
            }
            if (sock != null) {
                return new Socket(host, port);
            }
        }

        // The lookup uses the host string exactly as passed, so another spelling of the same host
        // misses the map and gets a plain socket.
        ClientTransport transport = getTransport(host);
        if (transport != null) {
            return transport.createSocket(port);
        } else {//simple connection
            return new Socket(host, port);
        }
    }

    /**
     * Handler side of the pairing: if a transport has already announced this key, the handler is
     * attached and the item runs at once; otherwise a new item waits for the transport. Calling
     * again with the same key before the transport arrives replaces the handler.
     */
    public void addWildCard(Object wildCard, Handler handler) {
        wildCardsMutex.lock();
        try {
            WildCardItem item = wildCards.get(wildCard);
            if (item != null) {
                item.handler = handler;
                if (item.transport != null) {
                    runWildCard(item);
                }
            } else {
                if (STL.logLevel >= 20) {
                    STL.log("Add wileCard wild card \"" + wildCard + "\" handler=" + handler);
                }
                item = new WildCardItem(wildCard, handler);
                wildCards.put(wildCard, item);
                vWildCards.add(item);
                // Wakes the sweeper, which may be waiting for the map to become non-empty or for
                // an earlier deadline.
                wildCardsWait.signalAll();
            }
        } finally {
            wildCardsMutex.unlock();
        }
    }

    /**
     * Transport side of the pairing, the mirror of the handler overload; matching uses equals, so
     * a handler registered with an equal Integer key pairs with this call.
     */
    void addWildCard(Integer wildCard, ClientTransport transport) {
        wildCardsMutex.lock();
        try {
            WildCardItem item = wildCards.get(wildCard);
            if (item != null) {
                item.transport = transport;
                if (item.handler != null) {
                    runWildCard(item);
                }
            } else {
                if (STL.logLevel >= 20) {
                    STL.log("Add wild card \"" + wildCard + "\"");
                }
                item = new WildCardItem(wildCard, transport);
                wildCards.put(wildCard, item);
                vWildCards.add(item);
                wildCardsWait.signalAll();
            }
        } finally {
            wildCardsMutex.unlock();
        }
    }

    /**
     * Called while the caller already holds the reentrant mutex. Removing the item first means it
     * cannot run twice or be rejected later by the sweeper.
     */
    void runWildCard(WildCardItem item) {
        wildCardsMutex.lock();
        try {
            wildCards.remove(item.wildCard);
            vWildCards.remove(item);
            if (STL.logLevel >= 20) {
                STL.log("Run wild card \"" + item.wildCard + "\"");
            }
            Runnable doIt = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The socket is opened on a pool thread, outside the lock; only an
                        // IOException here leads to reject.
                        Socket sock = item.transport.createSocket((Integer) item.wildCard);
                        if (STL.logLevel >= 20) {
                            STL.log("Run handler \"" + item.wildCard + "\" handler" + item.handler);
                        }
                        item.handler.run(sock);
                    } catch (IOException e) {
                        Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, e);
                        item.handler.reject();
                    }
                }
            };
            ThreadPool.startThread(7, doIt);
        } finally {
            wildCardsMutex.unlock();
        }
    }

    int getBasePort() {
        return basePort;
    }

    String getRemoteHost() {
        return remoteHost;
    }

    /**
     * Its mutable fields are read and written only under wildCardsMutex; time is fixed at
     * construction.
     */
    private static class WildCardItem {

        Object wildCard;
        Handler handler;
        ClientTransport transport;
        private final long time;

        WildCardItem(Integer wildCard, ClientTransport transport) {
            this.wildCard = wildCard;
            this.transport = transport;
            time = System.currentTimeMillis();
        }

        WildCardItem(Object wildCard, Handler handler) {
            this.wildCard = wildCard;
            this.handler = handler;
            time = System.currentTimeMillis();
        }

        long getTimeOut() {
            // For example, an item created at 1000 ms gets a deadline of 61000 ms.
            return time + WILD_CARD_TIME_OUT;
        }
    }

    private class WildCardOpenning implements Runnable {

        /**
         * Walks the list from the oldest item: each expired item is removed from both collections,
         * and the walk stops at the first unexpired one, whose remaining time becomes the wait.
         * For example, with deadlines at 5000 and 9000 and a current time of 6000, the first item
         * is removed and the loop sleeps 3000 ms.
         */
        private void process() {
            long t = System.currentTimeMillis();
            long sleep = -1;
            wildCardsMutex.lock();
            try {
                Iterator<WildCardItem> it = vWildCards.iterator();
                while (it.hasNext()) {
                    WildCardItem item = it.next();
                    long timeOut = item.getTimeOut();
                    if (timeOut > t) {
                        sleep = timeOut - t;
                        break;
                    } else {
                        WildCardItem entry = wildCards.remove(item.wildCard);
                        it.remove();
                        if (entry != null && entry.handler != null) {
                            entry.handler.reject();
                            // Reject may take a while, so the clock is read again to judge the
                            // following items against the time after it returns.
                            t = System.currentTimeMillis();
                        }
                    }
                }
                // Nothing is pending, so the thread waits until an add puts an item into the map;
                // interrupts are swallowed and the wait resumes.
                if (sleep == -1) {
                    while (wildCards.isEmpty()) {
                        try {
                            wildCardsWait.await();
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    try {
                        // A timed wait that an add can cut short; either way, process returns and
                        // run calls it again.
                        wildCardsWait.await(sleep, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                wildCardsMutex.unlock();
            }
        }

        @Override
        public void run() {
            // Any Throwable is logged and the loop continues, so the sweeper thread never ends.
            while (true) {
                try {
                    process();
                } catch (Throwable e) {
                    Logger.getLogger(WildCardOpenning.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
    }

    private void shutdown() {
        // Exceptions from a single transport are ignored so the remaining transports still get
        // shut down; the thread then pauses one second before returning.
        for (ClientTransport transport : transports.values()) {
            try {
                transport.shutdown();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }
    }

    private class ShutdownHook extends Thread {

        @Override
        public void run() {
            shutdown();
        }
    }

}
