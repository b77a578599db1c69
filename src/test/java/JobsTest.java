/*
 * Checks OETrend from the outside, one user job per test. Each test builds a TrendPage of tags,
 * samples and applet parameters and opens it against a local service. It then polls with
 * TrendPage.waitFor, for up to 15 seconds, until the applet's background work shows in pens,
 * detail labels, buttons or painted pixels, and only then asserts. Input is posted to the system
 * event queue as a user's would be, so a test that must prove nothing happened first flushes that
 * queue with an empty invokeAndWait. The page field holds the one open page, and the After method
 * closes it so no window or service outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** One test a job of ../shared/JOBS.md, each through the applet in the host and service stand-ins. */
public class JobsTest {
    /**
     * openWithoutSamples closes the page held here and puts a new one in its place, so the After
     * method closes the latest page.
     */
    private TrendPage page;

    @After
    public void close() throws Exception {
        // JUnit makes a new JobsTest for each test, so page is still null here when open threw
        // before the assignment.
        if (page != null)
            page.close();
    }

    private void open(String tags, String samples, String... params) throws Exception {
        page = new TrendPage(tags, samples, params).open();
    }

    @Test
    public void startFromThePage() throws Exception {
        // The pens are declared as 1 and 3, with no pen 2, and pen 3 has no colour parameter.
        open("B,Beta,,,,0\n", TrendPage.rows("A", -60, 0, 10) + TrendPage.rows("B", -60, 0, 10),
             "PEN1R=A", "PEN1NAME=Level", "PEN1COLOR=FF8000", "PEN3H=B", "PEN3D=B",
             "XTIME=300", "REFRESHINTERVAL=2", "BGCOLOR=102030");
        OETrend trend = page.trend;
        assertEquals(2, trend.pens.size());
        // The pen from the PEN3 parameters sits second in the list and is expected to be numbered
        // 2, so numbering follows list position, not the parameter's digit.
        assertEquals(2, page.pen(2).penNumber);
        // With no PEN3COLOR, the expected default trace colour is white.
        assertEquals(Color.white, page.pen(2).fgColor);
        assertEquals(new Color(0xFF8000), page.pen(1).fgColor);
        // XTIME=300 has no unit, so it counts as 300 seconds.
        assertEquals(300, trend.xTimeSeconds);
        assertEquals(2, trend.dataRefreshSeconds);
        // BGCOLOR sets the background of the plot component.
        assertEquals(new Color(0x102030), trend.trendGraphics.getBackground());
        assertSame(trend, trend.trendControls.getParent());
        assertSame(trend, trend.trendGraphics.getParent());
        // Each pen has three labels (name, time, value), the layout TrendPage.detail indexes as
        // (pen - 1) * 3 + column, so 2 pens give 6.
        assertEquals(6, trend.trendDetails.getComponentCount());
        // The labels are polled rather than read at once: pen 1 is expected to show its PEN1NAME,
        // and pen 2 the name Beta that tags.csv gives tag B.
        TrendPage.waitFor("the details rows", () ->
            page.detail(1, 0).getText().equals("Level") && page.detail(2, 0).getText().equals("Beta"));
    }

    @Test
    public void registerPens() throws Exception {
        // A is a known tag with units kg, yMin 0 and yMax 200, while Nope appears in neither CSV
        // file.
        open("A,Alpha,kg,0,200,0\n", TrendPage.rows("A", -60, 0, 10), "PEN1R=A", "PEN1D=A", "PEN2R=Nope");
        // The refused pen's value label, column 2, carries the status text for the unknown tag.
        TrendPage.waitFor("the refused pen's status", () -> "Unknown tag Nope".equals(page.detail(2, 2).getText()));
        assertEquals("Alpha", page.detail(1, 0).getText());
        assertEquals("kg", page.pen(1).units);
        assertTrue(page.pen(1).hasYMax());
        assertNotEquals(0, page.pen(2).status);

        // With the service closed, a stop and start of the applet is expected to fail its
        // registration, and that shows on the viewer's status line, frame component 1, which
        // showStatus sets.
        page.service.close();
        page.trend.stop();
        page.trend.start();
        TrendPage.waitFor("the status line", () -> "Failed to register pens".equals(page.status()));
    }

