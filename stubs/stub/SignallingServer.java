// Stand-in for the transport's server, which is not in this repository: it speaks the client's
// wire protocol on loopback (signalling channels, callback ports, reverse connections, tunnels,
// socket factories, pings, wild cards) so that the client can be run against it. Commands typed on its
// standard input: "wildcard N TEXT", "ping", "drop"; it stops when its standard input ends.
package stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.PartInputStream;
import so.rmi.transport.PartOutputStream;
import so.rmi.transport.SupportSockFactContainer;
import so.rmi.transport.ThreadPool;

public class SignallingServer {

  private static final int MAGIC = 1196705568;
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  private final PrintStream log;
  private final ServerSocket baseSocket;
  private final ServerSocket dataSocket;
  // a new one each start: a client reconnecting with another one is refused (19)
  private final int serverWildCard = new Random().nextInt();
  private final AtomicLong ids = new AtomicLong();
  private final AtomicInteger pingAnswers = new AtomicInteger();
  // open signalling channels by id
  private final Map<Long, Channel> channels = new ConcurrentHashMap<>();
  // connections to a forward port waiting for the client's reverse connection, by client port
  private final Map<Integer, Queue<Socket>> waiting = new ConcurrentHashMap<>();
  // text for the wild-card connections, by wild card
  private final Map<Integer, String> wildCardTexts = new ConcurrentHashMap<>();
  private final List<Closeable> forwardSockets = new CopyOnWriteArrayList<>();

  public SignallingServer(int basePort, PrintStream log) throws IOException {
    this.log = log;
    baseSocket = new ServerSocket(basePort, 50, LOOPBACK);
    dataSocket = new ServerSocket(0, 50, LOOPBACK);
    acceptAll(baseSocket, "base port");
    acceptAll(dataSocket, "data port");
  }

  public int getPort() {
    return baseSocket.getLocalPort();
  }

