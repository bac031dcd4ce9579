/*
 * Runs the HTTP server over real loopback sockets: each test picks a free port, registers
 * handlers, starts the server and checks replies fetched by the request helper through
 * HttpURLConnection. Servers that tests start are recorded in a list, so the after-each hook stops
 * them even when an assertion fails partway. The tests cover wildcard and exact routing, query and
 * form decoding, cookies, JSON replies, a generated page with its assets, concurrent requests on a
 * pool of two, failing handlers, a refused remote shutdown, and a second server taking over a
 * port.
 */
package gdi.util.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HTTPServerTest {

    /**
     * Each server a test starts is added here so that stopServers can stop it afterwards, whether
     * the test passed or failed.
     */
    private final List<HTTPServer> servers = new ArrayList<>();

    /**
     * Binding port 0 lets the system choose an unused port, and the socket is closed before the
     * number is returned, so the port is free at that moment but not reserved.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server answering on the loopback address, its start() running on a thread of its own. */
    private Thread startServer(HTTPServer server, HTTPServer.RequestHandler fallback) throws Exception {
        servers.add(server);
        Thread t = new Thread(() -> server.start(1, fallback));
        t.start();
        // start() runs on another thread, so readiness is polled up to 100 times at 20 ms, about
        // two seconds; the assertion below then fails the test instead of letting requests race
        // the bind.
        for (int i = 0; i < 100 && !server.isReady(); i++)
            Thread.sleep(20);
        assertTrue(server.isReady());
        // The thread is returned so that a test can join it and see start() return once its server
        // stops or is displaced.
        return t;
    }

    @AfterEach
    void stopServers() {
        servers.forEach(HTTPServer::stop);
    }

    /**
     * Holds the parts of a reply that the tests check; cookie keeps the single Set-Cookie value
     * returned by getHeaderField.
     */
    static final class Reply {
        int status;
        String body;
        String contentType;
        String cookie;
    }

    /**
     * contentType is only used together with body; a null body sends neither a request body nor a
     * Content-Type header.
     */
    static Reply request(int port, String path, String method, String contentType, String body, String cookie)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The five-second read timeout keeps a stalled server from hanging the test indefinitely.
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.contentType = c.getContentType();
        r.cookie = c.getHeaderField("Set-Cookie");
        // For statuses of 400 and above, HttpURLConnection throws from getInputStream, so the
        // error stream is read instead; it can be null when no body came, and the body is then the
        // empty string.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null)
            in.transferTo(data);
        // The body is decoded as UTF-8 so that non-ASCII text from handlers compares equal to the
        // expected strings.
        r.body = data.toString(StandardCharsets.UTF_8);
        return r;
    }

    static Reply get(int port, String path) throws IOException {
        return request(port, path, "GET", null, null, null);
    }

    @Test
    void routesQueriesPostsCookiesAndJson() throws Exception {
        int port = freePort();
        HTTPServer server = new HTTPServer(port, false, true);
        server.registerHandler("/hello", (in, out) -> out.setData("Hello " + in.query.get("name")));
        server.registerHandler("/form", (in, out) -> out.setData("Got " + in.post.get("name")));
        // The wildcard route is registered before the exact one; the requests further down show
        // that /files/special still reaches the exact handler while other names reach the
        // wildcard.
        server.registerHandler("/files/*", (in, out) -> out.setData("any file"));
        server.registerHandler("/files/special", (in, out) -> out.setData("the special file"));
        server.registerHandler("/visit", (in, out) -> {
            out.cookies.put("seen", "yes");
            out.setData("cookie was " + in.cookies.get("seen"));
        });
        // Putting null for a cookie must produce a deleting Set-Cookie, which is checked below
        // through Max-Age=0.
        server.registerHandler("/leave", (in, out) -> out.cookies.put("seen", null));
        server.registerHandler("/data", (in, out) -> {
            Json j = new Json();
            j.put("answer", 42);
            out.setData(j);
        });
        startServer(server, (in, out) -> out.setStatusCodeNotFound());

        Reply hello = get(port, "/hello?name=Ada");
        assertEquals(200, hello.status);
        assertEquals("Hello Ada", hello.body);
        // %26 and %3D must be decoded only after the query has been split at & and =, so the value
        // keeps them as literal characters; the last three escapes decode as UTF-8 into one
        // character.
        assertEquals("Hello Tom&Jerry=❤", get(port, "/hello?name=Tom%26Jerry%3D%E2%9D%A4").body);
        assertEquals(404, get(port, "/nothing").status);

        // Form bodies turn + into a space and decode multi-byte escapes; the next call shows that
        // a JSON body fills the same post map.
        assertEquals("Got Jürgen Müller", request(port, "/form", "POST",
                "application/x-www-form-urlencoded", "name=J%C3%BCrgen+M%C3%BCller", null).body);
        assertEquals("Got Jürgen", request(port, "/form", "POST", "application/json",
                "{\"name\":\"Jürgen\"}", null).body);
        assertEquals("Got Müller & Söhne", request(port, "/form", "POST",
                "application/x-www-form-urlencoded", "name=M%C3%BCller+%26+S%C3%B6hne", null).body);
        // A JSON null comes back as null through post.get, and the handler ignores the extra key.
        assertEquals("Got null", request(port, "/form", "POST", "application/json",
                "{\"name\":null,\"nick\":\"Zoë\"}", null).body);

        assertEquals("any file", get(port, "/files/other").body);
        assertEquals("the special file", get(port, "/files/special").body);

        // The incoming cookie value is read before the handler replaces it, so the body shows the
        // old value while Set-Cookie carries the new one.
        Reply visit = request(port, "/visit", "GET", null, null, "seen=before");
        assertEquals("cookie was before", visit.body);
        assertTrue(visit.cookie.startsWith("seen="), visit.cookie);
        String deleted = request(port, "/leave", "GET", null, null, "seen=yes").cookie;
        assertTrue(deleted.startsWith("seen=") && deleted.contains("Max-Age=0"), deleted);

        Reply data = get(port, "/data");
        // Passing a Json object to setData yields a JSON content type, and the body parses back to
        // the same value.
        assertTrue(data.contentType.startsWith("application/json"), data.contentType);
        assertEquals(42, Json.fromJson(data.body).getInteger("answer"));
    }

    @Test
    void generatedPageAndItsStylesAndScripts() throws Exception {
        int port = freePort();
        HTTPServer server = new HTTPServer(port, false, true);
        server.registerHandler("/", (in, out) -> out.setData(
                HTTPServer.generateHTMLPage("/", "Chat", "<p>Welcome</p>", "Home", "Home", "About")));
        startServer(server, (in, out) -> out.setStatusCodeNotFound());

        String page = get(port, "/").body;
        assertTrue(page.contains("<title>Chat</title>"), page);
        assertTrue(page.contains("<p>Welcome</p>"));
        assertTrue(page.contains("href=\"/about\""));
        // The test registers none of these routes, so a 200 shows that the server serves them
        // itself ahead of the 404 fallback; the font only has to be fetchable and need not appear
        // in the page text.
        for (String route : new String[] { "/css/bootstrap.min.css", "/css/chatServer.css", "/js/jquery.min.js",
                "/js/bootstrap.min.js", "/fonts/glyphicons-halflings-regular.woff" }) {
            assertTrue(page.contains(route) || route.startsWith("/fonts"), route);
            Reply r = get(port, route);
            assertEquals(200, r.status, route);
            assertFalse(r.body.isEmpty(), route);
        }
    }

    @Test
    void poolAnswersConcurrentRequests() throws Exception {
        int port = freePort();
        HTTPServer server = new HTTPServer(port, false, false);
        servers.add(server);
        server.registerHandler("/slow", (in, out) -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            out.setData("done");
        });
        // Unlike startServer, this calls start on the test thread, and the requests that follow
        // show that it returns with this configuration.
        server.start(2, (in, out) -> out.setStatusCodeNotFound());
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<Reply>> replies = new ArrayList<>();
        // Each of the six requests waits 100 ms in the handler, and every one must still end with
        // done.
        for (int i = 0; i < 6; i++)
            replies.add(pool.submit(() -> get(port, "/slow")));
        for (Future<Reply> r : replies)
            assertEquals("done", r.get().body);
        pool.shutdown();
    }

    @Test
    void aThrowingHandlerLeavesTheServerAnswering() throws Exception {
        // The same checks run once for each value of the third constructor argument, each time on
        // a fresh port.
        for (boolean onCallingThread : new boolean[] { true, false }) {
            int port = freePort();
            HTTPServer server = new HTTPServer(port, false, onCallingThread);
            server.registerHandler("/boom", (in, out) -> {
                throw new IllegalStateException("handler failed");
            });
            server.registerHandler("/ok", (in, out) -> out.setData("ok"));
            startServer(server, (in, out) -> out.setStatusCodeNotFound());
            // The failing request ends in an IOException on the client instead of an ordinary
            // reply; the next request shows the server still answers.
            assertThrows(IOException.class, () -> get(port, "/boom"));
            assertEquals("ok", get(port, "/ok").body);
        }
    }

    @Test
    void aShutdownFromAnotherHostIsRefused() throws Exception {
        HTTPServer server = new HTTPServer(freePort(), false, true);
        // an unconnected socket that names another host as its peer; nothing is sent to it
        InetAddress other = InetAddress.getByAddress("other.example", new byte[] { (byte) 203, 0, 113, 9 });
        // Only getInetAddress is overridden, so handleConnection sees the other host as the peer
        // without any network traffic.
        Socket remote = new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return other;
            }
        };
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The request carries the server's own user agent, so the 403 must come from the peer
        // check and not from the user-agent check in the last test.
        server.handleConnection(remote, new BufferedReader(new StringReader(
                "GET /framework/shutdown HTTP/1.1\nUser-Agent: GDI/HTTP-SERVER\n\n")), new PrintStream(reply, true));
        assertTrue(reply.toString().startsWith("HTTP/1.1 403"), reply.toString());
    }

    @Test
    void aNewerServerTakesThePortOverAndTheFirstStartReturns() throws Exception {
        int port = freePort();
        HTTPServer first = new HTTPServer(port, false, true);
        first.registerHandler("/who", (in, out) -> out.setData("first"));
        Thread firstStart = startServer(first, (in, out) -> out.setStatusCodeNotFound());

        HTTPServer second = new HTTPServer(port, false, true);
        second.registerHandler("/who", (in, out) -> out.setData("second"));
        Thread secondStart = startServer(second, (in, out) -> out.setStatusCodeNotFound());
        // Starting the second server on the same port must make the first start() return within
        // five seconds, after which /who answers from the second.
        firstStart.join(5000);
        assertFalse(firstStart.isAlive());
        assertEquals("second", get(port, "/who").body);

        // a shutdown without the server's own user agent is refused
        assertEquals(403, get(port, "/framework/shutdown").status);
        // stop must also make the second start() return.
        second.stop();
        secondStart.join(5000);
        assertFalse(secondStart.isAlive());
    }
}
