/*
 * Stand-in for the web toolkit trend service and the plant data behind it, which can't be had
 * here. It answers the web methods that OETrend calls (AddPens, ResolveLimitPens,
 * RefreshHistoricalPens, GetHistoricalDataLite, RefreshRealtimePensLite) from two data files in
 * its folder, and serves the folder's files (the page) to GET requests:
 *   tags.csv     uri,name,units,yMin,yMax,digital   one row a tag, empty fields allowed
 *   samples.csv  uri,seconds,value,quality          seconds from the service's start (negative:
 *                                                    the past); quality 0 is good
 * A sample is due once its time has come, and only due samples are answered. Registered pens,
 * xTime, history windows and realtime progress are kept per ASP.NET_SessionId cookie.
 * It writes its own HTTP, because the applet reads the headers Set-Cookie and WebToolkitSessionId
 * with their exact case, which com.sun.net.httpserver does not keep.
 *
 * Run: java stubs/TrendService.java [port] [folder]     (defaults: 8080 and stubs)
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loads tags.csv into tag rows keyed by URI and samples.csv into per-URI sample lists sorted by
 * time, then accepts loopback connections on a background thread and handles each on its own
 * thread. A handler reads a single request: GET returns a file from the folder, and any other
 * method takes the object's lock, picks or creates the cookie session, and passes the path's last
 * segment and the form body to call. Call's XML reply carries both session headers, a name call
 * does not answer gets 404, an exception while handling gets 400, and the socket is then closed.
 */
public class TrendService {
    private static final String[] LIMITS = {"hihi", "hi", "lo", "lolo"};
    private static final String[] TAG_FIELDS = {"uri", "name", "units", "yMin", "yMax"};

    static class Sample {
        long time;
        String value, quality;
    }

    static class Pen {
        String real, hist;
        long from, to;
        long lastPoll = -1;
    }

    static class Session {
        Map<String, Pen> pens = new HashMap<String, Pen>();
        long xTime;
        int lastPenId;
    }

    private final File folder;
    private final long start = System.currentTimeMillis();
    private final String webToolkitSessionId = UUID.randomUUID().toString();
    private final Map<String, String[]> tags = new HashMap<String, String[]>();
    private final Map<String, List<Sample>> samples = new HashMap<String, List<Sample>>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final ServerSocket server;
    private final Thread acceptor;

    public static void main(String[] args) throws IOException {
        new TrendService(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                         new File(args.length > 1 ? args[1] : "stubs"));
    }

