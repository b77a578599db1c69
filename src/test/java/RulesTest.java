/*
 * Checks the pieces OETrend's jobs rest on, without a window: time spans, limit colours and
 * crossings, sample storage and zoom, Y axis ranges, the HTTP exchange with the service and the
 * parsing of its XML answers. One OETrend with a 60 s XTIME is made once and shared, and pens
 * built on it trim to that window. The private deltaTimeToSeconds is reached by reflection, and
 * the exchange runs against a one-shot local socket server that replies with fixed bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import nanoxml.XMLElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    private static OETrend trend;

    @BeforeClass
    public static void applet() {
        trend = new OETrend();
        // storeData trims against this 60 s window in penSamplesAreOrderedTrimmedAndZoomed.
        trend.xTimeSeconds = 60;
    }

    private static XMLElement xml(String text) {
        XMLElement x = new XMLElement();
        // The text is parsed from offset 0 into this element.
        x.parseString(text, 0);
        return x;
    }

    private static Sample sample(double value, int quality) {
        // Timestamps are the current time, and the tests read only value and quality.
        return new Sample(value, new Date(), quality);
    }

    private static double[] values(Pen pen) {
        double[] values = new double[pen.getSamples().size()];
        for (int i = 0; i < values.length; i++)
            values[i] = ((Sample) pen.getSamples().elementAt(i)).value;
        return values;
    }

    @Test
    public void timeSpansCountSecondsWithOrWithoutAUnit() throws Exception {
        // deltaTimeToSeconds is private, so it is made accessible.
        Method seconds = OETrend.class.getDeclaredMethod("deltaTimeToSeconds", String.class);
        seconds.setAccessible(true);
        assertEquals(30L, seconds.invoke(trend, "30"));
        // Surrounding spaces are ignored, and s means seconds.
        assertEquals(45L, seconds.invoke(trend, " 45s "));
        assertEquals(600L, seconds.invoke(trend, "10m"));
        // Units are case-insensitive: 2 hours is 7200 s.
        assertEquals(7200L, seconds.invoke(trend, "2H"));
        assertEquals(86400L, seconds.invoke(trend, "1d"));
        // The cast passes one null argument instead of a null argument array, and null counts as 0
        // seconds.
        assertEquals(0L, seconds.invoke(trend, (Object) null));
    }

    @Test
    public void limitBandsAndTheirCrossings() {
        Pen pen = new Pen(1, "A", null, trend);
        pen.fgColor = Color.green;
        pen.fgColorBadQuality = Color.gray;
        pen.hihiLimit = 90.0;
        pen.hiLimit = 80.0;
        pen.loLimit = 30.0;
        pen.loloLimit = 20.0;
        pen.hihiColor = Color.red;
        pen.hiColor = Color.yellow;
        pen.loColor = Color.cyan;
        pen.loloColor = Color.blue;
        // A value on a limit counts as past it; a bad-quality sample keeps the bad-quality colour.
        assertEquals(Color.red, pen.getPenColor(sample(90, 0)));
        assertEquals(Color.yellow, pen.getPenColor(sample(85, 0)));
        assertEquals(Color.green, pen.getPenColor(sample(50, 0)));
        assertEquals(Color.cyan, pen.getPenColor(sample(30, 0)));
        assertEquals(Color.blue, pen.getPenColor(sample(5, 0)));
        assertEquals(Color.gray, pen.getPenColor(sample(95, 1)));

        // Crossings are listed in the order the line meets them, each in the colour of the band
        // the line comes from.
        VirtualSample[] up = pen.getVirtualSamples(sample(50, 0), sample(95, 0));
        // A rise from 50 to 95 crosses only H and HH. Slots 0 and 1 stay empty, slot 2 holds 80 in
        // the normal green it leaves, and slot 3 holds 90 in yellow.
        assertNull(up[0]);
        assertNull(up[1]);
        assertEquals(80, up[2].value, 0);
        assertEquals(Color.green, up[2].color);
        assertEquals(90, up[3].value, 0);
        assertEquals(Color.yellow, up[3].color);
        // A fall from 95 to 10 crosses all four limits in the order 90, 80, 30, 20, each coloured
        // by the band above it.
        VirtualSample[] down = pen.getVirtualSamples(sample(95, 0), sample(10, 0));
        double[] limits = {90, 80, 30, 20};
        Color[] colours = {Color.red, Color.yellow, Color.green, Color.cyan};
        for (int i = 0; i < 4; i++) {
            assertEquals(limits[i], down[i].value, 0);
            assertEquals(colours[i], down[i].color);
        }

        // A digital pen ignores its limits, so 95 takes the normal colour.
        pen.digitalData = 1;
        assertEquals(Color.green, pen.getPenColor(sample(95, 0)));
    }

    @Test
    public void penSamplesAreOrderedTrimmedAndZoomed() {
        Pen pen = new Pen(1, "A", null, trend);
        pen.fgColor = Color.green;
        // Out of order; 30000 is more than XTIME (60 s) before the newest and is trimmed.
        pen.storeData(DataSetLite.parseXML(xml("<a><DataSetLite><penId>1</penId><rows>4</rows>"
            + "<timestamps>100000,30000,40000,70000</timestamps><values>4,1,2,3</values>"
            + "<quality>0,0,0,0</quality></DataSetLite></a>"))[0]);
        // After sorting by time, 40000, 70000 and 100000 remain: the newest minus 60000 is 40000,
        // which stays, while 30000 is dropped.
        assertArrayEquals(new double[] {2, 3, 4}, values(pen), 0);
        // At 60000 the expected sample is the one at 70000 (value 3); before all samples, at 0, it
        // is the earliest (value 2).
        assertEquals(3, pen.getDetailSample(new Date(60000)).value, 0);
        assertEquals(2, pen.getDetailSample(new Date(0)).value, 0);

        // The zoom keeps samples strictly inside the times, and none when none is in the values.
        pen.setZoom(new Date(40000), new Date(100000), 10, 0);
        assertArrayEquals(new double[] {3}, values(pen), 0);
        assertEquals(10, pen.getMax(), 0);
        pen.setZoom(new Date(0), new Date(200000), 100, 50);
        assertEquals(0, pen.getSamples().size());
        // unZoom restores the full stored set.
        pen.unZoom();
        assertArrayEquals(new double[] {2, 3, 4}, values(pen), 0);
    }

    @Test
    public void yAxisRanges() {
        YAxis axis = new YAxis(YAxis.STYLE_NORMALISED);
        // A minimum above the maximum gives no valid axis and no grid lines.
        axis.setData(1, 0, 200);
        assertFalse(axis.isValid());
        assertEquals(0, axis.getNumAxes());

        // The normalised style widens 3..97 to 0..100 with 11 lines, one every 10, and the last
        // line sits at 200, the third argument.
        axis.setData(3, 97, 200);
        assertEquals(0, axis.getAxisDataMin(), 0);
        assertEquals(100, axis.getAxisDataMax(), 0);
        assertEquals(11, axis.getNumAxes());
        assertEquals(200, axis.getAxes()[10], 0);
        // Equal bounds are spread to -1..1.
        axis.setData(0, 0, 200);
        assertEquals(-1, axis.getAxisDataMin(), 0);
        assertEquals(1, axis.getAxisDataMax(), 0);

        // When zoomed, the bounds are kept as given.
        axis.setZoom(true);
        axis.setData(3, 97, 200);
        assertEquals(3, axis.getAxisDataMin(), 0);
        assertEquals(97, axis.getAxisDataMax(), 0);

        // A digital axis is 0..1 with 2 lines, whatever the data.
        axis.setIsDigital(true);
        axis.setData(3, 97, 200);
        assertEquals(0, axis.getAxisDataMin(), 0);
        assertEquals(1, axis.getAxisDataMax(), 0);
        assertEquals(2, axis.getNumAxes());
    }

    /** The answer of the web method M when a server replies with these bytes. */
    private static byte[] answer(String reply) throws Exception {
        // Port 0 takes any free port.
        try (ServerSocket server = new ServerSocket(0)) {
            OETrend applet = new OETrend();
            applet.toolkitHost = "localhost";
            applet.toolkitPort = server.getLocalPort();
            applet.toolkitFile = "/s";
            // The thread reads the request headers up to the blank line, then the 3 characters of
            // the body q=1, then writes the reply and closes. The close is what ends a body that
            // has no Content-Length.
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ASCII"));
                    for (String line; !(line = in.readLine()).isEmpty(); ) { }
                    in.read(new char[3]);
                    s.getOutputStream().write(reply.getBytes("ASCII"));
                } catch (IOException e) { }
            }).start();
            return applet.consumeWebToolkitService("M", "q=1");
        }
    }

    @Test
    public void failedAnswersAreNoData() throws Exception {
        // Without a Content-Length the body ends with the connection; cut short of it, it is lost.
        assertEquals("<a/>", new String(answer("HTTP/1.0 200 OK\r\n\r\n<a/>"), "ASCII"));
        assertNull(answer("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n<a/>"));

        // A history answer that is no XML fails the load, and the controls come back.
        boolean[] enabled = {false};
        // The service answer is replaced by a plain-text error page, and enableControls only
        // records the last flag.
        OETrend applet = new OETrend() {
            public byte[] consumeWebToolkitService(String webMethod, String query) {
                return "Service Unavailable".getBytes();
            }
            public void enableControls(boolean flag) {
                enabled[0] = flag;
            }
        };
        applet.pens = new Vector();
        applet.pens.addElement(new Pen(1, null, "A", applet));
        try {
            // run() is called on this thread, and a RuntimeException from the failed load is
            // tolerated as long as the controls were enabled.
            new HistoryHandler(applet, 0, 1000).run();
        } catch (RuntimeException e) { }
        assertTrue(enabled[0]);
    }

    @Test
    public void serviceAnswersAreParsed() {
        // A bad number ends its list; the other elements are still read.
        DataSetLite ds = DataSetLite.parseXML(xml("<ArrayOfDataSetLite><DataSetLite><penId>7</penId><rows>3</rows>"
            + "<timestamps>1000,2000,3000</timestamps><values>1.5,oops,3</values><quality>0,1,0</quality>"
            + "<sendTime>4000</sendTime><digitalData>1</digitalData></DataSetLite></ArrayOfDataSetLite>"))[0];
        // penId stays a string.
        assertEquals("7", ds.penId);
        assertEquals(1.5, ds.values[0], 0);
        // oops is null, and so is the valid 3 after it, while quality and timestamps are read in
        // full.
        assertNull(ds.values[1]);
        assertNull(ds.values[2]);
        assertEquals(1, ds.quality[1].intValue());
        assertEquals(3000, ds.timestamps[2].getTime());
        assertEquals(1, ds.digitalData);

        PenRegDetails[] reg = PenRegDetails.parseXML(xml("<ArrayOfPenRegDetails><PenRegDetails><status>0</status>"
            + "<penId>1</penId><name>N</name><units>kg</units><yMax>bad</yMax><yMin>-5</yMin></PenRegDetails>"
            + "<PenRegDetails><status>2</status><statusText>Unknown tag X</statusText></PenRegDetails></ArrayOfPenRegDetails>"));
        assertEquals("kg", reg[0].units);
        // yMax bad is not valid while yMin -5 is read, and a refused entry carries only its status
        // and text.
        assertFalse(reg[0].ValidYMax());
        assertEquals(-5, reg[0].yMin, 0);
        assertEquals(2, reg[1].status);
        assertEquals("Unknown tag X", reg[1].statusText);

        PenLimitDetails limits = PenLimitDetails.parseXML(xml("<ArrayOfPenLimitDetails><PenLimitDetails>"
            + "<penId>2</penId><hihi>90</hihi><lo>x</lo></PenLimitDetails></ArrayOfPenLimitDetails>"))[0];
        assertEquals("2", limits.penId);
        assertEquals(90, limits.hihi, 0);
        // lo x is not valid and hi is absent, so neither validHi nor validLo holds.
        assertFalse(limits.validHi() || limits.validLo());

        // The result has one slot per child element: matching string children fill it from the
        // front, and the other element leaves the last slot null.
        assertArrayEquals(new String[] {"1", "3", null}, XMLToStringArray.parseXML(
            xml("<ArrayOfString><string>1</string><other/><string>3</string></ArrayOfString>"), "string"));
    }
}
