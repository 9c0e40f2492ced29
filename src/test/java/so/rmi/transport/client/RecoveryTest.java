package so.rmi.transport.client;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecoveryTest {

  // pings both ways; a dropped channel is reinitialised and tunnels work again, while a
  // second server, restarted, refuses its client (19), which calls the reject handler
  @Test
  public void droppedChannelReconnectsAndARestartedServerRejects() throws Exception {
    CountDownLatch rejected = new CountDownLatch(1);
    ClientTransportLayer.setRejectHandler(rejected::countDown);
    StandIn dropped = new StandIn(0);
    ClientTransportLayer layer = new ClientTransportLayer("127.0.0.1", dropped.port());
    StandIn restarted = new StandIn(0);
    new ClientTransportLayer("127.0.0.1", restarted.port());
    int echoPort = StandIn.echoPort();

    dropped.awaitLine("channel 1: opcode 15");
    dropped.server.command("ping");
    dropped.awaitLine("ping answers: 1");

    dropped.server.command("drop");
    int port = restarted.port();
    restarted.server.stop();
    restarted = retry(50, BindException.class, () -> new StandIn(port));

    dropped.awaitLine("channel 2 reinit");
    dropped.awaitLine("channel 2: opcode 8");
    StandIn.roundTrip(retry(20, IOException.class, () -> layer.createSocket("127.0.0.1", echoPort)), 10);
    assertTrue(rejected.await(60, TimeUnit.SECONDS));
    restarted.awaitLine("answered 19");
    dropped.server.stop();
    restarted.server.stop();
  }

  // calls the step every 100 ms until it succeeds, rethrowing a failure of another kind or the last one:
  // a stopped stand-in's port can be bound again once its accept thread has left accept(), and
  // a tunnel opens once the callback port is registered again
  private static <T> T retry(int attempts, Class<? extends IOException> failure, Callable<T> step) throws Exception {
    for (int attempt = 0; ; attempt++) {
      try {
        return step.call();
      } catch (IOException ex) {
        if (!failure.isInstance(ex) || attempt == attempts) {
          throw ex;
        }
        Thread.sleep(100);
      }
    }
  }
}
