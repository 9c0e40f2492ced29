package so.rmi.transport.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import so.rmi.transport.STL;

/**
 * Direct transfer server socket. Besides the connections accepted directly, it hands out virtual sockets
 * added via {@link #addSocket}. We change accept & close methods of ServerSocket, we start thread, that
 * accepts direct connections from the client to the server while someone is waiting in accept.
 */
public class VirtualServerSocket extends ServerSocket
{
	/**
	 * Shared counter that numbers wrapped sockets, so each one's rate-limited streams carry a
	 * distinct name.
	 */
	private static final AtomicInteger COUNT_SOCKETS = new AtomicInteger(0);
	// Variables
	// Listener - thread listening for direct connections from the client to the server.
	private final Listener			listener		= new Listener();
	// Accept Sockets - sockets waiting to be returned by accept.
	private final Queue<Socket>		acceptSockets	= new LinkedList<Socket>();
	// Mutual Exclusion locker of Virtual Server Socket server operations.
	private final Lock				mutex			= new ReentrantLock();
	// we use two Condition, since we have two different case,
	// when we use cLock we expect:
	// 1.connection arrives
	// 2.closing of virtual server socket
	// when we use cAccepter we wait for a thread to call accept
	private final Condition			cLock			= mutex.newCondition(); 
	/**
	 * The listener waits on cAccepter while no thread is in accept(). Keeping it apart from cLock
	 * means that adding a socket wakes only accept() callers, and a new accept() caller wakes only
	 * the listener.
	 */
	private final Condition			cAccepter		= mutex.newCondition();
	// Is Virtual Server Socket closed.
	private boolean						closed			= false;
	// number of threads waiting in accept method
	private int accepter = 0;

	/**
	 * Constructor. Setup listener.
	 * 
	 * @param port
	 *							listening port.
	 * @throws IOException
	 *							if fails on setup of server socket.
	 */
	public VirtualServerSocket(int port) throws IOException
	{
		// Super
		super(port);
		// Setup listener!
		listener.start();
	}

	/**
	 * Add Virtual Socket of remote socket, which wasn't setup by the client to the server.
	 * 
	 * @param localAddress
	 *							local address connected to remote client.
	 * @param localPort
	 *							local port connected to remote client.
	 * @param remoteSocket
	 *							remote client.
	 */
	void addSocket(InetAddress localAddress, int localPort, Socket remoteSocket)
	{
		// The wrapper reports the given local address and port, while remote address and port come
		// from remoteSocket.
		Socket socket = new VirtualSocket(localAddress, localPort, remoteSocket);
		if (STL.logLevel >= 20)
			STL.log("add virtual socket " + remoteSocket);
		// Mutual Exclusion of Virtual Server Socket operations -- begin.
		mutex.lock();
		// The add and the signal happen under the same lock as the wait loop in accept(), so a
		// waiting caller cannot miss the new socket.
		try
		// Something safe.
		{
			// Add socket!
			acceptSockets.add(socket);
			// Signal virtual socket.
			cLock.signalAll();
		}
		// Mutual Exclusion of Virtual Server Socket operations -- end.
		finally
		{
			mutex.unlock();
		}
	}

	// Methods of java.net.ServerSocket, we specify: close & accept.
	@Override
	public void close() throws IOException
	// Close Virtual Server Socket.
	{
		// Close!
		super.close();
		// Mutual Exclusion of Virtual Server Socket operations -- begin.
		mutex.lock();
		// super.close() runs before this block, so a listener blocked in super.accept() gets an
		// IOException. The cAccepter signal below then lets it see closed and stop.
		try
		// Something safe.
		{
			// Close!
			if (!closed)
			{
				closed = true;
				// accept() returns none of the queued sockets now, so they are closed.
				for (Socket queued : acceptSockets)
					try
					{
						queued.close();
					} catch (IOException e) {}
				acceptSockets.clear();
				// Wakes every thread blocked in accept(); each one sees closed and throws.
				cLock.signalAll();
			}
			// Signal close to the listener.
			cAccepter.signalAll();
		}
		// Mutual Exclusion of Virtual Server Socket operations -- end.
		finally
		{
			mutex.unlock();
		}
	}

	/**
	 * Returns queued virtual or direct sockets in arrival order, blocking while the queue is
	 * empty. Once closed, it always throws, even if sockets are still queued.
	 */
	@Override
	public Socket accept() throws IOException
	// Accept new incoming client socket, by default, if not available, wait, until one arrives.
	{
		// Exception.
		IOException exception = null;
		// Socket.
		Socket socket = null;
		// Mutual Exclusion of Virtual Server Socket operations -- begin.
		mutex.lock();
		try
		// Something safe.
		{
			// Only a caller that will actually block registers as an accepter. registered records
			// that, so the decrement below matches the increment exactly.
			boolean registered = !closed && acceptSockets.isEmpty();
			if (registered)
			{
				accepter++;
				// Wakes the listener, which accepts direct connections only while some thread is
				// waiting here.
				cAccepter.signalAll();
			}
			// Wait for connections, but only if local socket is NOT closed.
			while (!closed && acceptSockets.isEmpty())
				try
				{
					// Interrupts are swallowed; the loop re-checks its condition and keeps
					// waiting.
					cLock.await();
				} catch (InterruptedException e) {}
			if (registered) accepter--;
			// closed is checked before the queue, so closing wins over a socket that is already
			// queued.
			if (closed)
				// Closed.
				exception = new IOException("Server Socket has been closed!");
			else
				// Setup socket.
				socket = acceptSockets.poll();
		}
		// Mutual Exclusion of Virtual Server Socket operations -- end.
		finally
		{
			mutex.unlock();
		}
		// Exception.
		if (exception != null) throw exception;
		// Socket.
		return socket;
	}

