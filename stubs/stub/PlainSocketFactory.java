// Stand-in for a socket factory of the transport's server: the server sends it to the client
// (opcode 14) with one of its data ports, and it opens a plain socket there.
package stub;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class PlainSocketFactory implements RMIClientSocketFactory, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return new Socket(host, port);
  }
}
