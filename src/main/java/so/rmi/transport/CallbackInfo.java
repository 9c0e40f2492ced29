package so.rmi.transport;

/**
 * The callback port agreed with the server: a client program exports its
 * callback objects on <code>getPort()</code>.<br />
 */
public final class CallbackInfo {

  private static volatile int port;

  private CallbackInfo() {
  }

  public static int getPort() {
    return port;
  }

  public static void setPort(int port) {
    CallbackInfo.port = port;
  }
}
