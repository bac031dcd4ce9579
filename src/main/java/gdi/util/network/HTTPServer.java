/*
 * Runs a small HTTP server on top of BaseServer: each accepted connection is parsed into an
 * IncomingRequest, a handler fills in an OutgoingReply, and send writes the status line, headers
 * and body back to the client. Handlers are looked up in resourceHandler by exact path or by a
 * wildcard key ending in "*", and the default handler given to start is used when neither matches.
 * With handleOnCallingThread the reply is written on the accepting thread. Otherwise
 * handleConnection queues a State in requestQueue, and pooled worker threads take it out in
 * request_loop, sleeping on the shared WaitNotify monitor while the queue is empty. Before it
 * listens, start sends shutdown requests to any server already bound to the port.
 */
package gdi.util.network;

import gdi.util.graphics.Image;
import gdi.util.io.Assets;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

public class HTTPServer extends BaseServer {


    /**
     * The shutdown handler only accepts a request carrying exactly this User-Agent from a loopback
     * address, and start sends that same value when it asks an older server on the port to stop.
     */
    private static final String USER_AGENT = "GDI/HTTP-SERVER";

    /**
     * Redeclares accept so that handlers are written as lambdas over a request and a reply; a
     * handler changes the reply in place and returns nothing.
     */
    public interface RequestHandler extends BiConsumer<IncomingRequest,OutgoingReply> {
        void accept(IncomingRequest incomingRequest, OutgoingReply reply);
    }

    public enum Method {
        GET,
        POST,
        OTHER;

        /**
         * The match is exact and case-sensitive, which works because the request parser
         * upper-cases the method first; null and any other verb map to OTHER.
         */
        public static Method fromString(String s) {
            if ("GET".equals(s)) return GET;
            if ("POST".equals(s)) return POST;
            return OTHER;
        }
    }

    /**
     * Builds a page from the indexHTML template (index.html)
     * @return the generated page, an empty string if the template was not found
     */
    public static String generateHTMLPage(String basePath, String title, String body, String activeMenu, String... menuItems) {
        if (indexHTML == null)
            return "";

        // menus gets one list item per menu entry, and menuPlaceholder gets one icon-bar span per
        // entry.
        String menus = "";
        String menuPlaceholder = "";
        for (String item: menuItems) {
            menus += "<li role=\"presentation\"";
            if (item.equals(activeMenu))
                menus += "class=\"active\"";
            menus += "><a href=\"";
            // "Home" and "Index" link to basePath itself; other items link to the lowercased name
            // with spaces removed, so "About Us" with basePath "/app/" gives "/app/aboutus".
            if (!item.equals("Home") && !item.equals("Index"))
                menus += basePath+item.toLowerCase().replace(" ", "");
            else
                menus += basePath;
            menus += "\">" + item + "</a></li>\n";
            menuPlaceholder += "<span class=\"icon-bar\"></span>\n";
        }
        // The placeholders are replaced in this order. A "{basePath}" inside title is still
        // substituted, but since {body} is replaced last, placeholder text inside body stays as
        // written.
        String res = indexHTML.replace("{menuItems}", menus);
        res = res.replace("{menuPlaceholder}", menuPlaceholder);
        res = res.replace("{title}", title);
        res = res.replace("{basePath}", basePath);
        res = res.replace("{body}", body);
        return res;
    }

    /**
     * Loaded once when the class is initialised; when the asset is missing it is null and
     * generateHTMLPage returns "" for every call.
     */
    static final String indexHTML = Assets.loadTextFileOrNull("HTTPServer/index.html");
    final Condition notEmpty;
    private RequestHandler handler;
    /**
     * Filled by handleConnection on the accepting thread and drained by the worker threads; the
     * concurrent deque lets both sides use it without the lock.
     */
    private ConcurrentLinkedDeque<State> requestQueue;
    /**
     * Worker threads created by start; onStop joins them and empties the list so a later start can
     * create a fresh pool.
     */
    private ArrayList<Thread> requestThreads;
    private final boolean handleOnCallingThread;
    private final Lock lock = new ReentrantLock();
    /**
     * Maps resource paths to handlers. A key ending in "*" is a wildcard whose last two characters
     * are cut off to give the prefix that is matched.
     */
    private final Map<String, RequestHandler> resourceHandler;

