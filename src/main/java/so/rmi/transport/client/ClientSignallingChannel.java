package so.rmi.transport.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.STL;

/**
 * Simple class that holds all the Signalling Channel information
 * like input and output stream for communication, remote and local
 * addresses and some information used for verifying and renewing
 * connection.<br />
 * This class is used from <code>ClientTransport</code> class.<br />
 */
public class ClientSignallingChannel {
  // signalling channel socket
  private Socket socket;
  // host and port of this signalling chanel
  private final String host;
  private final int port;
  // input stream for this signalling channel
  private DataInputStream in;
  // output stream for this signalling channel
  private DataOutputStream out;
  // Signalling Channel id
  private long id;

  /**
   * Creates a new <code>ClientSignallingChannel</code> to a candidate
   * specified by <code>host</code> and <code>port</code>.<br />
   * @param host a candidate host name
   * @param port a port on the candidate specified by <code>host</code>
   * @throws IOException if creating of a new socket throws <code>IOException</code>
   */
  public ClientSignallingChannel(String host, int port) throws IOException {
    this.host = host;
    this.port = port;
    this.socket = new Socket(host, port);
  }

  /**
   * Gets the input stream from this channel.<br />
   * @return the input stream of this channel
   * @throws IOException if
   * reading of data throws <code>IOException or the channel was interupted</code>
   */
  public synchronized DataInputStream getInputStream() throws IOException {
    if (in == null) {
      if (socket == null) {
        throw new InterruptedIOException();
      }
      in = new DataInputStream(socket.getInputStream());
    }
    return in;
  }

  /**
   * Gets the output stream of this channel.<br />
   * @return output stream of this channel
   * @throws IOException sending data throws <code>IOException</code>
   */
  public synchronized DataOutputStream getOutputStream() throws IOException {
    if (out == null) {
      if (socket == null) {
        throw new InterruptedIOException();
      }
      out = new DataOutputStream(socket.getOutputStream());
    }
    return out;
  }

  /**
   *  Gets the local address to which the socket of this channel is bound.
   *  @see java.net.Socket#getLocalAddress
   */
  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  // sets the Signalling Channel id to <code>id</code>
  void setId(long id) {
    this.id = id;
  }

  // gets the id of this channel
  long getId() {
    return id;
  }

  // announces the close of this Signalling Channel to the server
  void shutdown() {
    if (socket != null) {
      try {
        DataOutputStream _out = getOutputStream();
        // it may happen same thread(s) tries to sent minimum of data at once
        // then it may be more probably data will not be broken
        synchronized (_out) {
          if (STL.logLevel >= 20) {
            STL.sndLog(17);
          }
          _out.writeInt(17);
          _out.flush();
        }
      } catch (IOException ex) {
        Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
      }
    }
  }

  /* package private */
  boolean check(ClientTransport ct) {
    return (socket != null) && ct.ping();
  }

  /* package private */
  synchronized boolean reset() {
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException ex) {
      Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
    }
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException ex) {
      Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
    }
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ex) {
      Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
    }
    in = null;
    out = null;
    socket = null;
    try {
      socket = new Socket(host, port);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
}
