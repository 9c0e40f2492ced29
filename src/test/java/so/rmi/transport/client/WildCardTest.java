package so.rmi.transport.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import so.rmi.transport.Handler;

public class WildCardTest extends AgainstStandIn {

  /**
   * Polling with a timeout gives null instead of hanging when no result arrives.
   */
  private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
  private final Handler handler = new Handler() {
    @Override
    public void run(Socket socket) throws IOException {
      results.add(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Override
    public void reject() {
      results.add("rejected");
    }
  };

  // the handler and the server's opcode 18 meet in either order
  @Test
  public void wildCardPairsInEitherOrder() throws Exception {
    layer.addWildCard(11, handler);
    // The command splits into at most three words, so the text is "handler first".
    standIn.server.command("wildcard 11 handler first");
    assertEquals("handler first", results.poll(20, TimeUnit.SECONDS));

    standIn.server.command("wildcard 12 server first");
    // The pause lets opcode 18 reach the layer before any handler for 12 exists.
    Thread.sleep(500);
    layer.addWildCard(12, handler);
    assertEquals("server first", results.poll(20, TimeUnit.SECONDS));
    standIn.awaitLine("connection on base port, opcode 18");
  }

  // a second handler under the same key waits for the server's wild card and is run
  @Test
  public void secondHandlerUnderTheSameKeyWaitsForTheServer() throws Exception {
    layer.addWildCard(14, handler);
    layer.addWildCard(14, handler);
    standIn.server.command("wildcard 14 second handler");
    assertEquals("second handler", results.poll(20, TimeUnit.SECONDS));
  }

  // a handler left unpaired for a minute is rejected
  @Test
  public void unpairedHandlerIsRejectedAfterAMinute() throws Exception {
    layer.addWildCard(13, handler);
    // Nothing arrives in the first 50 s, then "rejected" arrives within 20 s more, which brackets
    // the one-minute expiry.
    assertEquals(null, results.poll(50, TimeUnit.SECONDS));
    assertEquals("rejected", results.poll(20, TimeUnit.SECONDS));
  }
}
