package so.rmi.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * Handles a wild-card connection opened for the client.<br />
 */
public interface Handler {
  // the wild-card connection is open
  void run(Socket socket) throws IOException;
  // the wild card expired or its connection could not be opened
  void reject();
}
