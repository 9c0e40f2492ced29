package so.rmi.transport.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.rmi.transport.ThreadPool;
import stub.SignallingServer;

// Test helper: the stand-in server on a loopback port, with what it prints kept for the tests,
// and the services on its side that the client reaches through it.
class StandIn {

  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  final SignallingServer server;

  StandIn(int port) throws IOException {
    server = new SignallingServer(port, new PrintStream(printed, true));
  }

  int port() {
    return server.getPort();
  }

  // waits up to a minute for a printed line that the pattern finds
  Matcher awaitLine(String regex) throws InterruptedException {
    Pattern pattern = Pattern.compile(regex);
    for (long end = System.currentTimeMillis() + 60 * 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (String line : printed.toString().split("\n")) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
          return matcher;
        }
      }
    }
    fail("the stand-in printed no line like '" + regex + "':\n" + printed);
    return null;
  }

  long count(String regex) {
    return printed.toString().lines().filter(Pattern.compile(regex).asPredicate()).count();
  }

  // a service on the server's side that sends back what it reads
  static int echoPort() throws IOException {
    ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
    ThreadPool.startThread(5, () -> {
      try {
        while (true) {
          Socket socket = server.accept();
          ThreadPool.startThread(5, () -> {
            try {
              socket.getInputStream().transferTo(socket.getOutputStream());
              socket.close();
            } catch (IOException ex) {
              // the client went away
            }
          });
        }
      } catch (IOException ex) {
        // not closed while the tests run
      }
    });
    return server.getLocalPort();
  }

  // an RMI registry on a free loopback port on the server's side, with one name bound
  static int registryPort() throws Exception {
    AtomicInteger port = new AtomicInteger();
    Registry registry = LocateRegistry.createRegistry(0, null, p -> {
      ServerSocket socket = new ServerSocket(p, 50, LOOPBACK);
      port.set(socket.getLocalPort());
      return socket;
    });
    registry.rebind("example", registry);
    return port.get();
  }

  static void roundTrip(Socket socket, int size) throws IOException {
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++) {
      data[i] = (byte) i;
    }
    socket.getOutputStream().write(data);
    assertArrayEquals(data, socket.getInputStream().readNBytes(size));
  }
}