    @Test
    public void limitsColourTheTraceByBand() throws Exception {
        // B's values from -50 s to 0 s are 50, 85, 95, 95 with quality 1, 25 and 15: one in each
        // limit band plus one bad-quality sample. The limit tags each have a single row at -60 s:
        // HH 90, H 80, L 30, LL 20.
        String b = "B,-50,50,0\nB,-40,85,0\nB,-30,95,0\nB,-20,95,1\nB,-10,25,0\nB,0,15,0\n";
        String limits = "HH,-60,90,0\nH,-60,80,0\nL,-60,30,0\nLL,-60,20,0\n";
        open("", TrendPage.rows("A", -50, 0, 10) + b + limits, "PEN1H=A", "PEN2H=B", "XTIME=120",
             "PEN2LIMIT1=HH", "PEN2LIMIT2=H", "PEN2LIMIT3=L", "PEN2LIMIT4=LL", "PEN2COLOR=00FF00",
             "PEN2QUALITYCOLOR=808080", "PEN2HIHICOLOR=FF0000", "PEN2HICOLOR=FFFF00",
             "PEN2LOCOLOR=00FFFF", "PEN2LOLOCOLOR=0000FF");
        // Six samples mean all of B's rows are stored.
        TrendPage.waitFor("pen 2's history", () -> page.pen(2).getSamples().size() == 6);
        Pen pen = page.pen(2);
        // Each limit value is taken from the sample of the limit tag named by PEN2LIMITn.
        assertEquals(90.0, pen.hihiLimit, 0);
        assertEquals(80.0, pen.hiLimit, 0);
        assertEquals(30.0, pen.loLimit, 0);
        assertEquals(20.0, pen.loloLimit, 0);
        // A pen without LIMIT parameters keeps null limits.
        assertNull(page.pen(1).hihiLimit);
        // Expected colour per sample: 50 is normal green, 85 is past H so yellow, 95 is past HH so
        // red, the quality 1 sample is grey, 25 is past L so cyan, and 15 is past LL so blue.
        int[] colours = {0x00FF00, 0xFFFF00, 0xFF0000, 0x808080, 0x00FFFF, 0x0000FF};
        for (int i = 0; i < colours.length; i++)
            assertEquals(new Color(colours[i]), ((Sample) pen.getSamples().elementAt(i)).color);
        // Without limits, a sample takes the pen's foreground colour.
        assertEquals(page.pen(1).fgColor, page.last(1).color);
    }

    @Test
    public void historyIsLoadedAndDrawn() throws Exception {
        // A has 31 rows from -300 s to now, 10 s apart, and D is flagged digital in tags.csv and
        // steps 0, 1, 0. XTIME=2m gives a 120 s window.
        open("D,,,,,1\n", TrendPage.rows("A", -300, 0, 10) + "D,-100,0,0\nD,-50,1,0\nD,-10,0,0\n",
             "PEN1H=A", "PEN1COLOR=FF0000", "PEN2H=D", "PEN2COLOR=0000FF", "XTIME=2m");
        // More than 10 of A's samples and all 3 of D's mean the window's history is stored.
        TrendPage.waitFor("the window", () -> page.pen(1).getSamples().size() > 10 && page.trend.endtime != null
                          && page.pen(2).getSamples().size() == 3);
        // 2m is read as 120 s, so the window starts 120000 ms before it ends.
        assertEquals(page.trend.endtime.getTime() - 120000, page.trend.starttime.getTime());
        // A 120 s window holds at most the 13 rows from -120 s to 0 s.
        assertTrue(page.pen(1).getSamples().size() <= 13);
        // The newest row is at 0 s, and rows gives it the value 100 + 0.
        assertEquals(100.0, page.last(1).value, 0);
        assertTrue(page.pen(2).isDigitalData());
        // Each trace must leave pixels of exactly its PENnCOLOR inside the trend area.
        BufferedImage image = page.paint();
        assertTrue(page.count(image, 0xFF0000) > 0);
        assertTrue(page.count(image, 0x0000FF) > 0);
    }

