/*
 * Builds a connected pair of in-memory sockets with no network: two pipes cross over, so each
 * end's output feeds the other end's input. The local end is returned, and its remoteSock field
 * points to the peer.
 */
package so.rmi.transport.client;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

class PipeSocket extends Socket {

    /**
     * Last local port handed out; shared by all pairs and changed only under the class lock.
     */
    private static int last = 10000;
    PipeSocket remoteSock;

    private PipeSocket(PipeSocketImpl impl) throws SocketException {
        super(impl);
    }

    /**
     * Picks the next port between 10000 and 32000, skipping the remote port. For example, with
     * last 31999 and port 32000: last becomes 32000, equals port, moves to 32001, and wraps to
     * 10000.
     */
    private static int genLport(int port) {
        synchronized (PipeSocket.class) {
            last++;
            if (last > 32000) {
                last = 10000;
            }
            while (last == port) {
                last++;
            }
            if (last > 32000) {
                last = 10000;
            }
            return last;
        }
    }

    static PipeSocket createSocket(InetAddress host, int rport) throws IOException {
        PipedInputStream rin = new PipedInputStream();
        PipedOutputStream lout = new PipedOutputStream(rin);

        PipedOutputStream rout = new PipedOutputStream();
        PipedInputStream lin = new PipedInputStream(rout);

        int lport = genLport(rport);

        PipeSocketImpl rImpl = new PipeSocketImpl(lport, rin, rout);
        PipeSocketImpl lImpl = new PipeSocketImpl(rport, lin, lout);

        PipeSocket rsock = new PipeSocket(rImpl);
        PipeSocket lsock = new PipeSocket(lImpl);

        // Each bind and connect passes PipeSocketImpl's checks because each impl's srvPort is the
        // peer's port and genLport never returns rport; a host that is neither site-local nor
        // loopback makes them throw "Refuse connection".
        rsock.bind(new InetSocketAddress(host, rport));
        lsock.bind(new InetSocketAddress(host, lport));

        rsock.connect(new InetSocketAddress(host, lport));
        lsock.connect(new InetSocketAddress(host, rport));

        lsock.remoteSock = rsock;
        return lsock;
    }

}
