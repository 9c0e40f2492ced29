package so.rmi.transport;

import java.io.Serializable;
import java.rmi.server.RMIClientSocketFactory;

/**
 * The server's data ports, each with the socket factory to reach it.<br />
 */
public class SupportSockFactContainer implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Item[] factories;

  public SupportSockFactContainer(Item[] factories) {
    this.factories = factories;
  }

  public Item[] getFactories() {
    return factories;
  }

  /**
   * A data port and its socket factory, null for a plain socket.<br />
   */
  public static class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int port;
    private final RMIClientSocketFactory sockFactory;

    public Item(int port, RMIClientSocketFactory sockFactory) {
      this.port = port;
      this.sockFactory = sockFactory;
    }

    public int getPort() {
      return port;
    }

    public RMIClientSocketFactory getSockFactory() {
      return sockFactory;
    }
  }
}