    @Test
    public void realtimeSamplesArriveBehindOtherPens() throws Exception {
        // H1 is history only and Nope is refused. A has a row every second up to now, plus rows at
        // +1 s (150) and +2 s (177, quality 1) that lie in the future when the page opens, so they
        // are expected to come in as realtime samples.
        open("A,Alpha,kg,,,0\n", TrendPage.rows("H1", -30, 0, 10) + TrendPage.rows("A", -30, 0, 1)
             + "A,1,150,0\nA,2,177,1\n",
             "PEN1H=H1", "PEN2R=Nope", "PEN3R=A", "PEN3H=A", "PEN3D=A", "REFRESHINTERVAL=1s", "XTIME=60");
        // The value label is expected to show the value, the tag's units and a ? for the quality 1
        // sample.
        TrendPage.waitFor("the realtime samples", () -> "177.0 kg ?".equals(page.detail(3, 2).getText()));
        assertEquals(1, page.last(3).quality.intValue());
        // The 60 s XTIME window keeps pen 3's oldest sample within a minute of its newest.
        assertTrue(((Sample) page.pen(3).getSamples().elementAt(0)).timestamp.getTime()
                   >= page.last(3).timestamp.getTime() - 60000);
        page.paint();
        assertEquals(1, page.trend.trendGraphics.direction[2]);
    }

    @Test
    public void pageThroughHistory() throws Exception {
        // Rows run from -300 s to +30 s every 5 s, so realtime samples keep coming for 30 s while
        // the test pages.
        open("", TrendPage.rows("A", -300, 30, 5), "PEN1R=A", "PEN1H=A", "XTIME=60", "REFRESHINTERVAL=1s");
        // In realtime there is no later page, so > and >| are expected to be disabled while << is
        // enabled.
        TrendPage.waitFor("realtime mode", () -> page.trend.starttime != null && page.button("<<").isEnabled()
                          && !page.button(">").isEnabled() && !page.button(">|").isEnabled());
        long start = page.trend.starttime.getTime();

        // One page back is expected to enable >| and > and to load samples no newer than the old
        // window's start.
        TrendPage.click(page.button("<<"));
        TrendPage.waitFor("the page before", () -> page.button(">|").isEnabled()
                          && page.pen(1).getSamples().size() > 0 && page.last(1).timestamp.getTime() <= start);
        assertTrue(page.button(">").isEnabled() && page.button(">>").isEnabled());

        // >| goes back to realtime, so the newest sample passes the old start again and >| is
        // disabled.
        TrendPage.click(page.button(">|"));
        TrendPage.waitFor("realtime again", () -> !page.button(">|").isEnabled()
                          && page.pen(1).getSamples().size() > 0 && page.last(1).timestamp.getTime() > start);
    }

    @Test
    public void jumpToADateAndTime() throws Exception {
        open("", TrendPage.rows("A", -600, 0, 5), "PEN1H=A", "XTIME=60");
        TrendPage.waitFor("the history", () -> page.trend.endtime != null && page.button("?").isEnabled());
        // end is 5 minutes ago, well inside the 10 minutes of rows, which are 5 s apart.
        Date end = new Date(System.currentTimeMillis() - 300000);

        DateTimeDialog dialog = openDialog();
        dialog.datetime.setText(DateFormat.getDateTimeInstance().format(end));
        // dispatchEvent runs the button's listeners on this thread, as a press of OK would.
        dialog.ok.dispatchEvent(new ActionEvent(dialog.ok, ActionEvent.ACTION_PERFORMED, "OK"));
        // Rows are 5 s apart, so a window ending at end has its newest sample in the last 5 s. The
        // default date-time format has no milliseconds, so the parsed end can fall up to a second
        // earlier, and 6000 ms covers both.
        TrendPage.waitFor("the window ending then", () -> page.pen(1).getSamples().size() > 0
                          && page.last(1).timestamp.getTime() <= end.getTime()
                          && page.last(1).timestamp.getTime() > end.getTime() - 6000);

        // Neither Cancel nor unparseable text is expected to replace the history thread.
        Thread history = page.trend.historyThread;
        dialog = openDialog();
        dialog.cancel.dispatchEvent(new ActionEvent(dialog.cancel, ActionEvent.ACTION_PERFORMED, "Cancel"));
        dialog = openDialog();
        dialog.datetime.setText("not a date");
        dialog.ok.dispatchEvent(new ActionEvent(dialog.ok, ActionEvent.ACTION_PERFORMED, "OK"));
        TrendPage.waitFor("no dialog", () -> openDialogs() == 0);
        // Flushing the queue lets any work queued by the OK press run before historyThread is
        // compared.
        EventQueue.invokeAndWait(() -> { });
        assertSame(history, page.trend.historyThread);
    }

