package so.rmi.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class PipeSocketTest {

  // two connected sockets over pipes, bytes both ways
  @Test
  public void bytesGoBothWaysBetweenTheTwoEnds() throws Exception {
    PipeSocket local = PipeSocket.createSocket(InetAddress.getLoopbackAddress(), 4000);
    Socket remote = local.remoteSock;
    assertEquals(4000, local.getPort());
    assertEquals(local.getLocalPort(), remote.getPort());

    local.getOutputStream().write(42);
    local.getOutputStream().flush();
    assertEquals(42, remote.getInputStream().read());
    remote.getOutputStream().write(7);
    remote.getOutputStream().flush();
    assertEquals(7, local.getInputStream().read());

    remote.close();
    assertEquals(-1, local.getInputStream().read());
  }

  // refused for an address that is neither loopback nor site-local
  @Test
  public void refusedForAPublicAddress() throws Exception {
    // a documentation address (TEST-NET-3): nothing is sent, the pipes refuse to bind to it
    InetAddress publicAddress = InetAddress.getByAddress(new byte[] {(byte) 203, 0, 113, 5});
    try {
      PipeSocket.createSocket(publicAddress, 4000);
      fail("a pipe socket on a public address");
    } catch (IOException expected) {
      assertEquals("Refuse connection", expected.getMessage());
    }
  }
}
