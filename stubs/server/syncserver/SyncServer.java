/*
 * Stand-in for the OneMarkdown desktop sync server, which is not part of this project and can't be
 * had. Written from what the app's own client (OneNoteSync, HttpHelper, MultipartBuilder,
 * ServerSearch, PeerList) sends and reads: it keeps notebooks > section groups > sections > pages
 * in memory, serves them under /v1 on 127.0.0.1 and answers the app's UDP search.
 *
 * Run by itself: java stubs/server/syncserver/SyncServer.java [port] [computer name]
 * Tests and the start launcher start it in-process.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

public class SyncServer {
    public static final int NOTEBOOK = 1, SECTION_GROUP = 2, SECTION = 3, PAGE = 4;
    static final String[] TAGS = {"notebooks", "notebook", "sections", "section", "page"};
    static final String[] ENDPOINTS = {"", "notebook.m", "sectiongroup.m", "section.m", "page.m"};

    public static class Item {
        public int type;
        public String id = "", name = "", text = "";
        public Date created, modified;
        public Item parent;
        public final List<Item> children = new ArrayList<>();
    }

    public final Item root = new Item();
    final String computerName;
    HttpServer http;
    DatagramSocket search;
    int nextId = 1;
    long lastSecond = 0;

    public SyncServer(String computerName) {
        this.computerName = computerName;
    }

    /** HTTP on 127.0.0.1:httpPort (0: any free port), the search answered on UDP 127.0.0.1:searchPort. */
    public void start(int httpPort, int searchPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/v1/", this::handle);
        http.start();
        search = new DatagramSocket(searchPort, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(this::answerSearches, "search");
        answer.setDaemon(true);
        answer.start();
    }

    public void stop() {
        http.stop(0);
        search.close();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The record the app stores as a peer: ip:port/name. */
    public String record() {
        return "127.0.0.1:" + port() + "/" + computerName;
    }

    /** Sends the record to UDP 127.0.0.1:port, where the app listens for announcements. */
    public void announce(int port) throws IOException {
        byte[] data = record().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!search.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                search.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.equals("SearchOneMarkdownServer")) {
                    byte[] reply = record().getBytes(StandardCharsets.UTF_8);
                    search.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // ---- the tree; every change moves the times of the item and of its container on ----

    /** Whole seconds, each stamp later than the one before, so that the app sees every change. */
    synchronized Date stamp() {
        lastSecond = Math.max(System.currentTimeMillis() / 1000, lastSecond + 1);
        return new Date(lastSecond * 1000);
    }

    public synchronized Item add(Item parent, int type, String name, String text) {
        Item item = new Item();
        item.type = type;
        item.id = "s" + nextId++;
        item.name = name;
        item.text = text;
        item.created = item.modified = stamp();
        item.parent = parent;
        parent.children.add(item);
        parent.modified = item.modified;
        return item;
    }

    public synchronized void rename(Item item, String name) {
        item.name = name;
        item.modified = item.parent.modified = stamp();
    }

    public synchronized void setText(Item item, String text) {
        item.text = text;
        item.modified = stamp();
    }

    public synchronized void delete(Item item) {
        item.parent.children.remove(item);
        item.parent.modified = stamp();
    }

    /** The item with that id anywhere in the tree, or null. */
    public synchronized Item find(String id) {
        return first(root, item -> item.id.equals(id));
    }

    /** The first item of that name anywhere in the tree, or null. */
    public synchronized Item byName(String name) {
        return first(root, item -> item.name.equals(name));
    }

    Item first(Item parent, Predicate<Item> match) {
        for (Item child : parent.children) {
            Item found = match.test(child) ? child : first(child, match);
            if (found != null) return found;
        }
        return null;
    }

    /** The tree, one item a line, indented by depth: "type name", and a page's first line. */
    public synchronized String dump() {
        StringBuilder out = new StringBuilder();
        dump(root, "", out);
        return out.toString();
    }

    void dump(Item parent, String indent, StringBuilder out) {
        for (Item child : parent.children) {
            out.append(indent).append(TAGS[child.type]).append(' ').append(child.name);
            if (child.type == PAGE) out.append(": ").append(child.text.split("\n")[0]);
            out.append('\n');
            dump(child, indent + "  ", out);
        }
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.00Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    String index() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><notebooks>");
        writeChildren(root, xml);
        return xml.append("</notebooks>").toString();
    }

    void writeChildren(Item parent, StringBuilder xml) {
        for (Item item : parent.children) {
            xml.append('<').append(TAGS[item.type]).append(" name=\"").append(escape(item.name))
                    .append("\" ID=\"").append(item.id).append("\" IDr=\"").append(item.id)
                    .append("\" timec=\"").append(iso(item.created)).append("\" time=\"").append(iso(item.modified))
                    .append("\" timer=\"").append(iso(item.modified)).append("\" OP=\"0\">");
            writeChildren(item, xml);
            xml.append("</").append(TAGS[item.type]).append('>');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        synchronized (this) {
            try {
                reply = answer(exchange);
            } catch (RuntimeException e) {
                reply = "rc=400";
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply's body, or null for 404. */
    String answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String endpoint = exchange.getRequestURI().getPath().substring("/v1/".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int type = java.util.Arrays.asList(ENDPOINTS).indexOf(endpoint);

        if (endpoint.equals("all.m") && method.equals("GET"))
            return base64(index());
        if (type < 1)
            return null;
        if (method.equals("GET") && type == PAGE) {
            Item page = find(query.getOrDefault("id", ""));
            return page == null || page.type != PAGE ? null : base64(page.text);
        }
        if (method.equals("DELETE")) {
            Item item = find(query.getOrDefault("id", ""));
            if (item == null || item.type != type)
                return null;
            delete(item);
            return base64("rc=200");
        }
        if (!method.equals("POST"))
            return null;

        String text = "";
        Map<String, String> form = query;
        if (query.containsKey("op")) {
            text = new String(Base64.getMimeDecoder().decode(filePart(exchange, body)), StandardCharsets.UTF_8);
        } else {
            form = parse(new String(body, StandardCharsets.UTF_8));
        }
        String op = form.getOrDefault("op", "");
        String id = form.getOrDefault("id", "");
        String name = form.getOrDefault("name", "");
        Item item = find(id);
        if (item != null && item.type != type)
            return "rc=404";

        if (op.equals("rename")) {
            if (item == null || name.isEmpty())
                return "rc=404";
            rename(item, name);
            return "rc=200&id=" + item.id + "&dt=" + iso(item.modified);
        }
        if (op.equals("update")) {
            if (item == null || type != PAGE)
                return "rc=404";
            if (!name.isEmpty() && !name.equals(item.name))
                rename(item, name);
            setText(item, text);
            return "rc=200&id=" + item.id + "&dt=" + iso(item.modified);
        }
        if (!op.equals("create") && !op.equals("check"))
            return "rc=400";
        if (item == null || op.equals("create")) {
            Item parent = type == NOTEBOOK ? root : find(form.getOrDefault("parentid", ""));
            if (parent == null || !canHold(parent.type, type) || name.isEmpty())
                return "rc=404";
            item = add(parent, type, name, text);
        }
        return "rc=200&id=" + item.id + "&dt=" + iso(item.modified);
    }

    /** The root holds notebooks, notebooks and section groups hold section groups and sections, sections pages. */
    static boolean canHold(int parent, int child) {
        if (child == NOTEBOOK)
            return parent == 0;
        if (child == PAGE)
            return parent == SECTION;
        return parent == NOTEBOOK || parent == SECTION_GROUP;
    }

    /** The content of the multipart part named "file". */
    static String filePart(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                String content = part.substring(headersEnd + 4);
                return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            }
        }
        throw new IllegalArgumentException("no file part");
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query == null)
            return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        SyncServer server = new SyncServer(args.length > 1 ? args[1] : "DESKTOP");
        server.start(port, 18080);
        System.out.println("sync server " + server.record() + " (HTTP /v1, UDP search on 18080); Ctrl-C stops it");
    }
}
