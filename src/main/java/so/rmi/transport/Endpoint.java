package so.rmi.transport;

/**
 * Host and port of the other end of a transport.<br />
 */
public class Endpoint {

  private final String host;
  private final int port;

  public Endpoint(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }
}
