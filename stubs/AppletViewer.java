/*
 * Stand-in for the applet host (a browser's applet plug-in or an applet viewer), which can't be
 * had on this JDK. It reads a page, creates the class named by its first <applet> tag, gives it
 * an AppletStub and an AppletContext, shows it in a window and calls init() and start(); closing
 * the window calls stop() and destroy(). Like a browser's plug-in, it keeps the cookies that
 * servers set and sends them back. It does the host's part and no more: no archive jars, no
 * security manager, no menus.
 *
 * Run: java -cp "target/classes:target/lib/*" stubs/AppletViewer.java URL
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"deprecation", "removal"})
public class AppletViewer implements AppletStub, AppletContext {
    private static final Pattern ATTRIBUTE =
        Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL page;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Frame frame = new Frame();
    private final Label status = new Label();
    private Applet applet;

    public static void main(String[] args) throws Exception {
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(new CookieManager());
        new AppletViewer(new URL(args[0])).open();
    }

    AppletViewer(URL page) {
        this.page = page;
    }

    private void open() throws Exception {
        String html = read(page);
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find())
            throw new IllegalArgumentException("no <applet> tag in " + page);
        Map<String, String> attributes = attributes(tag.group(1));
        int end = html.toLowerCase().indexOf("</applet", tag.end());
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE)
            .matcher(html.substring(tag.end(), end < 0 ? html.length() : end));
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            if (p.get("name") != null)
                params.put(p.get("name").toLowerCase(), p.get("value"));
        }

        String code = attributes.get("code");
        if (code.endsWith(".class"))
            code = code.substring(0, code.length() - ".class".length());
        applet = (Applet) Class.forName(code).newInstance();
        applet.setStub(this);

        frame.setTitle(page.toString());
        frame.add(applet, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        appletResize(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(s);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
    }

    private static String read(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // AppletStub

    public boolean isActive() {
        // Always true here; under a real applet host, isActive is true only from just before
        // start() until just before stop().
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch (Exception e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        applet.setSize(width, height);
        frame.pack();
    }

    // AppletContext

    public void showStatus(String text) {
        status.setText(text);
        System.out.println(text);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    // Gives null for every URL, where a real AppletContext returns a clip for it.
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    // Gives null for every name, even this applet's, where a real AppletContext returns the page's
    // applet of that name.
    public Applet getApplet(String name) {
        return null;
    }

    // Empty here, where a real AppletContext lists the page's applets, this one included.
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>emptyList());
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