	// Auxiliary methods.
	// waitAccepter: waits until a thread is in accept or the socket is closed; true if not closed.
	private boolean waitAccepter()
	{
		// Mutual Exclusion of Virtual Server Socket operations -- begin.
		mutex.lock();
		try
		// Something safe.
		{
			// Blocks until some thread waits in accept() or the socket is closed. This keeps the
			// listener from taking direct connections when nobody asked for one.
			while (!closed && accepter==0)
				try
				{
					cAccepter.await();
				} catch (InterruptedException e) {}
		}
		// Mutual Exclusion of Virtual Server Socket operations -- end.
		finally
		{
			mutex.unlock();
		}
		// Return!
		return !closed;
	}

	// Inner class.
	// Listener.
	private class Listener extends Thread
	// Listener listening for new connections from the client.
	{
		/**
		 * Code of Thread listening to new incoming connections from remote client, runs
		 * until the virtual server socket is closed.
		 */
		@Override
		public void run()
		{
			// Each pass accepts at most one direct connection, then waits again for an accepter.
			while (waitAccepter())
			{
				// Try to accept!
				try
				{
					// New socket!
					Socket s = VirtualServerSocket.super.accept();
					// An IOException from super.accept(), including the one caused by close(), is
					// swallowed. The loop then exits once waitAccepter() sees closed.
					if (STL.logLevel >= 20)
						STL.log("open direct connection: " + s);
	
					// Mutual Exclusion of Virtual Server Socket operations -- begin.
					mutex.lock();
					try
					// Something safe.
					{
						// Add socket and signal!
						acceptSockets.add(s);
						cLock.signalAll();
					}
					// Mutual Exclusion of Virtual Server Socket operations -- end.
					finally
					{
						mutex.unlock();
					}
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Wraps an already connected socket but reports a chosen local address and port. The Socket
	 * base is never connected, so every option and stream call is forwarded to remoteSocket.
	 */
	private static class VirtualSocket extends Socket
	// Virtual Socket.
	{

		// Variables!
		// Local address.		
		private final InetAddress	localAddress;
		// Local port.
		private final int port;
		// Remote socket.
		private final Socket remoteSocket;
		private final int name = VirtualServerSocket.COUNT_SOCKETS.incrementAndGet();
		
		/**
		 * Constructor. Setup local address and local port.
		 * 
		 * @param localAddress
		 *							local address connected to remote client.
		 * @param localPort
		 *							local port connected to remote client.
		 * @param remoteSocket
		 *							remote client.
		 */
		VirtualSocket(InetAddress localAddress, int localPort, Socket remoteSocket)
		{
			this.localAddress = localAddress;
			this.port = localPort;
			this.remoteSocket = remoteSocket;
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
			return localAddress;
		}

		@Override
		public int getPort()
		// Get remote port.
		{
			// Port of socket.
			return remoteSocket.getPort();
		}

		@Override
		public int getLocalPort()
		// Get local port.
		{
			// Local port.
			return port;
		}

		/**
		 * Created on first use and then reused, so all callers share one rate-limited stream per
		 * socket.
		 */
		private InputStream ins = null;
		@Override
		public synchronized InputStream getInputStream() throws IOException
		// Get input stream.
		{
			// Without speed limiting, the wrapped socket's own stream is returned unchanged.
			if (STL.isSpeedLimited())
			{
				if (ins == null)
				{
					InputStream in = remoteSocket.getInputStream();
					ins = new LimitedSpeedInputStreem(in, "callback socket " + name);
				}
				return ins;
			}
			else
				return remoteSocket.getInputStream();
		}

		/**
		 * Like ins, created once and reused while speed limiting is on.
		 */
		private OutputStream outs;
		@Override
		public synchronized OutputStream getOutputStream() throws IOException
		// Get output stream.
		{
			if (STL.isSpeedLimited())
			{
				if (outs == null)
				{
					OutputStream out = remoteSocket.getOutputStream();
					outs = new LimitedSpeedOutputStreem(out, "callback socket " + name);
				}
				return outs;
			}
			else
				return remoteSocket.getOutputStream();
		}

		/**
		 * Options are forwarded because the unconnected base socket would reject or ignore them.
		 */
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
		 * Closes only the wrapped socket; this object holds no other resources.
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
}