    public HTTPServer() {
        // Listens on port 9090 by default.
        this(9090);
    }

    public HTTPServer(int port) {
        // Defaults to stopping with the main thread and handling requests on the calling thread,
        // so the pool size passed to start must not exceed 1.
        this(port, true, true);
    }

    public HTTPServer(int port, boolean stopWithMainThread, boolean handleOnCallingThread) {
        super(port, stopWithMainThread);
        requestQueue = new ConcurrentLinkedDeque<>();
        notEmpty = lock.newCondition();
        this.handleOnCallingThread = handleOnCallingThread;
        resourceHandler = new HashMap<>();
        requestThreads = new ArrayList<>();

        // Built-in assets are read from the HTTPServer directory and may be cached for 7200
        // seconds. Their paths contain a dot, so registerHandler stores only the exact key.
        registerHandler("/js/bootstrap.min.js", (request, reply) -> {
            reply.setContentType("text/javascript");
            reply.setData(new File("HTTPServer/js/bootstrap.min.js")).setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
            reply.putHeader("Cache-Control","max-age=7200");
        });

        registerHandler("/css/bootstrap.min.css", (request, reply) -> {
            reply.setContentType("text/css");
            reply.setData(new File("HTTPServer/css/bootstrap.min.css")).setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
            reply.putHeader("Cache-Control","max-age=7200");
        });

        registerHandler("/css/bootstrap.min.css.map", (request, reply) -> {
            reply.setContentType("text/css");
            reply.setData(new File("HTTPServer/css/bootstrap.min.css.map")).setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
            reply.putHeader("Cache-Control","max-age=7200");
        });

        registerHandler("/css/chatServer.css", (request, reply) -> {
            reply.setContentType("text/css");
            reply.setData(new File("HTTPServer/css/chatServer.css")).setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
            reply.putHeader("Cache-Control","max-age=7200");
        });

        registerHandler("/js/jquery.min.js", (request, reply) -> {
            reply.setContentType("text/javascript");
            reply.setData(new File("HTTPServer/js/jquery.min.js")).setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
            reply.putHeader("Cache-Control","max-age=7200");
        });

        // Wildcard key: the prefix "/fonts/glyphicons-halflings-regular" is matched, so any file
        // extension after it reaches this handler.
        registerHandler("/fonts/glyphicons-halflings-regular.*", (request, reply) -> {
            Path fontDir = Paths.get("HTTPServer", "fonts").normalize();
            // The request path is appended to "HTTPServer"; for example,
            // "/fonts/glyphicons-halflings-regular.woff" becomes
            // HTTPServer/fonts/glyphicons-halflings-regular.woff.
            Path fontFile = new File("HTTPServer"+request.resource).toPath().normalize();
            // After normalising, any path that resolves outside HTTPServer/fonts, or to the
            // directory itself, gets a 404. For example, ".../regular/../../x" normalises to
            // HTTPServer/x.
            if (!fontFile.startsWith(fontDir) || fontFile.equals(fontDir)) {
                reply.setStatusCodeNotFound();
                return;
            }
            // No status or content type is set here. sendReply has already set 200, and the type
            // keeps the constructor default "text/html" unless the path ends in .js or .css.
            reply.setData(fontFile.toFile());
            reply.putHeader("Cache-Control","max-age=7200, public");
        });

        registerHandler("/framework/shutdown", (request, reply) -> {
            String ua = request.headers.get("user-agent");

            // A missing or different User-Agent, or a client that is not on loopback, is refused
            // with 403 and the server keeps running.
            if (ua == null || !USER_AGENT.equals(ua) || !request.clientAddress.isLoopbackAddress()) {
                reply.setStatusCode(OutgoingReply.StatusCode.STATUS_403_FORBIDDEN);
                return;
            }

            System.out.println("Stopping server on request from "+request.clientAddress.getHostName());
            // stop is called before the handler returns, and sendReply then writes the 200 reply.
            HTTPServer.this.stop();
            reply.setStatusCode(OutgoingReply.StatusCode.STATUS_200_OK);
        });

    }

