package so.rmi.transport.client;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

import so.rmi.transport.STL;

/**
 * So RMI Virtual socket ({@link Socket}), that contains inside it real socket and acts like one, but
 * reporting a different port.
 */
public class VirtualSocket extends Socket
{
	/**
	 * Numbers instances so log lines and rate-limited stream names can be told apart.
	 */
	private static final AtomicInteger COUNT_SOCKETS = new AtomicInteger(0);
	/**
	 * Reported by getPort() instead of the wrapped socket's remote port.
	 */
	private final int port;
	private final Socket remoteSocket;
	private final int name = VirtualSocket.COUNT_SOCKETS.incrementAndGet();

	/**
	 * Constructor. Setup the port reported by this socket.
	 * 
	 * @param port
	 *							port returned by {@link #getPort()}.
	 * @param remoteSocket
	 *							remote client.
	 */
	VirtualSocket(int port, Socket remoteSocket)
	{
		this.port = port;
		this.remoteSocket = remoteSocket;
		// Prints one line per socket only while speed limiting is on.
		if (STL.isSpeedLimited())
			System.out.println("<soket " + name + "> - port:" + port + " remoteSocket " + remoteSocket);
	}

	// Methods of java.net.Socket, we specify: getInetAddress, getLocalAddress, getPort, getLocalPort,
	// getInputStream, getOutputStream, setTcpNoDelay, getTcpNoDelay,
	// setSoLinger, getSoLinger, setSoTimeout, getSoTimeout, setSendBufferSize, getSendBufferSize,
	// setReceiveBufferSize, getReceiveBufferSize, setKeepAlive, getKeepAlive, close, shutdownInput,
	// shutdownOutput, setPerformancePreferences.
	@Override
	public InetAddress getInetAddress()
	// Get remote address.
	{
		// IP of socket.
		return remoteSocket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress()
	// Get local address.
	{
		// Local address.
		return remoteSocket.getLocalAddress();
	}

	@Override
	public int getPort()
	// Get remote port.
	{
		// Port of socket.
		return port;
	}

	@Override
	public int getLocalPort()
	// Get local port.
	{
		// Local port.
		return remoteSocket.getLocalPort();
	}

	private InputStream ins = null;
	/**
	 * The rate-limited stream is cached so all readers share one limit. Otherwise, each call
	 * returns a new counting wrapper over the same underlying stream.
	 */
	@Override
	public synchronized InputStream getInputStream() throws IOException
	// Get input stream.
	{
		if (STL.isSpeedLimited())
		{
			if (ins == null)
			{
				InputStream in = remoteSocket.getInputStream();
				ins = new LimitedSpeedInputStreem(in, "socket " + name);
			}
			return ins;
		}
		else
		{
			return new MonitoredInputStream(remoteSocket.getInputStream());			
		}
	}
	
	private static class MonitoredInputStream extends FilterInputStream
	{
		public MonitoredInputStream(InputStream stream)
		{
			super(stream);
		}
		
		/**
		 * FilterInputStream.read(byte[]) delegates here, so bulk reads are counted once. At end of
		 * stream, -1 is passed to recievedBytes unchanged.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int retValue = in.read(b, off, len);
			DataTransferRegistry.getInstance().recievedBytes(retValue);
			return retValue;
		}
		
		@Override
		public int read() throws IOException
		{
			int res = in.read();
			// A single-byte read counts as 1, or as -1 at end of stream, matching what the bulk
			// read reports.
			int count = res != -1 ? 1 : -1;
			
			DataTransferRegistry.getInstance().recievedBytes(count);
			return res;
		}
	}
	
	private static class MonitoredOutputStream extends FilterOutputStream
	{

		public MonitoredOutputStream(OutputStream stream)
		{
			super(stream);
		}

		/**
		 * Writes the whole range in one call to the wrapped stream, instead of the byte-by-byte
		 * default. Bytes are counted only after the write returns, so a failed write is not
		 * counted.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
			DataTransferRegistry.getInstance().sentBytes(len);
		}
		
		@Override
		public void write(int b) throws IOException
		{
			// Counted after the write, the same as the bulk case.
			out.write(b);
			DataTransferRegistry.getInstance().sentBytes(1);
		}
	} 

	private OutputStream outs;
	/**
	 * Mirrors getInputStream(): a cached rate-limited stream, or a new counting wrapper on each
	 * call.
	 */
	@Override
	public synchronized OutputStream getOutputStream() throws IOException
	// Get output stream.
	{
		if (STL.isSpeedLimited())
		{
			if (outs == null)
			{
				OutputStream out = remoteSocket.getOutputStream();
				outs = new LimitedSpeedOutputStreem(out, "socket " + name);
			}
			return outs;
		}
		else
		{
			return new MonitoredOutputStream(remoteSocket.getOutputStream());
		}
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException
	// TCP no delay setting.
	{
		// Redirect.
		remoteSocket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException
	// TCP no delay getting.
	{
		// Redirect.
		return remoteSocket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int timeout) throws SocketException
	// Linger time-out setting.
	{
		// Redirect.
		remoteSocket.setSoLinger(on, timeout);
	}

	@Override
	public int getSoLinger() throws SocketException
	// Linger time-out getting.
	{
		// Redirect!
		return remoteSocket.getSoLinger();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	// Socket time-out setting.
	{
		// Redirect!
		remoteSocket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException
	// Socket time-out getting.
	{
		// Redirect!
		return remoteSocket.getSoTimeout();
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException
	// Send buffer size.
	{
		// Redirect!
		remoteSocket.setSendBufferSize(size);
	}

	@Override
	public int getSendBufferSize() throws SocketException
	// Send buffer size.
	{
		// Redirect!
		return remoteSocket.getSendBufferSize();
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException
	// Receive buffer size.
	{
		// Redirect!
		remoteSocket.setReceiveBufferSize(size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException
	// Receive buffer size.
	{
		// Redirect!
		return remoteSocket.getReceiveBufferSize();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException
	// Keep alive.
	{
		// Redirect!
		remoteSocket.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException
	// Keep alive.
	{
		// Redirect!
		return remoteSocket.getKeepAlive();
	}

	/**
	 * Closing closes the wrapped socket directly; the counting wrappers are not closed separately.
	 */
	@Override
	public void close() throws IOException
	// Close.
	{
		// Redirect!
		remoteSocket.close();
	}

	@Override
	public void shutdownInput() throws IOException
	// Shutdown input.
	{
		// Redirect!
		remoteSocket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException
	// Shutdown output.
	{
		// Redirect!
		remoteSocket.shutdownOutput();
	}

	@Override
	public void setPerformancePreferences(int conTime, int latency, int bandwidth)
	// Set performance preferences.
	{
		// Redirect!
		remoteSocket.setPerformancePreferences(conTime, latency, bandwidth);
	}

}
