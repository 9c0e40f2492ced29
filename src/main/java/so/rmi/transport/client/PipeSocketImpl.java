/*
 * SocketImpl backed by one piped input and one piped output stream instead of an OS socket. bind
 * records the local port and address and sets the remote port to srvPort; connect only checks that
 * the target port equals srvPort and that the address is site-local or loopback, then records it.
 * listen, accept and urgent data throw UnsupportedOperationException. SO_TIMEOUT is the only
 * option that setOption stores; every other option is ignored on set and reported as a fixed value
 * on get.
 */
package so.rmi.transport.client;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.UnknownHostException;

class PipeSocketImpl extends SocketImpl {

    /**
     * The only port connect accepts, and the one port bind refuses.
     */
    private final int srvPort;

    private int timeout;

    private boolean close = false;

    private final PipedInputStream in;
    private final PipedOutputStream out;
    private boolean shutIn = false;
    private boolean shutOut = false;

    PipeSocketImpl(int srvPort, PipedInputStream in, PipedOutputStream out) {
        this.srvPort = srvPort;
        this.in = in;
        this.out = out;
    }

    @Override
    protected void create(boolean stream) throws IOException {
        // Only an empty descriptor is made; no system socket is opened.
        fd = new FileDescriptor();
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        // Both a failed lookup and a refused connect close the pipes before the exception is
        // rethrown.
        IOException pending = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            try {
                connectToAddress(address, port, 0);
                return;
            } catch (IOException e) {
                // everything failed
                pending = e;
            }
        } catch (UnknownHostException e) {
            pending = e;
        }
        close();
        throw pending;
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        try {
            connectToAddress(address, port, 0);
        } catch (IOException e) {
            close();
            throw e;

        }
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        // Only InetSocketAddress is supported; an unresolved one fails with UnknownHostException
        // before any check on the port.
        if ((address == null) || !(address instanceof InetSocketAddress)) {
            throw new IllegalArgumentException("unsupported address type");
        }
        InetSocketAddress addr = (InetSocketAddress) address;
        if (addr.isUnresolved()) {
            throw new UnknownHostException(addr.getHostName());
        }
        int port = addr.getPort();
        try {
            // the address set by bind() is used, not the one passed here
            connectToAddress(this.address, port, timeout);
        } catch (IOException e) {
            // everything failed
            close();
            throw e;
        }
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException {
        // Refuses binding to srvPort itself, to a null host, or to any host that is neither
        // site-local nor loopback.
        if (srvPort == port || (host == null) || (host.isSiteLocalAddress() == false && host.isLoopbackAddress() == false)) {
            throw new IOException("Refuse connection");
        }
        localport = port;
        this.address = host;
        // The remote port is known from the moment of binding, before connect is called.
        this.port = srvPort;
    }

    @Override
    protected void listen(int backlog) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void accept(SocketImpl s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        // A closed socket reports "Socket Closed" even when the input was also shut down.
        if (isClosed()) {
            throw new SocketException("Socket Closed");
        }
        if (shutIn) {
            throw new IOException("Input stream has been shutdown!");
        }
        return in;
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket Closed");
        }
        if (shutOut) {
            throw new IOException("Output stream has been shutdown!");
        }
        return out;
    }

    @Override
    protected int available() throws IOException {
        return in.available();
    }

    @Override
    protected void close() throws IOException {
        // Closing both pipes ends the link in both directions: the peer's writes into our input
        // fail, and the peer's reads from our output see the end of the stream.
        close = true;
        in.close();
        out.close();
    }

    @Override
    protected void shutdownInput() throws IOException {
        shutIn = true;
        // Only the input side is closed; our output pipe stays usable.
        in.close();
    }

    @Override
    protected void shutdownOutput() throws IOException {
        shutOut = true;
        out.close();
    }

    @Override
    protected void sendUrgentData(int data) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOption(int opt, Object val) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket Closed");
        }
        // Options other than SO_TIMEOUT are ignored without an error.
        if (opt == SocketOptions.SO_TIMEOUT) {
            if (val == null || (!(val instanceof Integer))) {
                throw new SocketException("Bad parameter for SO_TIMEOUT");
            }
            int tmp = ((Integer) val).intValue();
            if (tmp < 0) {
                throw new IllegalArgumentException("timeout < 0");
            }
            timeout = tmp;
        }
    }

    @Override
    public Object getOption(int opt) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket Closed");
        }
        if (opt == SocketOptions.SO_TIMEOUT) {
            return timeout;
        }

        // Fixed answers that describe no real socket settings; SO_BINDADDR returns the address
        // recorded by bind or connect.
        switch (opt) {
            case SocketOptions.TCP_NODELAY:
                return false;
            case SocketOptions.IP_TOS:
                return 1;
            case SocketOptions.SO_REUSEADDR:
                return false;
            case SocketOptions.SO_KEEPALIVE:
                return true;
            case SocketOptions.SO_BINDADDR:
                return address;
            case SocketOptions.SO_LINGER:
                return false;
            case SocketOptions.SO_SNDBUF:
            case SocketOptions.SO_RCVBUF:
                return 128;
            case SocketOptions.SO_OOBINLINE:
                return false;
            default:
                return null;
        }

    }

    private boolean isClosed() {
        return close;
    }

    private void connectToAddress(InetAddress address, int port, int timeout) throws IOException {
        // For example, the local end built by PipeSocket has srvPort equal to the remote port, so
        // connecting it to that port passes, and any other port is refused.
        if (srvPort != port || address == null || (address.isSiteLocalAddress() == false && address.isLoopbackAddress() == false)) {
            throw new IOException("Refuse connection");
        }
        this.address = address;
        this.port = port;
    }

}