  public static void main(String[] args) throws IOException {
    SignallingServer server = new SignallingServer(Integer.parseInt(args[0]), System.out);
    System.out.println("base port " + server.getPort() + ", data port " + server.dataSocket.getLocalPort());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      server.command(line);
    }
    server.stop();
  }

  // runs a command typed on the console
  public void command(String line) {
    String[] words = line.trim().split(" ", 3);
    switch (words[0]) {
      case "wildcard":
        int wildCard = Integer.parseInt(words[1]);
        wildCardTexts.put(wildCard, words.length > 2 ? words[2] : "");
        channels.values().forEach(channel -> channel.send(18, wildCard));
        break;
      case "ping":
        channels.values().forEach(channel -> channel.send(15));
        break;
      case "drop":
        channels.values().forEach(channel -> close(channel.socket));
        break;
      default:
        log.println("commands: wildcard N TEXT, ping, drop");
    }
  }

  public void stop() {
    close(baseSocket);
    close(dataSocket);
    forwardSockets.forEach(SignallingServer::close);
    channels.values().forEach(channel -> close(channel.socket));
  }

  private void acceptAll(ServerSocket server, String name) {
    ThreadPool.startThread(5, () -> {
      try {
        while (true) {
          Socket socket = server.accept();
          ThreadPool.startThread(5, () -> handle(socket, name));
        }
      } catch (IOException ex) {
        // closed by stop()
        Logger.getLogger(SignallingServer.class.getName()).log(Level.FINEST, null, ex);
      }
    });
  }

  // a new connection on the base or data port: its first opcode tells what it is
  private void handle(Socket socket, String name) {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      if (in.readInt() != MAGIC) {
        throw new IOException("no magic");
      }
      int opcode = in.readInt();
      log.println("connection on " + name + ", opcode " + opcode);
      switch (opcode) {
        case 0:
        case 1:
          openChannel(socket, in, out, opcode == 1);
          break;
        case 2:
          int port = in.readInt();
          long id = in.readLong();
          if (!channels.containsKey(id)) {
            refuse(socket, out, 3, "tunnel to " + port + " refused: unknown channel " + id);
            return;
          }
          Socket target;
          try {
            target = new Socket(LOOPBACK, port);
          } catch (IOException ex) {
            refuse(socket, out, 3, "tunnel to " + port + " refused: " + ex);
            return;
          }
          reply(out, MAGIC, 6);
          relay(socket, target);
          break;
        case 7:
          in.readFully(new byte[4]);
          port = in.readInt();
          Socket caller = waiting.getOrDefault(port, new ConcurrentLinkedQueue<>()).poll();
          if (caller == null) {
            refuse(socket, out, 3, "no connection waits for client port " + port);
            return;
          }
          relay(caller, socket);
          break;
        case 18:
          int wildCard = in.readInt();
          in.readLong();
          String text = wildCardTexts.get(wildCard);
          if (text == null) {
            refuse(socket, out, 3, "unknown wild card " + wildCard);
            return;
          }
          reply(out, MAGIC, 6);
          out.write(text.getBytes(StandardCharsets.UTF_8));
          socket.close();
          break;
        default:
          refuse(socket, out, 3, "unknown opcode " + opcode);
      }
    } catch (IOException ex) {
      log.println("connection on " + name + " ended: " + ex);
      close(socket);
    }
  }

  // init (opcode 0) or reinit (opcode 1) of a signalling channel, then its opcodes
  private void openChannel(Socket socket, DataInputStream in, DataOutputStream out, boolean reinit) throws IOException {
    in.readFully(new byte[4]);
    in.readInt();
    in.readShort();
    int wildCard = reinit ? in.readInt() : serverWildCard;
    Object vmid;
    try (ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in))) {
      vmid = ois.readObject();
    } catch (ClassNotFoundException ex) {
      throw new IOException(ex);
    }
    if (wildCard != serverWildCard) {
      refuse(socket, out, 19, "reinit of " + vmid + " with another server's wild card");
      return;
    }
    Channel channel = new Channel(ids.incrementAndGet(), socket, out);
    synchronized (out) {
      out.writeInt(MAGIC);
      out.writeInt(4);
      out.write(socket.getLocalAddress().getAddress());
      out.writeInt(socket.getLocalPort());
      out.writeLong(channel.id);
      if (!reinit) {
        out.writeInt(serverWildCard);
      }
      out.flush();
    }
    channels.put(channel.id, channel);
    log.println("channel " + channel.id + (reinit ? " reinit" : " init") + " for " + vmid);
    try {
      channel.listen(in);
    } finally {
      channels.remove(channel.id);
      close(socket);
      log.println("channel " + channel.id + " closed");
    }
  }

  private void refuse(Socket socket, DataOutputStream out, int opcode, String why) throws IOException {
    log.println(why + ", answered " + opcode);
    reply(out, MAGIC, opcode);
    socket.close();
  }

  private static void reply(DataOutputStream out, int... values) throws IOException {
    synchronized (out) {
      for (int value : values) {
        out.writeInt(value);
      }
      out.flush();
    }
  }

  // joins two connections, bytes both ways, until both ends are done
  private static void relay(Socket a, Socket b) {
    AtomicInteger open = new AtomicInteger(2);
    pump(a, b, open);
    pump(b, a, open);
  }

  private static void pump(Socket from, Socket to, AtomicInteger open) {
    ThreadPool.startThread(5, () -> {
      try {
        from.getInputStream().transferTo(to.getOutputStream());
        to.shutdownOutput();
      } catch (IOException ex) {
        close(from);
        close(to);
      }
      if (open.decrementAndGet() == 0) {
        close(from);
        close(to);
      }
    });
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ex) {
      // already closed
      Logger.getLogger(SignallingServer.class.getName()).log(Level.FINEST, null, ex);
    }
  }

  // one client's signalling channel
  private class Channel {

    final long id;
    final Socket socket;
    final DataOutputStream out;

    Channel(long id, Socket socket, DataOutputStream out) {
      this.id = id;
      this.socket = socket;
      this.out = out;
    }

    void send(int... values) {
      try {
        reply(out, values);
      } catch (IOException ex) {
        log.println("channel " + id + ": " + ex);
      }
    }

    void listen(DataInputStream in) throws IOException {
      while (true) {
        int opcode = in.readInt();
        log.println("channel " + id + ": opcode " + opcode);
        switch (opcode) {
          case 8:
            forward(in.readInt());
            break;
          case 9:
            send(12, freePort());
            break;
          case 10:
            in.readInt();
            send(12, freePort());
            break;
          case 11:
            send(12, in.readInt());
            break;
          case 13:
            SupportSockFactContainer.Item item = new SupportSockFactContainer.Item(dataSocket.getLocalPort(), new PlainSocketFactory());
            synchronized (out) {
              out.writeInt(14);
              ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out));
              oos.writeObject(new SupportSockFactContainer(new SupportSockFactContainer.Item[] {item}));
              oos.close();
            }
            break;
          case 15:
            send(16);
            break;
          case 16:
            log.println("ping answers: " + pingAnswers.incrementAndGet());
            break;
          case 17:
            return;
          default:
            log.println("channel " + id + ": unknown opcode " + opcode);
        }
      }
    }

    // the client listens on port: whoever connects to the forward port reaches it
    void forward(int port) throws IOException {
      ServerSocket forward = new ServerSocket(0, 50, LOOPBACK);
      forwardSockets.add(forward);
      log.println("forward port " + forward.getLocalPort() + " for client port " + port + " on channel " + id);
      ThreadPool.startThread(5, () -> {
        try {
          while (true) {
            Socket caller = forward.accept();
            log.println("connection on forward port " + forward.getLocalPort() + " for client port " + port);
            waiting.computeIfAbsent(port, key -> new ConcurrentLinkedQueue<>()).add(caller);
            send(2, port);
          }
        } catch (IOException ex) {
          // closed by stop()
          Logger.getLogger(SignallingServer.class.getName()).log(Level.FINEST, null, ex);
        }
      });
    }
  }
}
