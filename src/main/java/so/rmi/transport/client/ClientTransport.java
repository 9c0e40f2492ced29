package so.rmi.transport.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.dgc.VMID;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.CallbackInfo;
import so.rmi.transport.Endpoint;
import so.rmi.transport.PartInputStream;
import so.rmi.transport.PartOutputStream;
import so.rmi.transport.STL;
import so.rmi.transport.SupportSockFactContainer;
import so.rmi.transport.ThreadPool;
import so.rmi.transport.WeakCollection;

/**
 * Class which does all transport stuff on the client site.<br />
 */

public class ClientTransport {

  // timeout used by the methods waiting on notify
  private static final int TIMEOUT = 20 * 1000;
  // VMID for distributed garbage collection
  private static final VMID vmid = new VMID();
  // client transport layer connected to to this transport
  private final ClientTransportLayer ctl;
  // signalling channel
  private ClientSignallingChannel plainChannel;
  // list of socket factories
  private final List<SupportSockFactContainer.Item> factories = new ArrayList<SupportSockFactContainer.Item>();
  // destination of the server
  private Endpoint destination;
  // server socket used in callbacks
  private final WeakCollection srvSockets = new WeakCollection();
  // used by the this object to obtain random socket factory
  private final Random random = new Random();
  // blocking queue used to assign callback ports
  private final BlockingQueue<Integer> ports = new ArrayBlockingQueue<Integer>(10);
  // current port for callback
  private int port = 0;
  // server socket for callback
  private VirtualServerSocket vss = null;
  // is the signalling channel ready to use
  private boolean signallingChanelDone = false;
  // is this transport closed
  private volatile boolean closed = false;
  private int serverWildCard;

  /**
   * Creates and initializes a new <code>ClientTransport</code> with a specific
   * <code>ClientTransportLayer</code>.<br />
   * @param ctl a specific <code>ClientTransportLayer</code>
   * @throws IOException if an I/O error occurs during initialization
   */
  public ClientTransport(ClientTransportLayer ctl) throws IOException {
    this.ctl = ctl;
    // initialize a Signalling channel
    init();
    // start a new listening thread
    ThreadPool.startThread(9, new ChannelListener());
    // initialize a callback socket
    initCallbackPort();
    // the connection is ready to use
    signallingChanelDone = true;
    // start connection checker
    ThreadPool.startThread(5, new CheckConnection());
  }

  /**
   * Gets the destination <code>Endpoint</code> of this transport.<br />
   * @return a <code>Endpoint</code> of the destination.
   */
  public Endpoint getDestination() {
    return destination;
  }

  // waits until new port for callback arrives
  private int waitPort() throws IOException {
    try {
      return ports.take().intValue();
    } catch (InterruptedException ex) {
      Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
      throw new InterruptedIOException();
    }
  }

  // tries to create virtual socket on port specified by <code>port</code>
  // indicates whether the operation was successful
  private boolean tryToCreateVirtualSocket(int port) {
    if (port == this.port && this.vss != null) {
      return true;
    }
    try {
      VirtualServerSocket vss = new VirtualServerSocket(port);
      this.port = port;
      this.vss = vss;
      CallbackInfo.setPort(port);
    } catch (Exception ex) {
      if (STL.logLevel >= 20) {
        Logger.getLogger(ClientTransport.class.getName()).log(Level.FINE, null, ex);
      }
      return false;
    }
    return true;
  }

  // returns server socket for callback on specific port
  VirtualServerSocket getCreatedSocket(int port) {
    VirtualServerSocket rslt = null;
    if (port == this.port) {
      rslt = vss;
      vss = null;
    }
    return rslt;
  }

  // sends request for callback port
  private void setNextCallbackPortRequest(DataOutputStream out, boolean first, int port) throws IOException {
    if (first) {
      // first attempt - try to obtain first port
      synchronized (out) {
        if (STL.logLevel >= 20) {
          STL.sndLog(9);
        }
        out.writeInt(9);
        out.flush();
      }
    } else {
      // next attempts
      synchronized (out) {
        if (STL.logLevel >= 20) {
          STL.sndLog(10);
        }
        out.writeInt(10);
        out.writeInt(port);
        out.flush();
      }
    }
  }