    /**
     * Must be called after all handlers are registered. fkt becomes the fallback for resources
     * that no registered key matches.
     */
    public final void start(int poolSize, RequestHandler fkt) {
        if (poolSize > 1 && handleOnCallingThread)
            throw new RuntimeException("A single threaded server does not support a pool larger than 1");

        int count =0;
        // Repeats while something is still listening on the port. Each pass sends one shutdown
        // request and sleeps 200 ms, plus 500 ms more when the answer is 200. count grows by one
        // per pass, so the eleventh failed pass leaves count at 11 and the next check throws.
        while (serverIsListening()) {

            if (count > 10) {
                throw new RuntimeException("Cannot close Server on Port " + serverPort);
            }

            HttpURLConnection connection = null;
            try {
                System.err.println("Trying to shut down an already running server on port " + serverPort + ".");
                URL url = new URL("http://127.0.0.1:" + serverPort + "/framework/shutdown");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", USER_AGENT);

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    Thread.sleep(500);
                }
            } catch (Exception ex) {
            } finally {
                if (connection != null)
                    connection.disconnect();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                count++;
            }
        }
        // Set only after the port is free, so the default handler is in place before the first
        // request can arrive.
        this.handler = fkt;

        // Clears any signal left in the monitor, so new workers really wait until a request is
        // queued.
        monitor.setActive(true);

        super.startServerLoop();

