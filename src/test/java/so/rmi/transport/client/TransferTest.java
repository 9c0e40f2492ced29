package so.rmi.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class TransferTest extends AgainstStandIn {

  @After
  public void clearLimits() {
    // STL reads these properties at each call, so they must be cleared or later tests in the same
    // JVM would be throttled too.
    System.clearProperty("so.rmi.transport.limitedSpeed");
    System.clearProperty("so.rmi.transport.delay");
  }

  // the registering thread's handler gets a tunnelled round trip's bytes, and nothing after unregister()
  @Test
  public void bytesAreReportedToTheRegisteringThread() throws Exception {
    AtomicInteger sent = new AtomicInteger();
    AtomicInteger received = new AtomicInteger();
    DataTransferRegistry.getInstance().register(new BytesTransferHandler() {
      @Override
      public void sentBytes(int size) {
        sent.addAndGet(size);
      }

      @Override
      public void recievedBytes(int size) {
        received.addAndGet(size);
      }
    });
    Socket socket = layer.createSocket("127.0.0.1", StandIn.echoPort());
    StandIn.roundTrip(socket, 100);
    // roundTrip writes 100 bytes and reads the same 100 echoed back, so each counter gets exactly
    // 100.
    assertEquals(100, sent.get());
    assertEquals(100, received.get());

    DataTransferRegistry.getInstance().unregister();
    StandIn.roundTrip(socket, 100);
    // A second 100-byte round trip leaves both counts at 100, so nothing was reported after
    // unregister().
    assertEquals(100, sent.get());
    assertEquals(100, received.get());
  }

  // with a limit of 10 bytes per ms and a delay of 100 ms, 3000 bytes take at least 300 + 100 ms
  @Test
  public void tunnelIsThrottledToTheSpeedLimit() throws Exception {
    System.setProperty("so.rmi.transport.limitedSpeed", "10");
    System.setProperty("so.rmi.transport.delay", "100");
    Socket socket = layer.createSocket("127.0.0.1", StandIn.echoPort());
    // The properties are set before createSocket, which is when the limited output stream is put
    // in place.
    assertTrue(socket.getOutputStream() instanceof LimitedSpeedOutputStreem);
    long start = System.nanoTime();
    StandIn.roundTrip(socket, 3000);
    // 3000 bytes at 10 bytes per ms take 300 ms, plus the 100 ms delay, gives 400 ms, written here
    // in nanoseconds.
    assertTrue(System.nanoTime() - start >= 400 * 1000 * 1000L);
  }
}