  // tries to initialize callback socket
  // assigned port for agreed port
  private void initCallbackPort() throws IOException {

    DataOutputStream out = plainChannel.getOutputStream();
    int offeredPort;
    int port = 0;
    boolean first = true;
    do {
      setNextCallbackPortRequest(out, first, port);
      first = false;
      // if the previous port was wrong
      // it waits until it gets next one.
      offeredPort = waitPort();
      if (!tryToCreateVirtualSocket(offeredPort)) {
        port = offeredPort;
        continue;
      }
      // sends confirm
      synchronized (out) {
        if (STL.logLevel >= 20) {
          STL.sndLog(11);
        }
        out.writeInt(11);
        out.writeInt(offeredPort);
        out.flush();
      }
      // get reply
      port = waitPort();
      if (port == offeredPort) {
        return;
      }
      try {
        vss.close();
      } catch (Exception ex) {
        Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
      }
      this.port = 0;
      vss = null;
    } while (true);
  }

  // wraps the <code>vmid</code> object into the <code>PartOutputStream</code> and
  // stores it to out.<br />
  private void storeVMID(OutputStream out) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out));
    try {
      oos.writeObject(vmid);
    } finally {
      try {
        oos.close();
      } catch (IOException ex) {
        // means nothing
      }
    }
  }

  // loads factories from <code>in</code>
  private SupportSockFactContainer loadFactories(InputStream in) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in));
    try {
      return (SupportSockFactContainer)ois.readObject();
    } catch (ClassNotFoundException ex) {
      Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
      throw new IOException(ex.getMessage(), ex);
    } finally {
      try {
        ois.close();
      } catch (IOException ex) {
        // means nothing
      }
    }
  }

  /**
   * Requests for socket factories.
   */
  /* package private */
  void initRMIFactory() {
    factories.clear();
    try {
      DataOutputStream out = plainChannel.getOutputStream();
      synchronized (out) {
        if (STL.logLevel >= 20) {
          STL.sndLog(13);
        }
        out.writeInt(13);
        out.flush();
      }
    } catch (IOException ex) {
      // In general if an error occures here then it does not mean nothing
    }
    // wait for the factories
    // if the factories already arrived this call has no effect
    synchronized (factories) {
      if (factories.isEmpty()) {
        try {
          factories.wait(60 * 1000);
        } catch (InterruptedException ex) {
          // means nothing
        }
      }
    }
  }

  // initialize this client transport
  private void init() throws IOException {
    int port = ctl.getBasePort();
    String host = ctl.getRemoteHost();
    plainChannel = new ClientSignallingChannel(host, port);
    DataInputStream in = plainChannel.getInputStream();
    DataOutputStream out = plainChannel.getOutputStream();
    // send the header
    // it may happen same thread(s) tries to sent minimum of data at once
    // then it may be more probably data will not be broken
    synchronized (out) {
      out.writeInt(1196705568);
      if (STL.logLevel >= 20) {
        STL.sndLog(0);
      }
      out.writeInt(0);
      // write address
      out.write(plainChannel.getLocalAddress().getAddress());
      // write (virtual) port - for the signalling chanel it will be always 0
      out.writeInt(0);
      // write protocol
      out.writeShort(1);
      // store vmid
      storeVMID(out);
      out.flush();
    }
    // get the response
    // it may happen same thread(s) tries to get minimum of data at once
    // then it may be more probably data will not be broken
    synchronized (in) {
      // check the header
      int magic = in.readInt();
      if (magic != 1196705568) {
        // kick connection
        throw new IOException("Unsupported protocol");
      }
      // get opcode
      int opcode = in.readInt();
      if (STL.logLevel >= 20) {
        STL.rcvLog(opcode);
      }
      // process the respond
      if (opcode == 3) {
        throw new IOException("Refuse to initialize signalling channel");
      } else if (opcode != 4) {
        throw new IOException("Unsupported protocol!");
      }
      byte[] address = new byte[4];
      in.readFully(address, 0, 4);
      String destinationAddress = STL.getAddressString(address);
      int destinationPort = in.readInt();
      // now we know the destination
      destination = new Endpoint(destinationAddress, destinationPort);
      // channel id
      long channelId = in.readLong();
      plainChannel.setId(channelId);
      serverWildCard = in.readInt();
   }
  }

  // again initialize this client transport
  private void reinit() throws IOException {
    if (STL.logLevel >= 20) {
      STL.log("ClientTransport.reinit()");
    }
    DataInputStream in = plainChannel.getInputStream();
    DataOutputStream out = plainChannel.getOutputStream();
    // send the header
    // it may happen same thread(s) tries to sent minimum of data at once
    // then it may be more probably data will not be broken
    synchronized (out) {
      out.writeInt(1196705568);
      if (STL.logLevel >= 20) {
        STL.sndLog(1);
      }
      out.writeInt(1);
      // write address
      out.write(plainChannel.getLocalAddress().getAddress());
      // write (virtual) port - for the signalling chanel it will be always 0
      out.writeInt(0);
      // write protocol
      out.writeShort(1);
      out.writeInt(serverWildCard);
      // store vmid
      storeVMID(out);
      out.flush();
    }
    // get the response
    // it may happen same thread(s) tries to get minimum of data at once
    // then it may be more probably data will not be broken
    synchronized (in) {
      // check magic
      int magic = in.readInt();
      if (magic != 1196705568) {
        // kick connection
        throw new IOException("Unsupported protocol");
      }
      // get opcode
      int opcode = in.readInt();
      if (STL.logLevel >= 20) {
        STL.rcvLog(opcode);
      }
      // process responce
      if (opcode == 3) {
        throw new IOException("Refuse to initialize signalling channel");
      } else if (opcode == 19) {
        // just to be sure
        shutdown();
        // and return
        ThreadPool.startThread(5, new Thread("RejectHadler Thread") {
          @Override
          public void run() {
            ClientTransportLayer.getRejectHandler().reject();
          }

        });
        throw new IOException("Wildcards are different. Can't initialize singalling channel.");
      } else if (opcode != 4) {
        throw new IOException("Unsupported protocol!");
      }
      byte[] address = new byte[4];
      in.readFully(address, 0, 4);
      String destinationAddress = STL.getAddressString(address);
      int destinationPort = in.readInt();
      // now we know the destination
      destination = new Endpoint(destinationAddress, destinationPort);
      // channel id
      long channelId = in.readLong();
      plainChannel.setId(channelId);
    }
  }

  // Creates a new socket using a random socket factory.
  private Socket createSocket() throws IOException {
    String remoteHost = ctl.getRemoteHost();
    int port = ctl.getBasePort();
    RMIClientSocketFactory csf = null;
    int len = factories.size();
    if (len > 0) {
      int index = random.nextInt() % len;
      if (index < 0) {
        index = -index;
      }
      SupportSockFactContainer.Item item = factories.get(index);
      if (item != null) {
        port = item.getPort();
        csf = item.getSockFactory();
      }
    }
    if (csf != null) {
      return csf.createSocket(remoteHost, port);
    } else {
      return new Socket(remoteHost, port);
    }
  }

  // Creates a new socket choosen RMIClientSocketFactory from factories.
  Socket createSocket(int port) throws IOException {
    if (!signallingChanelDone) {
      throw new IOException("Signalling channel not done yet.");
    }
    Socket remoteSock = createSocket();
    // connected
    DataOutputStream out = new DataOutputStream(remoteSock.getOutputStream());
    DataInputStream in = new DataInputStream(remoteSock.getInputStream());
    // write header
    out.writeInt(1196705568);
    if (STL.logLevel >= 20) {
      STL.sndLog(2);
    }
    out.writeInt(2);
    // write port
    out.writeInt(port);
    // write chanel id
    out.writeLong(plainChannel.getId());
    out.flush();
    int magic = in.readInt();
    // check magic
    if (magic != 1196705568) {
      // kick connection
      remoteSock.close();
      throw new IOException("Unsupported protocol");
    }
    int opcode = in.readInt();
    if (STL.logLevel >= 20) {
      STL.rcvLog(opcode);
    }
    // processing of responce
    if (opcode != 6) {
      remoteSock.close();
      throw new IOException("Refuse to open socket");
    }
    return new VirtualSocket(port, remoteSock);
  }

  // Creates a new wildcard socket.
  Socket createSocket(Integer wildCard) throws IOException {
    Socket remoteSock = createSocket();
    // connected
    DataOutputStream out = new DataOutputStream(remoteSock.getOutputStream());
    DataInputStream in = new DataInputStream(remoteSock.getInputStream());
    // write header
    out.writeInt(1196705568);
    if (STL.logLevel >= 20) {
      STL.sndLog(18);
    }
    out.writeInt(18);
    // write wildcard
    out.writeInt(wildCard.intValue());
    // write chanel id
    out.writeLong(plainChannel.getId());
    out.flush();
    int magic = in.readInt();
    // check magic
    if (magic != 1196705568) {
      // kick connection
      remoteSock.close();
      throw new IOException("Unsupported protocol");
    }
    int opcode = in.readInt();
    if (STL.logLevel >= 20) {
      STL.rcvLog(opcode);
    }
    // processing of responce
    if (opcode != 6) {
      remoteSock.close();
      throw new IOException("Refuse to open socket");
    }
    return new VirtualSocket(remoteSock.getPort(), remoteSock);
  }

  // finds VirtualServerSocket accosiated with port
  VirtualServerSocket findServerSocket(int port) {
    for (int i = 0; i < srvSockets.size(); i ++) {
      VirtualServerSocket sock = (VirtualServerSocket)srvSockets.get(i);
      if ((sock != null) && (sock.getLocalPort() == port)) {
        return sock;
      }
    }
    return null;
  }

  // call by VirtualServerSocket to registry itself
  void registryVirtualSocket(VirtualServerSocket sock) {
    if (STL.logLevel >= 10) {
      System.out.println("registry virtual socket on " + sock.getLocalPort());
    }
    try {
      // it may happen same thread(s) tries
      // to get or sent minimum of data at once
      // then it may be more probably data will not be broken
      DataOutputStream out = plainChannel.getOutputStream();
      synchronized (out) {
        if (STL.logLevel >= 20) {
          STL.sndLog(8);
        }
        out.writeInt(8);
        out.writeInt(sock.getLocalPort());
        out.flush();
      }
      srvSockets.add(sock);
    } catch (IOException ex) {
      Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  // count of send pings
  private int sndPng = 0;
  // count of received pings
  private int rcvPng = 0;
  // simple lock
  private final Object PNG_LOCK = new Object();

  // sends ping packet
  boolean ping() {
    // simple lock
    synchronized (PNG_LOCK) {
      // send the ping packet
      try {
        DataOutputStream out = plainChannel.getOutputStream();
        synchronized (out) {
          if (STL.logLevel >= 20) {
            STL.sndLog(15);
          }
          out.writeInt(15);
          out.flush();
        }
      } catch (IOException ex) {
        return false;
      }
      if (rcvPng > sndPng) {
        rcvPng = sndPng;
      }
      // increase count of all send ping packets
      sndPng ++;
      // wait until a ping pakcets arrive or timeut is over
      long start = System.currentTimeMillis();
      while (rcvPng == 0 && (System.currentTimeMillis() - start) < TIMEOUT) {
        try {
          PNG_LOCK.wait(TIMEOUT);
        } catch (InterruptedException ex) {
          // means nothing
        }
      }
      // decrease count of alls send ping packets.
      sndPng --;
      // if there is some received ping packet
      // ping is successeful
      if (rcvPng > 0) {
        // one ping packet arrived sub ...
        rcvPng --;
        return true;
      }
      return false;
    }
  }

  // set one more ping packet arrived, wake up waiting thread(s) if any
  private void rcvPing() {
    synchronized (PNG_LOCK) {
      rcvPng ++;
      PNG_LOCK.notifyAll();
    }
  }

  // main loop listening for signalling protocol
  // processes opcodes and executes nessary ationt
  private boolean listen() {
      try {
        DataInputStream in = plainChannel.getInputStream();
        while (true) {
          int opcode = in.readInt();
          if (STL.logLevel >= 20) {
            STL.rcvLog(opcode);
          }
          switch (opcode) {
            case 2:
              // connect to the server
              int port = in.readInt();
              byte[] localAddress = InetAddress.getLocalHost().getAddress();
              VirtualServerSocket vss = findServerSocket(port);
              if (vss == null) {
                continue;
              }
              Socket remoteSocket = createSocket();
              DataOutputStream remoteOut = new DataOutputStream(remoteSocket.getOutputStream());
              remoteOut.writeInt(1196705568);
              if (STL.logLevel >= 20) {
                STL.sndLog(7);
              }
              remoteOut.writeInt(7);
              remoteOut.write(localAddress);
              remoteOut.writeInt(port);
              remoteOut.flush();
              vss.addSocket(InetAddress.getLocalHost(), port, remoteSocket);
              break;
            case 12:
              port = in.readInt();
              if (STL.logLevel >= 21) {
                STL.log("callback port " + port);
              }
              if (!ports.offer(Integer.valueOf(port))) {
                // the queue is full, add the port from another thread
                final int mport = port;
                ThreadPool.startThread(5, new Runnable() {
                  @Override
                  public void run() {
                    ports.add(mport);
                  }
                });
              }
              break;
            case 14:
              SupportSockFactContainer cont = loadFactories(in);
              SupportSockFactContainer.Item[] items = cont.getFactories();
              synchronized (factories) {
                factories.clear();
                if (items != null && items.length > 0) {
                  factories.addAll(Arrays.asList(items));
                }
                factories.notifyAll();
              }
              break;
            case 15:
              // send response
              DataOutputStream out = plainChannel.getOutputStream();
              synchronized (out) {
                if (STL.logLevel >= 20) {
                  STL.sndLog(16);
                }
                out.writeInt(16);
                out.flush();
              }
              break;
            case 16:
              // set one more ping packet received
              rcvPing();
              break;
            case 18:
              int wildCard = in.readInt();
              ctl.addWildCard(Integer.valueOf(wildCard), this);
              break;
            default:
              // unknown opcodes are ignored
          }
        }
      } catch (IOException ex) {
        if (STL.logLevel >= 21) {
          Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
     }
  }

  // shut down of this client transport
  void shutdown() {
    plainChannel.shutdown();
    closed = true;
    signallingChanelDone = false;
    wakeUpListener();
 }

  // check whether signalling channel is still alive
  // and reinitializes if necessary
  private void check() {
    if (!plainChannel.check(this)) {
      // another chance reset
      // signalling chnnel has to be ok before creating a new listener
      signallingChanelDone = false;
      if (STL.logLevel >= 20) {
        STL.log("ClientTransport.check() false");
      }
      synchronized (plainChannel) {
        if (!plainChannel.reset()) {
          return;
        }
        try {
          reinit();
        } catch (IOException ex) {
          return;
        }
        wakeUpListener();
      }
      try {
        // reinitialize reverse callback port
        initCallbackPort();
        // register the callback server socket again
        registryVirtualSocket(vss);
      } catch (IOException ex) {
        Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
      }
      signallingChanelDone = true;
    }
 }

  // used in wait-notify-notifyAll mechanizm
  private final Object CHECKER_WAIT = new Object();
  private final Object LISTENER_WAIT = new Object();
  private boolean startChecker = false;
  private boolean reseted = true;

  // starts the check thread and waits
  // until the signalling channel is reseted or this transport is closed
  private void startChecher() {
    synchronized (CHECKER_WAIT) {
      // start checker thread
      startChecker = true;
      reseted = false;
      CHECKER_WAIT.notifyAll();
    }
    // wait untill reinitialized
    synchronized (LISTENER_WAIT) {
      while (!reseted && !closed) {
        try {
          LISTENER_WAIT.wait();
        } catch (InterruptedException ex) {
          // means nothing
        }
      }
    }
  }

  // wake up aclmost all stuff waiting for reseting
  // signalling channel
  private void wakeUpListener() {
    synchronized (LISTENER_WAIT) {
      reseted= true;
      LISTENER_WAIT.notifyAll();
    }
  }

  // checker thread waits
  //  - for starting notification
  //  - for the timeout specified by the argument
  private void checkerWait(long timeout) {
    // wait
    synchronized (CHECKER_WAIT) {
      if (!startChecker) {
        long t = (reseted ? timeout : 2 * 1000L);
        try {
          CHECKER_WAIT.wait(t);
        } catch (InterruptedException ex) {
          // means nothing
        }
      }
      startChecker = false;
    }
  }

  // listener for Signalling Channel
  private class ChannelListener implements Runnable {

    @Override
    public void run() {
      while (!closed) {
        if (!listen()) {
          // no ... listen has rinished for some reason
          if (STL.logLevel >= 20) {
            STL.log("ClientTransport.ChannelListener false");
          }
          startChecher();
        }
      }
    }
  }

  // check thread
  private class CheckConnection implements Runnable {

    @Override
    public void run() {
      while(!closed) {
        check();
        // wait before the next check
        checkerWait(TIMEOUT << 1);
     }
    }
  }
}
