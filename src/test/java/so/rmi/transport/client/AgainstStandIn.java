package so.rmi.transport.client;

import org.junit.After;
import org.junit.Before;

// Test helper: each test gets a stand-in server on a free loopback port and a layer connected to it.
abstract class AgainstStandIn {

  StandIn standIn;
  ClientTransportLayer layer;

  @Before
  public void start() throws Exception {
    standIn = new StandIn(0);
    layer = new ClientTransportLayer("127.0.0.1", standIn.port());
  }

  @After
  public void stop() {
    standIn.server.stop();
  }
}
