package gdi.util.network;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

abstract class BaseServer {

	public final int serverPort;

	private ServerSocket serverSocket;
	private volatile boolean isStopped;
	private volatile boolean isReady;
	private Thread runningThread;
	private final Thread startupThread;

	protected boolean logConnections;

	protected BaseServer() {
		this(9090, true);
	}

	/**
	 * Create an uninitialized Server on a specified port
	 * 
	 * @param port
	 */
	protected BaseServer(int port, boolean stopWithMainThread) {
		// Only the thread that calls the constructor is remembered. When it dies, isStopped()
		// reports true and the accept loop winds down.
		startupThread = stopWithMainThread ? Thread.currentThread() : null;
		serverPort = port;
		isStopped = true;
		isReady = false;
		logConnections = true;
	}

	/**
	 * Start the server loop <br/>
	 * {@link #isReady()} will return {@code true} after the server is ready
	 */
	protected final void startServerLoop() {
		// runningThread is never reset, so a second call does nothing, even after stop(). Each
		// instance runs its loop at most once.
		if (runningThread == null) {
			setReady(false);

			runningThread = new Thread(() -> loop_OnServerThread());

			// Cleared before start() so the new thread's first isStopped() check does not end the
			// loop at once.
			isStopped = false;

			runningThread.start();
			System.out.println("Started Server on Port " + serverPort);
		}
	}

	private void loop_OnServerThread() {
		synchronized (this) {
			this.runningThread = Thread.currentThread();
		}
		openServerSocket_OnServerThread();

		while (!isStopped()) {
			try {
				// Blocks for at most the socket timeout. An expired timeout surfaces as an
				// InterruptedIOException and only triggers another isStopped() check.
				Socket clientSocket = this.serverSocket.accept();
				// Clients are handled one at a time on this thread, so no further accept happens
				// until this returns.
				processClientRequest(clientSocket);
			} catch (InterruptedIOException e) {
				// Ignore eventual timeout
			} catch (IOException e) {
				// handle exception on stop() => while loop will stop the execution anyway
				if (!isStopped()) {
					// Any other accept failure while running ends the server thread with this
					// exception.
					throw new RuntimeException("Error accepting client connection", e);
				} else {
					System.out.println("Stopped Server on Port " + serverPort);
				}
			}
		}

		closeServerSocket_OnServerThread();

		onStop();
		System.out.println("Stopped Server on Port " + serverPort);
	}

	private void processClientRequest(Socket csocket) {
		if (logConnections) {
			System.out.println("Opened Client Connection to " + csocket.getInetAddress());
		}
		// Starts true so the socket is still closed below if creating the streams throws.
		boolean autoClose = true;
		// Read Input
		try {
			BufferedReader inStream = new BufferedReader(new InputStreamReader(csocket.getInputStream()));
			PrintStream outStream = new PrintStream(new BufferedOutputStream(csocket.getOutputStream(), 1024),
					false);
			try {
				autoClose = handleConnection(csocket, inStream, outStream);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			if (autoClose) {
				outStream.flush();
				outStream.close();
				inStream.close();
				csocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (csocket != null && autoClose) {
			try {
				csocket.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		if (logConnections) {
			System.out.println("Closed Client Connection to " + csocket.getInetAddress());
		}
	}

	/**
	 * Read the client's request and write to the client's response.<br/>
	 * This method has to return soon.<br/>
	 * If a long computation is required, a new client thread should start and do
	 * the computation.
	 * 
	 * @param csocket         the connected client socket
	 * @param inputFromClient the client's input stream for reading requests
	 * @param outputToClient  the client's output stream for writing the servers
	 *                        response
	 * @return if true the connection will be closed by the server.<br/>
	 *         if false the connection will be kept open.<br/>
	 *         If a communication thread is running, this method should return
	 *         false and the thread should {@link Socket#close()} the client when
	 *         done.
	 * @throws IOException
	 */
	protected boolean handleConnection(final Socket csocket, final BufferedReader inputFromClient,
			final PrintStream outputToClient) throws IOException {
		return true;
	}

	/**
	 * Check whether the server has stopped
	 * 
	 * @return {@code true} if the server is stopped
	 */
	public final synchronized boolean isStopped() {
		// Once the constructing thread has ended, this returns true regardless of stop().
		if (startupThread != null && !startupThread.isAlive())
			return true;
		return this.isStopped;
	}

	/**
	 * Returns whether the server is ready (not stopped) and fully initialized.
	 * 
	 * @return {@code true} when the server is ready
	 */
	public final synchronized boolean isReady() {
		return this.isReady;
	}

	/**
	 * Call this method, to stop the server from listening for requests. The server
	 * will stop immediately and consume all resources after finishing client
	 * requests.
	 */
	public final synchronized void stop() {
		// Only sets the flag. The loop notices at the next accept timeout (up to about one second)
		// or once the current client has been handled.
		this.isStopped = true;
	}

	private synchronized final void setReady(boolean val) {
		this.isReady = val;
	}

	protected void onStop() {

	}

	private void closeServerSocket_OnServerThread() {
		try {
			setReady(false);
			serverSocket.close();
		} catch (IOException e) {
			throw new RuntimeException("Error closing server", e);
		}
	}

	private void openServerSocket_OnServerThread() {
		try {
			serverSocket = new ServerSocket(this.serverPort);
			// SoTimeout because stop user won't check serverSocket.accept()
			serverSocket.setSoTimeout(1000);
			// Set only after the port is bound, so isReady() never reports true for a server that
			// failed to open.
			setReady(true);
		} catch (IOException e) {
			throw new RuntimeException("Cannot open Server on Port " + this.serverPort, e);
		}
	}

	/**
	 * Try to connect to the server defined by <code>{@link #serverPort}</code>.
	 * 
	 * @return {@code true} if successful
	 */
	public boolean serverIsListening() {
		// Probes the loopback address only. The probe is itself an accepted connection and goes
		// through handleConnection.
		return serverIsListening("127.0.0.1", serverPort);
	}

	/**
	 * Try to connect to a server meant to be available on the given IP address and
	 * port.
	 * 
	 * @param ip
	 * @param port
	 * @return {@code true} if successful
	 */
	public static boolean serverIsListening(String ip, int port) {
		Socket s = null;
		try {
			s = new Socket(ip, port);
			return true;

		} catch (Exception e) {
			return false;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
