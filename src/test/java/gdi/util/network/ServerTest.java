/*
 * Runs the line-based Server with an upper-casing handler and talks to it over loopback through
 * Client.
 */
package gdi.util.network;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void answersAClientLineByLine() throws Exception {
        int port = HTTPServerTest.freePort();
        Server server = new Server(port, false);
        // The handler echoes each line in upper case until it reads bye or the input ends;
        // flushing after each line lets the client read the answer before sending the next line.
        server.start((in, out) -> {
            try {
                String line;
                while ((line = in.readLine()) != null && !line.equals("bye")) {
                    out.println(line.toUpperCase());
                    out.flush();
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        });
        for (int i = 0; i < 100 && !server.isReady(); i++)
            Thread.sleep(20);

        Client client = new Client("127.0.0.1", port);
        client.out.println("hello");
        assertEquals("HELLO", client.in.readLine());
        client.out.println("again");
        assertEquals("AGAIN", client.in.readLine());
        client.out.println("bye");
        // After bye the handler returns and the stream ends, so readLine gives null and
        // readAllLines gives an empty string.
        assertNull(client.in.readLine());
        assertEquals("", client.in.readAllLines());
        client.close();
        server.stop();
    }
}
