// Stand-in for the app's own server (hosts 203.0.113.10 and 203.0.113.1, under /Dlaws/api/, /Svc/api/ and /api/).
// The app reaches it through the device's proxy setting: its HTTPS requests come as CONNECT tunnels to the server's
// TLS side (certificate in stubserver.p12, which the device trusts), and are routed by path, whatever the host.
// Plain HTTP reaches only the chat cloud's /im/ routes. Every answer is computed from the server's own state,
// seeded from seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String HOST = "https://203.0.113.10";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    interface Route {
        J answer(Req req);
    }

    /** One JSON reply, flat, in the order the keys were put. */
    static final class J extends LinkedHashMap<String, Object> {
        J with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    /** A business failure: answered with HTTP 200 and this Status and Msg. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** The seed data file, as loaded. */
    static final class Seed {
        List<Accounts.Staff> desk;
        List<Accounts.Bank> banks;
        List<String> cardTypes;
        Accounts.Welcome newUser;
        Accounts.Welcome inviter;
        List<Lawyers.Area> areas;
        List<Lawyers.Lawyer> lawyers;
        List<Catalog.Business> businesses;
        double postage;
        Catalog.Version version;
        String about;
    }

    /** One request: its parameters from the query and the body (names in any case), its files and token. */
    final class Req {
        final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final String token;

        Req(HttpExchange exchange) throws IOException {
            decodeForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                decodeParts(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                decodeForm(new String(body, StandardCharsets.UTF_8));
            }
            String header = exchange.getRequestHeaders().getFirst("Token");
            token = header != null ? header : params.get("Token");
        }

        String str(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        int integer(String name, int fallback) {
            try {
                return Integer.parseInt(str(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        double number(String name) {
            try {
                return Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The signed-in user, or a refusal with the given status. */
        Accounts.User user(int status) {
            Accounts.User user = accounts.byToken(token);
            if (user == null) {
                throw new Refusal(status, "未登录");
            }
            return user;
        }

        Accounts.User user() {
            return user(2);
        }

        private void decodeForm(String form) throws UnsupportedEncodingException {
            if (form == null) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void decodeParts(byte[] body, String boundary) {
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
                if (name.find()) {
                    String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                    if (part.substring(0, headEnd).contains("filename=")) {
                        files.put(name.group(1), bytes);
                    } else {
                        params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    final Seed seed;
    final Accounts accounts;
    final Lawyers lawyers;
    final Catalog catalog;
    final Orders orders;
    /** Served files (pictures, uploads) by path. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** The page that the server's gateway answers every request with while the server is down, or null. */
    private volatile String maintenancePage;
    private HttpServer server;
    private HttpsServer tls;
    private ServerSocket proxy;
    private ExecutorService executor;

    private StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
        try {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } finally {
            in.close();
        }
        accounts = new Accounts(this);
        lawyers = new Lawyers(this);
        catalog = new Catalog(this);
        orders = new Orders(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer();
        stub.executor = Executors.newCachedThreadPool();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.createContext("/im/", new ImCloud(stub));
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        stub.tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        stub.tls.createContext("/", stub::handle);
        stub.tls.setExecutor(stub.executor);
        stub.tls.start();
        stub.proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        stub.executor.execute(stub::accept);
        System.out.println("[stubserver] listening on 127.0.0.1:" + stub.getPort());
        return stub;
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        executor.shutdown();
    }

    private static SSLContext tlsContext() throws IOException {
        char[] password = "stubserver".toCharArray();
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/stubserver.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The port that the device's proxy setting names. */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> forward(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A CONNECT is tunnelled to the TLS side; a plain request, head and all, goes to the plain side. */
    private void forward(Socket client) {
        try (Socket closing = client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket to = new Socket("127.0.0.1", (connect ? tls : server).getAddress().getPort())) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    to.getOutputStream().write(head.toByteArray());
                }
                Future<?> up = executor.submit(() -> pipe(client, to));
                pipe(to, client);
                up.get();
            }
        } catch (Exception e) {
            // the tunnel ends with either side
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    /** The last SMS code the server "sent" to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return accounts.lastCode.get(phone);
    }

    /** Takes the server down behind its gateway, which answers every request with this page, as the server's operator does; null brings it back. */
    public void maintenance(String page) {
        maintenancePage = page;
    }

    /** Publishes a version of the app as the server's operator does; its package is the seed's package file. */
    public synchronized void publishVersion(int code, String name) {
        Catalog.Version version = new Catalog.Version();
        version.code = code;
        version.name = name;
        version.packageFile = seed.version.packageFile;
        seed.version = version;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    void route(String name, Route route) {
        routes.put(name.toLowerCase(), route);
    }

    static J ok(String msg) {
        return new J().with("Status", 1).with("Msg", msg);
    }

    static Refusal refuse(String msg) {
        return new Refusal(2, msg);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** An amount of money as the app shows it, e.g. "50.00". */
    static String yuan(double value) {
        return String.format("%.2f", value);
    }

    /** Page of a list by Skip and Take. */
    static <T> List<T> page(List<T> list, Req req) {
        int skip = Math.max(0, req.integer("Skip", 0));
        int take = req.integer("Take", list.size());
        return new ArrayList<T>(list.subList(Math.min(skip, list.size()), Math.min(list.size(), skip + Math.max(0, take))));
    }

    /** Draws a plain picture for a path, serves it, and gives its absolute URL. */
    String picture(String path) {
        if (!files.containsKey(path)) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.4f, 0.85f);
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 96; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            files.put(path, png.toByteArray());
        }
        return HOST + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String page = maintenancePage;
            if (page != null) {
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/api/");
            if (api >= 0) {
                Route route = routes.get(path.substring(api + 5).toLowerCase());
                if (route == null) {
                    send(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Req req = new Req(exchange);
                J answer;
                synchronized (this) {
                    try {
                        answer = route.answer(req);
                    } catch (Refusal refusal) {
                        answer = new J().with("Status", refusal.status).with("Msg", refusal.getMessage());
                    }
                }
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file;
                synchronized (this) {
                    String name = path.startsWith("/app/") ? path.substring(4) : path;
                    file = files.containsKey(name) ? files.get(name) : catalog.packageFile(path);
                }
                if (file == null) {
                    send(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
                            : Files.probeContentType(Paths.get(path)), file);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
