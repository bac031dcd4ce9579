package gdi.util.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

@SuppressWarnings("javadoc")
public class Client {

	/**
	 * readLine() turns an IOException into null, the same value as end of stream, so callers
	 * cannot tell the two apart.
	 */
	public static class SaveBufferedReader extends BufferedReader {

		public SaveBufferedReader(Reader in) {
			super(in);
		}

		@Override
		public String readLine() {
			try {
				return super.readLine();
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * blocks till all currently available lines are returned
		 * 
		 * @return
		 */
		public String readAllLines() {
			String line = "";
			try {
				// Always blocks for at least one line, then keeps reading while buffered input is
				// ready. If "a\nb\n" has arrived, this returns "a\nb".
				// At the end of the stream it stops with what was read so far.
				do {
					String next = readLine();
					if (next == null)
						break;
					if (!line.equals(""))
						line += "\n";
					line += next;
				} while (ready());
			} catch (IOException e) {
			}
			return line;
		}

	}

	private Socket socket;
	public final PrintWriter out;
	public final SaveBufferedReader in;

	/**
	 * Creates a connection to a server with {@link #out} and
	 * {@link #in} preinitialized
	 * 
	 * @param ip   the ip of the server to connect to
	 * @param port the port to connect to
	 * 
	 */
	public Client(String ip, int port) {
		// Locals let the final fields be assigned exactly once. If connecting fails, both stay
		// null and socket is null.
		PrintWriter out = null;
		SaveBufferedReader in = null;
		try {
			socket = new Socket(ip, port);
			// Autoflush is on, so each println is sent immediately.
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new SaveBufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (UnknownHostException e) {
			System.out.println("Unknown host: " + ip + ":" + port);
			socket = null;
		} catch (IOException e) {
			System.out.println("No I/O on " + socket + " (" + ip + ":" + port + ")");
			socket = null;
		}
		this.out = out;
		this.in = in;
	}

	/**
	 * 
	 * @return the canonical name of the client that is connected to this socket
	 */
	public String getCanonicalName() {
		if (socket == null || socket.getLocalAddress() == null) {
			return null;
		}
		return socket.getLocalAddress().getCanonicalHostName();
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isClosed() {
		// Also true when no connection was ever made, since socket is then null.
		return socket == null || socket.isClosed();
	}

	/**
	 * Returns the canonical name for a given host name or ip address
	 *
	 * @param name
	 * @return
	 */
	public static String getCanonicalName(String name) {
		try {
			InetAddress ia = InetAddress.getByName(name);
			return ia.getCanonicalHostName();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns name under which the host running this program <br/>
	 * can be reached, to get the ports it's listening to see
	 * {@link #getCanonicalName(String)}
	 *
	 * @return
	 */
	public static String getCanonicalNameForHost() {
		try {
			InetAddress ia;
			ia = InetAddress.getLocalHost();
			return ia.getCanonicalHostName();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		return null;
	}
}