    TrendService(int port, File folder) throws IOException {
        this.folder = folder;
        for (String[] row : csv("tags.csv"))
            tags.put(row[0], row);
        for (String[] row : csv("samples.csv")) {
            Sample s = new Sample();
            s.time = start + Math.round(Double.parseDouble(row[1]) * 1000);
            s.value = row[2];
            s.quality = row[3];
            if (!samples.containsKey(row[0]))
                samples.put(row[0], new ArrayList<Sample>());
            samples.get(row[0]).add(s);
        }
        for (List<Sample> list : samples.values())
            Collections.sort(list, (a, b) -> Long.compare(a.time, b.time));

        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                }
            }
        });
        acceptor.start();
        System.out.println("TrendService on http://localhost:" + port + "/ with data from " + folder);
    }

    // Returns once the port is free: the socket is released when the accepting thread leaves it.
    void close() throws Exception {
        server.close();
        acceptor.join();
    }

    private List<String[]> csv(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(folder, name).toPath())) {
            String[] row = line.trim().split(",", -1);
            if (row.length > 1 && !row[0].equals("uri"))
                rows.add(row);
        }
        return rows;
    }

    // One request a connection: the request line, the headers, then Content-Length bytes of body.
    private void handle(Socket socket) {
        try {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String[] request = line(in).split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String h = line(in); !h.isEmpty(); h = line(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                String length = headers.get("content-length");
                byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
                in.readFully(body);
                String path = new URI(request[1]).getPath();
                String method = path.substring(path.lastIndexOf('/') + 1);

                if (request[0].equals("GET")) {
                    File file = new File(folder, path);
                    if (!file.isFile())
                        respond(socket, "404 Not Found", "text/plain", "no such file".getBytes(), "");
                    else {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        respond(socket, "200 OK", type != null ? type : "application/octet-stream",
                                Files.readAllBytes(file.toPath()), "");
                    }
                    return;
                }
                synchronized (this) {
                    String id = session(headers.get("cookie"));
                    String xml = call(method, form(new String(body, "ISO-8859-1")), sessions.get(id));
                    if (xml == null)
                        respond(socket, "404 Not Found", "text/plain", ("no web method " + method).getBytes(), "");
                    else
                        respond(socket, "200 OK", "text/xml; charset=utf-8", xml.getBytes("UTF-8"),
                                "WebToolkitSessionId: " + webToolkitSessionId + "\r\n"
                                + "Set-Cookie: ASP.NET_SessionId=" + id + "; path=/\r\n");
                }
            } catch (Exception e) {
                respond(socket, "400 Bad Request", "text/plain", String.valueOf(e).getBytes(), "");
            } finally {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("request ends early");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private static void respond(Socket socket, String status, String type, byte[] body, String headers) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                   + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    // The request's session, or a new one when it brings no known ASP.NET_SessionId cookie.
    private String session(String cookies) {
        if (cookies != null)
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("ASP.NET_SessionId") && pair.length > 1 && sessions.containsKey(pair[1]))
                    return pair[1];
            }
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session());
        return id;
    }

    // A form-encoded body: a repeated name is an array.
    private static Map<String, List<String>> form(String body) throws Exception {
        Map<String, List<String>> form = new HashMap<String, List<String>>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!form.containsKey(name))
                form.put(name, new ArrayList<String>());
            form.get(name).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static List<String> list(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values != null ? values : Collections.<String>emptyList();
    }

    // Answers a web method, or null when there is none of that name.
    private String call(String method, Map<String, List<String>> form, Session session) {
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        List<String> ids = list(form, "penIDs");

        if (method.equals("AddPens")) {
            session.xTime = seconds(form.get("xTime").get(0)) * 1000L;
            xml.append("<ArrayOfPenRegDetails>\n");
            List<String> real = list(form, "realURIs"), hist = list(form, "histURIs"), resolve = list(form, "resolveURIs");
            for (int i = 0; i < real.size(); i++) {
                String unknown = null;
                for (String uri : new String[] {real.get(i), hist.get(i), resolve.get(i)})
                    if (!uri.isEmpty() && !samples.containsKey(uri))
                        unknown = uri;
                xml.append("<PenRegDetails>");
                if (unknown != null) {
                    element(xml, "status", "1");
                    element(xml, "statusText", "Unknown tag " + unknown);
                } else {
                    Pen pen = new Pen();
                    pen.real = real.get(i);
                    pen.hist = hist.get(i);
                    String id = String.valueOf(++session.lastPenId);
                    session.pens.put(id, pen);
                    element(xml, "status", "0");
                    element(xml, "penId", id);
                }
                String[] tag = tags.get(resolve.get(i));
                if (tag != null)
                    for (int f = 1; f < TAG_FIELDS.length; f++)
                        element(xml, TAG_FIELDS[f], f < tag.length ? tag[f] : "");
                xml.append("</PenRegDetails>\n");
            }
            return xml.append("</ArrayOfPenRegDetails>").toString();
        }
        if (method.equals("ResolveLimitPens")) {
            xml.append("<ArrayOfPenLimitDetails>\n");
            for (int i = 0; i < ids.size(); i++) {
                xml.append("<PenLimitDetails>");
                element(xml, "penId", ids.get(i));
                for (int l = 0; l < LIMITS.length; l++) {
                    Sample latest = null;
                    for (Sample s : due(list(form, "limit" + (l + 1) + "URIs").get(i), Long.MIN_VALUE, now))
                        latest = s;
                    if (latest != null)
                        element(xml, LIMITS[l], latest.value);
                }
                xml.append("</PenLimitDetails>\n");
            }
            return xml.append("</ArrayOfPenLimitDetails>").toString();
        }
        if (method.equals("RefreshHistoricalPens")) {
            long from = Long.parseLong(form.get("starttime").get(0));
            long to = Long.parseLong(form.get("endtime").get(0));
            if (from == 0 && to == 0) {
                to = now;
                from = now - session.xTime;
            }
            xml.append("<ArrayOfString>\n");
            for (String id : ids) {
                Pen pen = session.pens.get(id);
                if (pen != null && !pen.hist.isEmpty()) {
                    pen.from = from;
                    pen.to = to;
                    element(xml, "string", id);
                }
            }
            return xml.append("</ArrayOfString>").toString();
        }
        if (method.equals("GetHistoricalDataLite") || method.equals("RefreshRealtimePensLite")) {
            boolean realtime = method.equals("RefreshRealtimePensLite");
            xml.append("<ArrayOfDataSetLite>\n");
            for (String id : ids) {
                Pen pen = session.pens.get(id);
                String uri = pen == null ? "" : realtime ? pen.real : pen.hist;
                List<Sample> rows;
                if (!realtime)
                    rows = due(uri, pen == null ? 0 : pen.from, pen == null ? -1 : Math.min(pen.to, now));
                else if (pen == null || pen.lastPoll >= 0)
                    rows = due(uri, pen == null ? 0 : pen.lastPoll + 1, now);
                else {
                    rows = due(uri, Long.MIN_VALUE, now);
                    rows = rows.subList(Math.max(0, rows.size() - 1), rows.size());
                }
                if (realtime && pen != null)
                    pen.lastPoll = now;
                dataSet(xml, id, uri, rows, now);
            }
            return xml.append("</ArrayOfDataSetLite>").toString();
        }
        return null;
    }

    // The samples of uri whose time lies in [from, to]; callers keep "to" at most the request's now.
    private List<Sample> due(String uri, long from, long to) {
        List<Sample> rows = new ArrayList<Sample>();
        if (samples.containsKey(uri))
            for (Sample s : samples.get(uri))
                if (s.time >= from && s.time <= to)
                    rows.add(s);
        return rows;
    }

    private void dataSet(StringBuilder xml, String id, String uri, List<Sample> rows, long now) {
        StringBuilder times = new StringBuilder(), values = new StringBuilder(), quality = new StringBuilder();
        for (Sample s : rows) {
            String comma = times.length() > 0 ? "," : "";
            times.append(comma).append(s.time);
            values.append(comma).append(s.value);
            quality.append(comma).append(s.quality);
        }
        String[] tag = tags.get(uri);
        xml.append("<DataSetLite>");
        element(xml, "penId", id);
        element(xml, "rows", String.valueOf(rows.size()));
        element(xml, "timestamps", times.toString());
        element(xml, "values", values.toString());
        element(xml, "quality", quality.toString());
        element(xml, "sendTime", String.valueOf(now));
        element(xml, "digitalData", tag != null && tag.length > 5 && tag[5].equals("1") ? "1" : "0");
        xml.append("</DataSetLite>\n");
    }

    // Appends <name>text</name>, or nothing for empty text.
    private static void element(StringBuilder xml, String name, String text) {
        if (!text.isEmpty())
            xml.append('<').append(name).append('>')
               .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
               .append("</").append(name).append('>');
    }

    // A time span: a number with an optional unit s, m, h or d.
    private static long seconds(String span) {
        span = span.trim().toLowerCase();
        int unit = "smhd".indexOf(span.charAt(span.length() - 1));
        long[] multiplier = {1, 60, 60 * 60, 60 * 60 * 24};
        return unit < 0 ? Long.parseLong(span) : Long.parseLong(span.substring(0, span.length() - 1)) * multiplier[unit];
    }
}