    private DateTimeDialog openDialog() throws Exception {
        // Waiting for no dialog first makes the count of one refer to the dialog that this click
        // opens.
        TrendPage.waitFor("no dialog", () -> openDialogs() == 0);
        TrendPage.click(page.button("?"));
        TrendPage.waitFor("the dialog", () -> openDialogs() == 1);
        for (Window w : Window.getWindows())
            if (w instanceof DateTimeDialog && w.isShowing())
                return (DateTimeDialog) w;
        return null;
    }

    private static int openDialogs() {
        int n = 0;
        // Window.getWindows also lists hidden windows and disposed ones not yet collected, so only
        // showing dialogs are counted.
        for (Window w : Window.getWindows())
            if (w instanceof DateTimeDialog && w.isShowing())
                n++;
        return n;
    }

    @Test
    public void dragZoomsAndUnZoomRestores() throws Exception {
        // There are 61 rows, 10 s apart, over the past 10 minutes, all inside the 10m window.
        open("", TrendPage.rows("A", -600, 0, 10), "PEN1H=A", "XTIME=10m");
        TrendPage.waitFor("the history", () -> page.trend.endtime != null && page.button("<<").isEnabled());
        int all = page.pen(1).getSamples().size();
        TrendGraphics graphics = page.trend.trendGraphics;
        Rectangle r = graphics.trendArea;

        // The drag runs from a quarter to a half of the plot's width over nearly its full height.
        // That keeps about a quarter of the 600 s window, some 15 samples, which the range more
        // than 10 and under all / 2 + 2 allows.
        TrendPage.mouse(graphics, MouseEvent.MOUSE_PRESSED, r.x + r.width / 4, r.y + 2, 0);
        TrendPage.mouse(graphics, MouseEvent.MOUSE_DRAGGED, r.x + r.width / 2, r.y + r.height - 2, 0);
        TrendPage.mouse(graphics, MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, r.y + r.height - 2, 0);
        TrendPage.waitFor("the zoom", () -> graphics.isZooming() && page.button("UnZoom").isEnabled());
        int zoomed = page.pen(1).getSamples().size();
        assertTrue(zoomed > 10 && zoomed < all / 2 + 2);
        // dragTime1 and dragTime2 hold the drag's time bounds, and every kept sample lies strictly
        // between them.
        for (Object s : page.pen(1).getSamples())
            assertTrue(((Sample) s).after(graphics.dragTime1) && ((Sample) s).before(graphics.dragTime2));

        TrendPage.click(page.button("UnZoom"));
        TrendPage.waitFor("the unzoom", () -> !graphics.isZooming() && !page.button("UnZoom").isEnabled());
        assertEquals(all, page.pen(1).getSamples().size());

        // The same rectangle dragged the other way zooms the same.
        TrendPage.mouse(graphics, MouseEvent.MOUSE_PRESSED, r.x + r.width / 2, r.y + r.height - 2, 0);
        TrendPage.mouse(graphics, MouseEvent.MOUSE_DRAGGED, r.x + r.width / 4, r.y + 2, 0);
        TrendPage.mouse(graphics, MouseEvent.MOUSE_RELEASED, r.x + r.width / 4, r.y + 2, 0);
        TrendPage.waitFor("the zoom", () -> graphics.isZooming() && page.button("UnZoom").isEnabled());
        assertEquals(zoomed, page.pen(1).getSamples().size());

        // With no samples there is nothing to zoom.
        TrendGraphics empty = openWithoutSamples();
        // The first page's r is reused, as both applets are opened at the same size.
        TrendPage.mouse(empty, MouseEvent.MOUSE_PRESSED, r.x + r.width / 4, r.y + 2, 0);
        TrendPage.mouse(empty, MouseEvent.MOUSE_DRAGGED, r.x + r.width / 2, r.y + r.height - 2, 0);
        TrendPage.mouse(empty, MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, r.y + r.height - 2, 0);
        // Flushing the queue lets the three posted events be handled before the check.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(empty.isZooming());
    }