        if (this.handleOnCallingThread) {
            // In this mode handleConnection replies by itself and never queues anything, so the
            // loop only keeps start from returning until isStopped reports true.
            request_loop();
        }
        else {
            // Tops the pool up to poolSize, with threads named for example "HTTP:9090 (0)". A
            // second call with the pool already full starts no more threads.
            while (requestThreads.size() < poolSize) {
                Thread requestThread = new Thread(() -> request_loop());
                requestThread.setName("HTTP:" + serverPort + " (" + requestThreads.size() + ")");
                requestThread.start();
                requestThreads.add(requestThread);
            }
        }
    }

    /**
     * One monitor shared by all workers. Each queued request sends one doNotify, and onStop
     * releases every waiter.
     */
    WaitNotify monitor = new WaitNotify();

    /**
     * Each worker takes the oldest queued request and replies to it. Because handleConnection
     * returned false for queued requests, the worker owns the streams and the socket and closes
     * them. A RuntimeException from a handler is printed, and the connection is still flushed and
     * closed afterwards.
     */
    protected void request_loop() {
        while (!isStopped()) {
            State state = requestQueue.pollFirst();
            if (state != null) {
                try {
                    sendReply(state.outStream, state.request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                try {
                    state.outStream.flush();
                    state.inStream.close();
                    state.outStream.close();
                    state.csocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // With an empty queue the thread sleeps until doNotify or setActive(false); once
                // the monitor is inactive this returns at once.
                monitor.doWait();
            }
        }
    }

    /**
     * A parsed request whose fields are all final and set once by the private constructor. headers
     * is read-only, userInfo is left empty for prepareUserInfo and handlers to fill.
     */
    public static class IncomingRequest {
        public final Method method;
        public final String resource;
        public final String protocol;
        public final List<String> pathComponents;
        public final String fragment;
        public final String queryString;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final Map<String, String> post;
        public final String body;
        public final ArrayList<Integer> bodyData;
        public final InetAddress clientAddress;
        public final String raw;
        public final String cookieString;
        public final Map<String,String> cookies;
        public final Map<String, Object> userInfo;

        /**
         * Reads the request line, then header lines up to the first blank line or end of stream,
         * then the body as given by content-length. It then parses cookies, the request target's
         * path, query and fragment, and for POST a form or JSON body.
         */
        private IncomingRequest(final BufferedReader in, final Socket csocket) {
            String method = null;
            HashMap<String, String> headers = new HashMap<>();
            userInfo = new HashMap<>();
            // Used when the request line has no target or protocol part.
            String resource = "/";
            String protocol = "HTTP/1.0";
            String raw = "";
            try {
                String inputline;

                while ((inputline = in.readLine()) != null) {
                    // raw collects every line read, including the blank line that ends the
                    // headers, each followed by "\n"; the body characters are added later.
                    raw += inputline + "\n";

                    if (inputline.trim().equals(""))
                        break;

                    if (method == null) {
                        // The split stops at three parts: "GET /a?b=1 HTTP/1.1" gives method GET,
                        // resource "/a?b=1" and protocol "HTTP/1.1".
                        String[] req = inputline.split(" ", 3);
                        method = req[0].trim().toUpperCase();
                        if (req.length > 1)
                            resource = req[1].trim();
                        if (req.length > 2)
                            protocol = req[2].trim().toUpperCase();
                        continue;
                    } else {
                        // Header names are lowercased and values kept as they are. A line without
                        // ": " is stored with an empty value, and a repeated header keeps its last
                        // value.
                        String header[] = inputline.split(": ", 2);
                        if (header.length == 1) {
                            headers.put(header[0].toLowerCase(), "");
                        } else if (header.length == 2) {
                            headers.put(header[0].toLowerCase(), header[1]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int bodySize = 0;
            // A content-length that is not a number is ignored and leaves the body size at 0.
            if (headers.containsKey("content-length")) {
                try {
                    bodySize = Integer.parseInt(headers.get("content-length"));
                } catch (Throwable e) {
                }
            }
            String body = "";
            ArrayList<Integer> bodyData = new ArrayList<>(bodySize);
            // Content-Length counts bytes: each char counts the bytes it was decoded from (a
            // surrogate is half of a four-byte character).
            int bodyBytes = 0;
            try {
                // Reads characters until the counted bytes reach content-length; with a size of 0
                // no body is read. Non-surrogates are measured with the platform default charset,
                // so with UTF-8 "aä" under Content-Length 3 counts 1 + 2 and stops after two
                // chars. bodyData stores char values, not bytes.
                while ((bodySize > 0 || in.ready()) && bodyBytes<bodySize) {
                    int d = in.read();
                    char c = (char) d;
                    bodyData.add(d);
                    body += c;
                    raw += c;
                    bodyBytes += Character.isSurrogate(c) ? 2 : String.valueOf(c).getBytes().length;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, String> cookies = new HashMap<>();
            if (headers.containsKey("cookie")) {
                cookieString = headers.get("cookie");
                // Splits on ";" plus any following spaces and parses each piece with
                // HttpCookie.parse; a later cookie with the same name replaces an earlier one.
                String[] fields = cookieString.split("; *");
                for (String c : fields) {
                    HttpCookie.parse(c).forEach(cc -> cookies.put(cc.getName(), cc.getValue()));
                }
            } else {
                cookieString = "";
            }
            this.cookies = cookies;
            this.raw = raw;
            this.body = body;
            this.bodyData = bodyData;
            // When no request line was read, method is null and becomes OTHER.
            this.method = Method.fromString(method);
            this.protocol = protocol;
            this.headers = Collections.unmodifiableMap(headers);
            HashMap<String, String> query = new HashMap<>();
            String queryString = "";
            String fragment = "";
            try {
                // If the target is not a valid URI, resource stays as received and the query,
                // query string and fragment stay empty.
                URI u = new URI(resource);

                if (u.getQuery() != null) {
                    // The raw query is split before decoding, so an encoded "&" or "=" inside a
                    // value does not create extra parameters.
                    parseQueryString(query, u.getRawQuery());
                }
                fragment = u.getFragment();
                queryString = u.getQuery();
                resource = u.getPath();

            } catch (URISyntaxException e) {
            }
            this.resource = resource;
            this.query = query;
            this.fragment = fragment == null ? "" : fragment;
            this.queryString = queryString == null ? "" : queryString;
            // "/a/b" gives ["a", "b"], "/" gives [""], and "/a/" gives ["a"] because split drops
            // trailing empty strings; an empty path gives null.
            this.pathComponents = resource.length() == 0 ? null : Collections.unmodifiableList(Arrays.asList(resource.substring(1).split("/")));
            HashMap<String, String> post = new HashMap<>();
            if (this.method == Method.POST) {
                String type = headers.get("content-type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    try {
                        URI u = new URI("file:///?" + body.trim());
                        if (u.getQuery() != null) {
                            parseQueryString(post, u.getRawQuery());
                        }
                    } catch (URISyntaxException u) {
                    }
                }else if (type != null && (type.startsWith("text/json") || type.startsWith("application/json"))) {
                    // Top-level JSON values are stored as strings through Objects.toString, and a
                    // JSON null stays null.
                    HashMap<String, Object> map = Json.fromJson(body).map;
                    for (String key: map.keySet()) {
                        post.put(key, Objects.toString(map.get(key), null));
                    }
                }
            }
            this.post = post;
            this.clientAddress = csocket.getInetAddress();
        }

        /** Splits the raw (still encoded) text on '&' and '=', then decodes each name and value. */
        private static void parseQueryString(HashMap<String, String> query, String raw) {
            String args[] = raw.split("&");
            int nr = 0;
            for (String arg : args) {
                // For "a=1&flag&b=x=y" this gives a→1, "1"→flag (keyed by position) and b→x,
                // dropping text after a second "=". "a=" splits to ["a"], so it is stored as
                // position "0"→a.
                String parts[] = arg.split("=");
                if (parts.length == 1) {
                    query.put("" + nr, URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
                } else if (parts.length > 1) {
                    query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
                nr++;
            }
        }

        @Override
        public String toString() {
            return method+" "+resource;
        }

        /**
         * The reply keeps this request, and its constructor derives the default content type from
         * the resource.
         */
        public OutgoingReply createReply(OutgoingReply.StatusCode status) {
            return new OutgoingReply(status, this);
        }
    }

    /**
     * Normally you register a handler to a specific resource name
     */
    public final void registerHandler(String resource, RequestHandler action) {
        // "/chat" is stored under "/chat" and "/chat/", and "/chat/" under both as well. "/" is
        // stored only as "/", and paths with a dot in the last name or ending in "*" are stored
        // only as given.
        resource = resource.trim();
        if (!resource.endsWith("/") && !resource.endsWith("*") && !new File(resource).getName().contains("."))
            resourceHandler.put(resource + "/", action);
        else if (resource.endsWith("/") && resource.length()>1) {
            resourceHandler.put(resource.substring(0,resource.length()-1), action);
        }
        resourceHandler.put(resource, action);
    }

    /**
     * Returns the exact match, or else the first wildcard whose prefix starts the resource.
     * HashMap iteration order decides between several matching wildcards, and each scanned key is
     * printed. When nothing matches it returns the default handler, which is null before start.
     */
    public final RequestHandler getHandler(String resource) {
        if (resourceHandler.containsKey(resource)) {
            return resourceHandler.get(resource);
        } else {
            for (String k : resourceHandler.keySet()) {
                System.out.println("-"+k);
                if (k.endsWith("*")) {
                    String rk = k.substring(0, k.length() - 2);
                    if (resource.startsWith(rk)) {
                       return resourceHandler.get(k);
                    }
                }
            }
        }

        return this.handler;
    }

    /**
     * Registers one handler under each given path, with the same slash variants as the single-path
     * overload.
     */
    public final void registerHandler(RequestHandler action, String... strings) {
        for (String s: strings) {
            registerHandler(s, action);
        }
    }

    public final void unregisterHandler(String resource) {
        // Removes only this exact key; the slash variant that registerHandler added stays
        // registered.
        resourceHandler.remove(resource);
    }

    public final  void clearResourceHandlers() {
        resourceHandler.clear();
    }


    public final Set<String> handledResourceSet() {
        // A read-only view, so it reflects handlers registered or removed afterwards.
        return java.util.Collections.unmodifiableSet(resourceHandler.keySet());
    }



    /**
     * Uses the same lookup as getHandler but runs the handler. It returns true when a registered
     * handler ran and false when the default handler did. Unlike sendReply, it does not change the
     * reply's status.
     */
    public final boolean callHandler(String resource, IncomingRequest in, OutgoingReply out) {
        if (resourceHandler.containsKey(resource)) {
            resourceHandler.get(resource).accept(in, out);
            return true;
        } else {
            for (String k : resourceHandler.keySet()) {
                System.out.println("-"+k);
                if (k.endsWith("*")) {
                    String rk = k.substring(0, k.length() - 2);
                    if (resource.startsWith(rk)) {
                        resourceHandler.get(k).accept(in, out);
                        return true;
                    }
                }
            }
        }
        handler.accept(in, out);

        return false;
    }

    public final void start() {
        start(1);
    }

    /**
     * The default handler logs the resource and answers 404.
     */
    public final void start(int poolSize) {
        start(poolSize,(in,out)->{
            System.out.println("Nothing registered to handle resource '"+in.resource+"'");
            out.setStatusCodeNotFound();
        });
    }

    /**
     * Carries what a worker needs to reply to a queued request and later close its connection.
     */
    private static class State {
        IncomingRequest request;
        Socket csocket;
        BufferedReader inStream;
        PrintStream outStream;

    }

    @Override
    protected final boolean handleConnection(Socket csocket, BufferedReader inStream, PrintStream outStream) throws IOException {
        // The request is always parsed on the accepting thread, including the body, before the
        // reply is handed off or written.
        IncomingRequest request = new IncomingRequest(inStream, csocket);

        if (!handleOnCallingThread) {
            State state = new State();
            state.request = request;
            state.csocket = csocket;
            state.inStream = inStream;
            state.outStream = outStream;
            requestQueue.offer(state);
            monitor.doNotify();
            // the request thread closes the connection once the reply is sent
            return false;
        } else {
            sendReply(outStream, request);
            // The reply has already been written on this thread before true is returned.
            return true;
        }
    }

    @Override
    protected final void onStop() {
        // Deactivating first releases every waiting worker and makes later doWait calls return at
        // once, so workers can see isStopped and leave their loop.
        monitor.setActive(false);
        super.onStop();
        if (requestThreads.size() > 0) {
            for (Thread requestThread : requestThreads) {
                // One extra notify per worker, in addition to the notifyAll done by
                // setActive(false).
                monitor.doNotify();
            }
            for (Thread requestThread :  requestThreads) {
                try {
                    requestThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            requestThreads.clear();
        }
    }

    /**
     * Calls prepareUserInfo, then starts from a 404 reply. A wildcard key counts as a match only
     * when no exact key exists for the resource and the resource starts with its prefix. On a
     * match the status becomes 200 and the close flag false before the handler runs, so handlers
     * mostly just set data. Otherwise the default handler gets the 404 reply. A handler that sets
     * the close flag stops the server after the reply is sent.
     */
    protected void sendReply(PrintStream outStream, IncomingRequest request) {
        prepareUserInfo(request);
        OutgoingReply reply = request.createReply(OutgoingReply.StatusCode.STATUS_404_NOT_FOUND);
        boolean result = resourceHandler.entrySet().stream().anyMatch(entry -> {
            String k = entry.getKey();
            if (k.endsWith("*") && !resourceHandler.containsKey(request.resource)) {
                k = k.substring(0, k.length() - 2);
                if (request.resource.startsWith(k))
                    k = request.resource;
            }
            if (k.equals(request.resource)) {
                reply.setStatusCodeOK();
                reply.setCloseConnectionWhenFinished(false);
                entry.getValue().accept(request, reply);
                return true;
            } else {
                return false;
            }
        });
        if (!result) {
            this.handler.accept(request, reply);
        }

        send(reply, outStream);
        if (reply.isCloseConnectionWhenFinished())
            this.stop();
    }

    /**
     * Empty hook run before any handler, which subclasses can use to fill request.userInfo.
     */
    protected void prepareUserInfo(IncomingRequest request) {
    }

    protected void send(OutgoingReply reply, PrintStream outStream) {
        // Writes the status line, Date, Content-Language, Content-Type, Set-Cookie lines and
        // custom headers, then a blank line, then the body bytes unchanged. No Content-Length
        // header is written.
        reply.addReplyHeader(outStream);
        reply.addDateHeader(outStream);
        reply.addContentLanguage(outStream);
        reply.addContentType(outStream);
        reply.addCookies(outStream);
        reply.addHeaders(outStream);
        outStream.println();
        if (reply.data!=null) {
            outStream.write(reply.data, 0, reply.data.length);
        }
    }

    /**
     * Mutable reply filled in by handlers; most setters return this so calls can be chained.
     */
    public static class OutgoingReply {
        private StatusCode status;
        public final IncomingRequest request;
        private byte[] data;
        private String contentType;
        private String language;
        private String charset;
        private boolean closeConnectionWhenFinished;
        private HashMap<String, String> headers;
        public final HashMap<String, String> cookies;

        public static enum StatusCode {
            STATUS_200_OK(200,"OK"),
            STATUS_404_NOT_FOUND(404,"Not Found"),
            STATUS_403_FORBIDDEN(403,"Forbidden")
            ;

            public final int statusCode;
            public final String type;

            StatusCode(int code, String type) {
                this.statusCode = code;
                this.type = type;
            }

            @Override
            public String toString() {
                return ""+statusCode+" "+type;
            }
        }

        private OutgoingReply(StatusCode status, IncomingRequest request) {
            this.status = status;
            this.request = request;
            closeConnectionWhenFinished = false;
            data = null;
            contentType = "text/html";
            // The content type is guessed from the request path: "/app.js" gives text/javascript
            // and "/site.css" gives text/css; everything else defaults to text/html.
            if (request.resource.endsWith(".js"))
                contentType = "text/javascript";
            else if (request.resource.endsWith(".css"))
                contentType = "text/css";
            language = "en";
            charset = "utf-8";
            headers = new HashMap<>();
            cookies = new HashMap<>();
        }

        public String toString() {
            return status.toString();
        }

        public boolean isCloseConnectionWhenFinished() {
            return closeConnectionWhenFinished;
        }

        public void setCloseConnectionWhenFinished(boolean closeConnectionWhenFinished) {
            this.closeConnectionWhenFinished = closeConnectionWhenFinished;
        }

        public String getData() {
            return new String(data, Charset.forName("UTF8"));
        }

        /**
         * The content type is set after setData(String), so it ends up application/json.
         */
        public OutgoingReply setData(Json data) {
            setData(data.toString());
            contentType = "application/json";
            return this;
        }

        /**
         * Encodes the image as PNG. If writing fails, data holds whatever reached the buffer,
         * which may be nothing.
         */
        public OutgoingReply setData(Image data) {
            this.contentType = "image/png";
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            try {
                ImageIO.write((BufferedImage) data.getImage(), "png", baos);
                baos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.data = baos.toByteArray();
            return this;
        }

        public OutgoingReply setData(File fl) {
            // Assets.findFile resolves the file, and the whole file is read into memory. On a read
            // or URI error this returns null instead of this.
            URL src = Assets.findFile(fl);
            try {
                data = Files.readAllBytes(Paths.get(src.toURI()));
                return this;
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        public OutgoingReply setData(String data) {
            // Always encoded as UTF-8; the charset field only affects the Content-Type header
            // line.
            this.data = data.getBytes(Charset.forName("UTF8"));
            return this;
        }



        public String getContentType() {
            return contentType;
        }

        public OutgoingReply setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public String getLanguage() {
            return language;
        }

        public OutgoingReply setLanguage(String language) {
            this.language = language;
            return this;
        }

        public String getCharset() {
            return charset;
        }

        public OutgoingReply setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Content-Language, Content-Type, Date and Cookie are refused, compared case-insensitively
         * on the trimmed name. The first three are written by send itself. Setting a header name
         * that is already present replaces its value.
         */
        public OutgoingReply putHeader(String name, String value) {
            name = name.trim();
            if (name.toUpperCase().equals("CONTENT-LANGUAGE")) {
                throw new RuntimeException("Please do not set the Content-Language-Header manually");
            } else if (name.toUpperCase().equals("CONTENT-TYPE")) {
                throw new RuntimeException("Please do not set the Content-Type-Header manually");
            } else if (name.toUpperCase().equals("DATE")) {
                throw new RuntimeException("Please do not set the Date-Header manually");
            } else if (name.toUpperCase().equals("COOKIE")) {
                throw new RuntimeException("Please do not set the Cookie manually");
            } else {
                headers.put(name, value);
            }
            return this;
        }

        public OutgoingReply removeHeader(String name) {
            // Both removeHeader and getHeaderValue match the name exactly, case included, as it
            // was stored by putHeader.
            headers.remove(name);
            return this;
        }

        public String getHeaderValue(String name) {
            if (headers.containsKey(name)) {
                return headers.get(name);
            } else
                return null;
        }

        private void addReplyHeader(PrintStream outStream) {
            // Always answers with HTTP/1.1, whatever protocol the request used; for example,
            // "HTTP/1.1 404 Not Found".
            outStream.println("HTTP/1.1 " + status.toString());
        }

        private void addContentType(PrintStream outStream) {
            // The charset is added for every type, including image/png, giving for example
            // "Content-Type: text/html; charset=utf-8".
            outStream.println("Content-Type: " + contentType + "; charset=" + charset);
        }

        private void addContentLanguage(PrintStream outStream) {
            outStream.println("Content-Language: " + language);
        }

        private void addCookies(PrintStream outStream) {
            if (cookies.isEmpty())
                return;
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                HttpCookie c;
                // A null value deletes the cookie: it is sent with an empty value and Max-Age 0.
                if (e.getValue() == null) {
                    c = new HttpCookie(e.getKey(), "");
                    c.setMaxAge(0);
                } else {
                    c = new HttpCookie(e.getKey(), e.getValue());
                }
                outStream.println("Set-Cookie: " + c.toString() + (c.getMaxAge() == 0 ? "; Max-Age=0" : "") + ";");
            }
        }


        private void addDateHeader(PrintStream outStream) {
            // Formats the current time in UTC with English day and month names; a new formatter is
            // built per reply, so no SimpleDateFormat is shared between worker threads.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
            df.setTimeZone(tz);
            String httpDate = df.format(new Date());
            outStream.println("Date: " + httpDate);
        }

        private void addHeaders(PrintStream outStream) {
            // HashMap order, so the order of custom headers is not defined.
            headers.forEach((key, value) -> outStream.println(key + ": " + value));
        }

        public StatusCode getStatusCode() {
            return status;
        }

        public void setStatusCodeOK() {
            setStatusCode(StatusCode.STATUS_200_OK);
        }

        public void setStatusCodeNotFound() {
            setStatusCode(StatusCode.STATUS_404_NOT_FOUND);
        }

        public void setStatusCode(StatusCode status) {
            this.status = status;
        }
    }

    /**
     * A single "signalled" flag guarded by myMonitorObject. A doNotify with no thread waiting is
     * remembered and lets the next doWait pass at once, and deactivation leaves the flag set so
     * every waiter falls through.
     */
    private static class WaitNotify {
        private Object myMonitorObject = new Object();
        private boolean wasSignalled = false;
        private boolean active = true;

        public void doWait() {
            // Once the monitor is deactivated, callers do not block at all.
            if (!active)
                return;
            synchronized (myMonitorObject) {
                // Looping on the flag lets a spurious wakeup go back to waiting; an interrupt is
                // swallowed and the thread keeps waiting.
                while (!wasSignalled){
                    try {
                        myMonitorObject.wait();
                    } catch (InterruptedException e) {
        }
}
// clear signal and continue running.
                if (active)
                    wasSignalled = false;
            }
        }

        public void doNotify() {
            synchronized (myMonitorObject) {
                wasSignalled = true;
                // Wakes one waiting thread, so each queued request wakes at most one worker.
                myMonitorObject.notify();
            }
        }

        public void setActive(boolean val) {
            this.active = val;

            // Deactivating sets the flag and wakes all waiters; reactivating clears any pending
            // signal so the next doWait blocks.
            if (!val) {
                synchronized (myMonitorObject) {
                    wasSignalled = true;
                    myMonitorObject.notifyAll();
                }
            } else {
                synchronized (myMonitorObject) {
                    wasSignalled = false;
                }
            }
        }

    }
}
