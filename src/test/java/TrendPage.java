import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A page of OETrend parameters opened in stubs/AppletViewer, its data served by stubs/TrendService
 * from a temporary folder, as a user starts them.
 */
class TrendPage {
    final File folder;
    final int port;
    TrendService service;
    Frame frame;
    OETrend trend;

    /** params are NAME=value; tags and samples are rows of tags.csv and samples.csv. */
    TrendPage(String tags, String samples, String... params) throws Exception {
        folder = Files.createTempDirectory("oetrend").toFile();
        write("tags.csv", "uri,name,units,yMin,yMax,digital\n" + tags);
        write("samples.csv", "uri,seconds,value,quality\n" + samples);
        // A fixed 600 by 400, so every page lays out the same.
        StringBuilder page = new StringBuilder("<html><body>\n<applet code=\"OETrend.class\" width=\"600\" height=\"400\">\n");
        for (String param : params) {
            // Split at the first = only, so a value may hold =.
            String[] p = param.split("=", 2);
            page.append("<param name=\"").append(p[0]).append("\" value=\"").append(p[1]).append("\">\n");
        }
        write("page.html", page.append("</applet>\n</body></html>\n").toString());
        // Picked once and used by every service of this page, so a restarted service keeps the
        // applet's address.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    /** Starts the service and opens the page in the viewer. */
    TrendPage open() throws Exception {
        service = new TrendService(port, folder);
        String url = "http://localhost:" + port + "/page.html";
        AppletViewer.main(new String[] {url});
        // The viewer titles its frame with the page URL and adds the applet first and the status
        // label second, hence components 0 and 1.
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals(url))
                frame = f;
        trend = (OETrend) frame.getComponent(0);
        return this;
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Rows of samples.csv for uri from second "from" to "to": the value is 100 plus the second. */
    static String rows(String uri, int from, int to, int step) {
        StringBuilder rows = new StringBuilder();
        // rows("A", -60, 0, 10) gives seven rows, A,-60,40,0 to A,0,100,0.
        for (int t = from; t <= to; t += step)
            rows.append(uri).append(',').append(t).append(',').append(100 + t).append(",0\n");
        return rows.toString();
    }

    void close() throws Exception {
        trend.stop();
        frame.dispose();
        service.close();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (Boolean.TRUE.equals(condition.call()))
                return;
        fail("timed out waiting for " + what);
    }

    Pen pen(int n) {
        return (Pen) trend.pens.elementAt(n - 1);
    }

    Sample last(int pen) {
        return (Sample) pen(pen).getSamples().lastElement();
    }

    /** The details label of a pen: column 0 name, 1 time, 2 value. */
    Label detail(int pen, int column) {
        // Three labels a pen, pens one after another.
        return (Label) trend.trendDetails.getComponent((pen - 1) * 3 + column);
    }

    String status() {
        return ((Label) frame.getComponent(1)).getText();
    }

    Button button(String name) {
        return (Button) find(trend.trendControls, name);
    }

    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            Component found = child instanceof Container ? find((Container) child, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Posts a mouse event to the component, as a user's arrives. */
    static void mouse(Component c, int id, int x, int y, int modifiers) {
        // Posted, not dispatched, so it is handled on the event thread in order with the applet's
        // own events.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void click(Component c) {
        mouse(c, MouseEvent.MOUSE_CLICKED, 2, 2, 0);
    }

    /** The trend's plot as painted now, on the event thread. */
    BufferedImage paint() throws Exception {
        TrendGraphics g = trend.trendGraphics;
        BufferedImage image = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            Graphics graphics = image.getGraphics();
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            g.paint(graphics);
            graphics.dispose();
        });
        return image;
    }

    /** Pixels of the colour rgb inside the trend area of the image. */
    int count(BufferedImage image, int rgb) {
        Rectangle r = trend.trendGraphics.trendArea;
        int n = 0;
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }
}