    private TrendGraphics openWithoutSamples() throws Exception {
        // The current page's window and service are closed before the new page, which has only a
        // refused pen, is opened into page.
        page.close();
        open("", "", "PEN1R=Nope");
        TrendPage.waitFor("the refused pen", () -> "Unknown tag Nope".equals(page.detail(1, 2).getText()));
        return page.trend.trendGraphics;
    }

    @Test
    public void markerShowsTheNearestSamples() throws Exception {
        // Ten rows a minute apart from -540 s to 0 s, with values 100 + second, so -440 to 100.
        open("", TrendPage.rows("A", -540, 0, 60), "PEN1H=A", "XTIME=10m");
        TrendPage.waitFor("the history", () -> page.trend.endtime != null && page.pen(1).getSamples().size() == 10);
        TrendGraphics graphics = page.trend.trendGraphics;
        Rectangle r = graphics.trendArea;
        // The fifth sample, at -300 s with value -200, sits in the middle of the 10 minute window.
        Sample middle = (Sample) page.pen(1).getSamples().elementAt(4);

        // A click 3 pixels right of the middle lies far nearer the -300 s sample than its
        // neighbours 60 s away, so that sample's time and value are expected in pen 1's details.
        TrendPage.mouse(graphics, MouseEvent.MOUSE_CLICKED, r.x + r.width / 2 + 3, r.y + 10, 0);
        TrendPage.waitFor("the marker's sample", () ->
            page.trend.formatDateTimeString(middle.timestamp).equals(page.detail(1, 1).getText()));
        assertEquals("-200.0", page.detail(1, 2).getText());

        // A click at (2, 2), outside the trend area, is expected to clear markerX to -1 and show
        // the newest sample, 100 + 0.
        TrendPage.mouse(graphics, MouseEvent.MOUSE_CLICKED, 2, 2, 0);
        TrendPage.waitFor("the latest sample", () -> "100.0".equals(page.detail(1, 2).getText()));
        assertEquals(-1, graphics.markerX);

        // With no samples a click has no time to mark, and the plot is still painted.
        TrendPage.mouse(openWithoutSamples(), MouseEvent.MOUSE_CLICKED, r.x + 10, r.y + 10, 0);
        EventQueue.invokeAndWait(() -> { });
        // The paint must finish without throwing.
        page.paint();
    }

