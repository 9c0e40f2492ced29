package so.rmi.transport.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import so.rmi.transport.CallbackInfo;

public class ClientTransportLayerTest extends AgainstStandIn {

  // a channel opens with a callback port agreed; the same host and port again keep the transport
  @Test
  public void signallingChannelOpensOnceForTheSameHostAndPort() throws Exception {
    standIn.awaitLine("channel 1 init");
    standIn.awaitLine("channel 1: opcode 11");
    assertTrue(CallbackInfo.getPort() > 0);
    layer.establishSignallingChannel("127.0.0.1", standIn.port());
    assertEquals(1, standIn.count("opcode 0$"));
  }

  // the server's host goes through a tunnel (an RMI registry's list() works); another host gets a plain socket
  @Test
  public void tunnelReachesAServiceOnTheServersSide() throws Exception {
    int registryPort = StandIn.registryPort();
    String[] names = LocateRegistry.getRegistry("127.0.0.1", registryPort, layer).list();
    assertArrayEquals(new String[] {"example"}, names);
    standIn.awaitLine("connection on base port, opcode 2");

    Socket plain = layer.createSocket("localhost", StandIn.echoPort());
    assertFalse(plain instanceof VirtualSocket);
    StandIn.roundTrip(plain, 10);
  }

  // the server's reverse connection and a direct one both come out of accept(); close() ends accept()
  @Test
  public void callbacksComeOutOfTheVirtualServerSocket() throws Exception {
    int callbackPort = CallbackInfo.getPort();
    ServerSocket serverSocket = layer.createServerSocket(callbackPort);
    assertEquals(callbackPort, serverSocket.getLocalPort());
    int forwardPort = Integer.parseInt(standIn.awaitLine("forward port (\\d+) for client port " + callbackPort).group(1));

    Socket caller = new Socket(StandIn.LOOPBACK, forwardPort);
    caller.getOutputStream().write(1);
    Socket callback = serverSocket.accept();
    assertEquals(1, callback.getInputStream().read());
    callback.getOutputStream().write(2);
    assertEquals(2, caller.getInputStream().read());
    standIn.awaitLine("opcode 7");

    // a loopback host whose port is our own callback port is reached directly
    Socket direct = layer.createSocket("127.0.0.1", callbackPort);
    assertFalse(direct instanceof VirtualSocket);
    direct.getOutputStream().write(3);
    assertEquals(3, serverSocket.accept().getInputStream().read());

    FutureTask<Socket> waiting = new FutureTask<>(serverSocket::accept);
    new Thread(waiting).start();
    Thread.sleep(200);
    serverSocket.close();
    try {
      waiting.get();
      fail("accept() went on after close()");
    } catch (ExecutionException expected) {
      assertTrue(expected.getCause() instanceof IOException);
    }
  }

  // after the factories are fetched, tunnels go to the advertised data port
  @Test
  public void tunnelsGoThroughTheServersSocketFactory() throws Exception {
    layer.setSupportRMIFactory();
    StandIn.roundTrip(layer.createSocket("127.0.0.1", StandIn.echoPort()), 10);
    standIn.awaitLine("connection on data port, opcode 2");
    assertEquals(0, standIn.count("connection on base port, opcode 2"));
  }
}
