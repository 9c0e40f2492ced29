package so.rmi.transport.client;

/**
 * A class implementing this interface is used
 * to tell that data were sent.
 */
public interface BytesTransferHandler {
  // notify of sent data
  void sentBytes(int size);
  // notify of recieved data
  void recievedBytes(int size);
}