    @Test
    public void detailsRowsChooseTheAxisPens() throws Exception {
        String data = TrendPage.rows("A", -300, 0, 10);
        // Both pens trace the same samples, in red and blue, so where the lines overlap only one
        // colour can show.
        open("", data, "PEN1H=A", "PEN1COLOR=FF0000", "PEN2H=A", "PEN2COLOR=0000FF", "XTIME=5m");
        TrendPage.waitFor("the history", () -> page.trend.endtime != null && page.pen(2).getSamples().size() > 20);

        // A plain click on pen 2's time label is expected to put pen 2 on the left axis and select
        // it.
        TrendPage.mouse(page.detail(2, 1), MouseEvent.MOUSE_CLICKED, 2, 2, 0);
        TrendPage.waitFor("pen 2 on the left", () -> page.trend.leftPen == 2 && page.trend.selectedPen == 2);
        BufferedImage image = page.paint();
        assertTrue(page.count(image, 0x0000FF) > 0);
        assertEquals(0, page.count(image, 0xFF0000));

        // A shift click on pen 1's name label is expected to put pen 1 on the right axis and
        // select it, leaving pen 2 on the left.
        TrendPage.mouse(page.detail(1, 0), MouseEvent.MOUSE_CLICKED, 2, 2, InputEvent.SHIFT_DOWN_MASK);
        TrendPage.waitFor("pen 1 on the right", () -> page.trend.rightPen == 1 && page.trend.selectedPen == 1);
        assertEquals(2, page.trend.leftPen);
        image = page.paint();
        assertTrue(page.count(image, 0xFF0000) > 0);
        assertEquals(0, page.count(image, 0x0000FF));
    }

    @Test
    public void newServiceSessionRegistersAgain() throws Exception {
        // Rows run to +60 s, so realtime samples keep coming for a minute after the page opens.
        open("", TrendPage.rows("A", -60, 60, 1), "PEN1R=A", "PEN1H=A", "XTIME=60", "REFRESHINTERVAL=1s");
        TrendPage.waitFor("realtime", () -> page.trend.sessionId != null && page.trend.cookie != null
                          && page.pen(1).getSamples().size() > 20);
        String session = page.trend.sessionId;

        page.service.close();
        long restart = System.currentTimeMillis();
        // The new service uses the same port and folder, and the applet is expected to register
        // again with it and get a different session id.
        page.service = new TrendService(page.port, page.folder);
        TrendPage.waitFor("samples from the new service", () -> page.trend.sessionId != null
                          && !page.trend.sessionId.equals(session) && page.pen(1).getSamples().size() > 0
                          && page.last(1).timestamp.getTime() >= restart);
        // Realtime samples must keep arriving at least 2 s after the restart.
        TrendPage.waitFor("realtime goes on", () -> page.last(1).timestamp.getTime() >= restart + 2000);
    }

    @Test
    public void debugWindowShowsRequestsAndAnswers() throws Exception {
        open("", TrendPage.rows("A", -60, 0, 10), "PEN1H=A", "DEBUGWINDOW=true");
        assertSame(page.trend, page.trend.debugWindow.getParent());
        // The XML root of a data answer shows that answers, not only requests, are logged.
        TrendPage.waitFor("the registration", () -> page.trend.debugWindow.getText().contains("<ArrayOfDataSetLite>"));
        String text = page.trend.debugWindow.getText();
        // The log is expected to hold the AddPens request path, the history tag list in its query
        // and a registration answer with status 0.
        assertTrue(text.contains("/OEWebToolkit/TrendService.asmx/AddPens"));
        assertTrue(text.contains("histURIs=A"));
        assertTrue(text.contains("<PenRegDetails><status>0</status>"));
    }

    @Test
    public void backgroundImageReplacesTheGrid() throws Exception {
        // The page is built without being opened, so bg.png is in the served folder before the
        // applet asks for it.
        TrendPage p = new TrendPage("", TrendPage.rows("A", -60, 0, 10), "PEN1H=A", "IMAGEFILE=bg.png");
        BufferedImage background = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = background.getGraphics();
        g.setColor(new Color(0x336699));
        g.fillRect(0, 0, 8, 8);
        ImageIO.write(background, "png", new File(p.folder, "bg.png"));
        page = p.open();
        TrendGraphics graphics = page.trend.trendGraphics;
        // Media tracker ID 1 reports the loaded image.
        TrendPage.waitFor("the image", () -> graphics.tracker.checkID(1) && page.trend.endtime != null);
        // The first dotted grid line would start at this pixel.
        Rectangle r = graphics.axisLineArea;
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0x336699, page.paint().getRGB(r.x, r.y + page.trend.viewIndent) & 0xFFFFFF);
    }
}
