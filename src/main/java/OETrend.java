import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class OETrend extends Applet {
    public static Integer synchObject = new Integer(0); 
    private static OETrend me;

    // Controls class variables
    private final int maxPens = 6;

    private final Color[] defaultPenColors = {Color.yellow, 
                                              Color.lightGray, 
                                              Color.white, 
                                              Color.green, 
                                              Color.red, 
                                              Color.blue};

    // Instance variables
    boolean usingAppletViewer;

    // Controls:
    TrendControls trendControls;
    TrendGraphics trendGraphics;
    TrendDetails trendDetails;
    DebugWindow debugWindow;

    // Display options and colors:
    boolean doubleBuffering;
    boolean disableZoom;
    Color bgColorControls;
    Color bgColorButtonControls;
    Color fgColorButtonControls;
    Color bgColorGraphics;
    Color bgColorDetails;
    Color fgColorAxisLines;
    Color bgColorAxis;
    Color fgColorXAxisText;
    Color fgColorMarkerLine;
    String bgImageFilename;
    Font font;

    // Pens:
    Vector pens;
    boolean dotChart;
    boolean showPoints;

    // Resources:
    Double yMax, yMin;
    double yPlus;
    boolean yMult, yHide, xHide, detailsHide, controlsHide;
    String xTime;
    long xTimeSeconds;
    long dataRefreshSeconds;
    int yAxisSize, xAxisSize, viewIndent;
    int yAxisGridLines, xAxisGridLines;
    int yAxisStyle;
    private DecimalFormat yAxisFormat;
    private SimpleDateFormat xAxisTimeFormat;
    private DateFormat dateTimeFormat, dateFormat;
    DecimalFormat detailFormat;
    int tendancySampleCount;
    String toolkitHost;
    int toolkitPort;
    String toolkitFile;

    // Collection handlers:
    Thread historyThread;
    Thread realtimeThread;
    Thread registrationThread;
    boolean layoutCreated = false;

    String cookie;
    String sessionId;

    int numPens;
    int numRealtimePens;
    int numHistoricalPens;
    int leftPen, rightPen, selectedPen;
    Date starttime, endtime;

    public OETrend() {
        me = this;
        numRealtimePens = 0;
        numHistoricalPens = 0;
        cookie = null;
        yAxisFormat =(DecimalFormat) NumberFormat.getInstance (java.util.Locale.getDefault ());
    }

    // Converts double to string suitable for display on Y-axis
    public String convertYAxisDouble(double value) {
        // Trailing zeros after the decimal point are removed, for example "2.50" gives "2.5" and
        // "3.0" gives "3"; "-0" is shown as "0".
        String s = yAxisFormat.format(value);
        if (s.equals("-0"))
            s = "0";
        // The check is for a '.' character, so with a locale that uses a comma as decimal
        // separator the zeros are not trimmed.
        if (s.indexOf('.') > 0) {
            while (s.endsWith("0"))
                s = s.substring(0, s.length()-1);
            if (s.endsWith("."))
                s = s.substring(0, s.length()-1);
        }
        return s;
    }

    public String formatTimeString(Date date) {
        return xAxisTimeFormat.format(date);
    }

    public String formatDateTimeString(Date date) {
        return dateTimeFormat.format(date);
    }

    public String formatDateString(Date date) {
        return dateFormat.format(date);
    }

    // trace function
    public void debug(String s) {
        if (debugWindow != null)
            debugWindow.add(s);
        if (usingAppletViewer)
            System.out.println(s);
    }

    public static void staticdebug(String s) {
        // Relies on the most recently constructed applet instance; calling it before construction
        // throws.
        me.debug(s);
    }

    public void debug(byte[] data) {
         debug(new String(data));
    }

    public void StatusUpdate(String s) {
        showStatus(s);
    }

    public String getAppletInfo() {
        return "OETrend V2.3, Author: Alex Sample, Copyright: Example Controls 2005.";
    }

    public void init() {
        // Get if want a debugging window:
        if (getBooleanResource("DEBUGWINDOW", false))
            debugWindow = new DebugWindow(getSize());

        // Get specific resource values and apply defaults:
        doubleBuffering = getBooleanResource("DOUBLEBUFFERING", false);
        disableZoom = getBooleanResource("ZOOM", false);

        // Get and apply our colors:
        bgColorGraphics = getColorResource("BGCOLOR", Color.black);
        bgColorControls = getColorResource("BGCOLORCONTROLS", bgColorGraphics);
        bgColorButtonControls = getColorResource("BGCOLORBUTTONCONTROLS", bgColorGraphics);
        fgColorButtonControls = getColorResource("FGCOLORBUTTONCONTROLS", Color.yellow);
        bgColorDetails = getColorResource("BGCOLORDETAILS", bgColorGraphics);

        // Get pen definitions:
        usingAppletViewer = isUsingAppletViewer();
        pens = new Vector(maxPens);

        // Pens are read as PEN1 to PEN6; a pen exists only if it has a realtime (R) or historical
        // (H) tag name, so slots can have gaps, while pens are numbered by their position in the
        // densely packed vector.
        for (int i=0; i < maxPens; i++) {
            String p = new StringBuffer("PEN").append(i+1).toString();
            String tagnameR = getStringResource(new StringBuffer(p).append("R").toString(), null);
            String tagnameH = getStringResource(new StringBuffer(p).append("H").toString(), null);

            // If tagnames defined, then create another pen:
            if ((tagnameR != null) || (tagnameH != null)) {
                Pen pen = new Pen(pens.size()+1, tagnameR, tagnameH, this);
                // The default color is picked by the pen's slot number, not by its position in the
                // vector.
                pen.fgColor = getColorResource(new StringBuffer(p).append("COLOR").toString(), defaultPenColors[i]);
                pen.fgColorBadQuality = getColorResource(new StringBuffer(p).append("QUALITYCOLOR").toString(),
                                                         pen.fgColor.darker());
                pen.detailsURI = getStringResource(new StringBuffer(p).append("D").toString(), "");
                pen.limit1URI = getStringResource(new StringBuffer(p).append("LIMIT1").toString(), null);
                pen.limit2URI = getStringResource(new StringBuffer(p).append("LIMIT2").toString(), null);
                pen.limit3URI = getStringResource(new StringBuffer(p).append("LIMIT3").toString(), null);
                pen.limit4URI = getStringResource(new StringBuffer(p).append("LIMIT4").toString(), null);
                // A per-pen limit overrides the applet-wide limit, which in turn defaults to null
                // (no limit).
                pen.hihiLimit = getDoubleResource(new StringBuffer(p).append("HIHILIMIT").toString(),
                                                  getDoubleResource("HIHILIMIT", null));
                pen.hiLimit = getDoubleResource(new StringBuffer(p).append("HILIMIT").toString(), 
                                                getDoubleResource("HILIMIT", null));
                pen.loLimit = getDoubleResource(new StringBuffer(p).append("LOLIMIT").toString(), 
                                                getDoubleResource("LOLIMIT", null));
                pen.loloLimit = getDoubleResource(new StringBuffer(p).append("LOLOLIMIT").toString(), 
                                                  getDoubleResource("LOLOLIMIT", null));
                pen.hiColor = getColorResource(new StringBuffer(p).append("HICOLOR").toString(), 
                                               getColorResource("HICOLOR", pen.fgColor.darker()));
                // The HIHI and LOLO colors default to one shade darker than the HI and LO colors,
                // so the HI and LO colors must be set first.
                pen.hihiColor = getColorResource(new StringBuffer(p).append("HIHICOLOR").toString(), 
                                                 getColorResource("HIHICOLOR", pen.hiColor.darker()));
                pen.loColor = getColorResource(new StringBuffer(p).append("LOCOLOR").toString(), 
                                               getColorResource("LOCOLOR", pen.fgColor.darker()));
                pen.loloColor = getColorResource(new StringBuffer(p).append("LOLOCOLOR").toString(), 
                                                 getColorResource("LOLOCOLOR", pen.loColor.darker()));
                pen.nameOverride = getStringResource(new StringBuffer(p).append("NAME").toString(), null);
                // Per-pen Y limits are set only when the parameter is present, so a pen without
                // them keeps its own default scale.
                if (resourceExists(new StringBuffer(p).append("YMAX").toString()))
                    pen.setYMax(getDoubleResource(new StringBuffer(p).append("YMAX").toString(), null));
                if (resourceExists(new StringBuffer(p).append("YMIN").toString()))
                    pen.setYMin(getDoubleResource(new StringBuffer(p).append("YMIN").toString(), null));

                // Add pen to the list:
                pens.addElement(pen);
                debug(pen.print());

                if (tagnameR != null)
                    numRealtimePens++;
                if (tagnameH != null)
                    numHistoricalPens++;
            }
        } 
        numPens = pens.size();
        dotChart = getBooleanResource("DOTCHART", false);
        showPoints = getBooleanResource("SHOWPOINTS", false);
        tendancySampleCount =  getIntegerResource("TENDANCYCOUNT", 3);

        // Get and apply our remaining colors:
        fgColorAxisLines = getColorResource("AXISCOLOR", 47, 79, 79);
        bgColorAxis = getColorResource("AXISBGCOLOR", bgColorGraphics);
        fgColorXAxisText = getColorResource("XAXISTEXTCOLOR", Color.white);
        fgColorMarkerLine = getColorResource("MARKERCOLOR", Color.red);

        // Image for the background:
        bgImageFilename = getStringResource("IMAGEFILE", null);

        // Font information:
        String fontname = getStringResource("FONTNAME", getFont().getName());
        int fontsize = getIntegerResource("FONTSIZE", getFont().getSize());
        boolean fontitalic = getBooleanResource("FONTITALIC", getFont().isItalic());
        boolean fontbold = getBooleanResource("FONTBOLD", getFont().isBold());

        // The bold and italic flags are ORed onto the existing style, so they can add a style but
        // never remove one the default font already has.
        font = new Font(fontname, getFont().getStyle() | (fontitalic ? Font.ITALIC : 0)
                                  | (fontbold ? Font.BOLD : 0),
                        fontsize);        

        yMax = getDoubleResource("YMAX", null);
        yMin = getDoubleResource("YMIN", null);
        yPlus = getDoubleResource("YPLUS", new Double(0));
        yMult = getBooleanResource("YMULT", true);
        xTime = getStringResource("XTIME", "15m");
        xTimeSeconds = deltaTimeToSeconds(xTime);
        yHide = getBooleanResource("YHIDE", false);
        xHide = getBooleanResource("XHIDE", false);
        controlsHide = getBooleanResource("CONTROLSHIDE", false);
        // With controls hidden there is no way to leave zoom mode, so zooming is turned off.
        if (controlsHide)
            disableZoom = true;  // if no controls shown, then don't allow zoom.
        detailsHide = getBooleanResource("DETAILSHIDE", false);
        // The refresh interval defaults to 5 seconds only when there are realtime pens; otherwise
        // it stays 0, and startRealtime does not start the realtime collector.
        dataRefreshSeconds = deltaTimeToSeconds(getStringResource("REFRESHINTERVAL", 
                                                numRealtimePens > 0 ? "5s" : null));
        yAxisSize = getIntegerResource("YAXISSIZE", yHide ? 0 : 60);
        xAxisSize = getIntegerResource("XAXISSIZE", xHide ? 0 : 20);
        viewIndent = getIntegerResource("VIEWINDENT", 8);
        yAxisGridLines = getIntegerResource("YAXISGRIDLINES", 10);
        xAxisGridLines = getIntegerResource("XAXISGRIDLINES", 5);
        yAxisStyle = getIntegerResource("YAXISSTYLE", YAxis.STYLE_NORMALISED);
        // The Y-axis pattern is applied to the format created in the constructor;
        // convertYAxisDouble depends on this having run first.
        yAxisFormat.applyPattern(getStringResource("YAXISFORMAT", "#0.#"));
        String s = getStringResource("DETAILFORMAT", null);
        if (s != null) {
           detailFormat = (DecimalFormat) NumberFormat.getInstance (java.util.Locale.getDefault ());
           detailFormat.applyPattern(s);
        }
        xAxisTimeFormat = new SimpleDateFormat(getStringResource("TIMEFORMAT", "H:mm:ss"));
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        s = getStringResource("TIMEZONE", null);
        if (s != null) {
            TimeZone tz = TimeZone.getTimeZone(s);
            xAxisTimeFormat.setTimeZone(tz);
            dateTimeFormat.setTimeZone(tz);
            dateFormat.setTimeZone(tz);
        }

        // Toolkit service information:
        URL documentBase = getDocumentBase();
        toolkitHost = documentBase.getHost();
        // A document loaded from a file has no host, so the service is then looked for on
        // localhost.
        if ((toolkitHost == null) || (toolkitHost.length() == 0))
            toolkitHost = "localhost";
        toolkitPort = documentBase.getPort();
        toolkitFile = getStringResource("TOOLKITSERVICE", "/OEWebToolkit/TrendService.asmx");

        // Default scaling pens and selection:
        leftPen = pens.size() > 0 ? 1 : -1;
        rightPen = pens.size() > 1 ? 2 : leftPen;
        selectedPen = -1;
    }

    public void start() {
        // Create layout once:
        if (!layoutCreated)
            createLayout();

        // Each start registers anew in its own thread; registrationComplete then starts data
        // collection.
        registrationThread = new Thread(new RegistrationHandler(this));
        registrationThread.start();
    }

    public void stop() {
        stopCollectorThreads();
        registrationThread = null;
    }

    public void destroy() {
    }

    /**
     * Clearing sessionId lets the next response set a new one instead of triggering another
     * restart.
     */
    public void restart() {
        stop();
        sessionId = null;
        start();
    }

    // checks if the applet is using Applet Viewer
    private boolean isUsingAppletViewer() {
        // A file protocol document base is taken to mean the applet viewer, which turns on console
        // tracing and always sending the cookie.
        String protocol = getDocumentBase().getProtocol();
        if (protocol != null)
            if (protocol.startsWith("file"))
                return true;
        return false;
    }

    // create layout
    private void createLayout() {
        // Handle graphics:
        trendGraphics = new TrendGraphics(this, bgColorGraphics, font);

        // Handle details:
        if (!detailsHide)
            trendDetails = new TrendDetails(this, bgColorDetails, font, numPens);

        setLayout(new BorderLayout());

        // Handle controls:
        if (!controlsHide) {
            trendControls = new TrendControls(this, bgColorControls, bgColorButtonControls, fgColorButtonControls, font);
            // Hide the history navigation controls if nothing to chart in history:
            if (numHistoricalPens <= 0) {
                trendControls.showControls(false, TrendControls.LEFT);
                trendControls.showControls(false, TrendControls.RIGHT);
            }
            add("North", trendControls);
        }

        // Add the graphics area:
        add("Center", trendGraphics);

        // Add details:
        if (trendDetails != null)
            add("South", trendDetails);

        // Add the debug window, if necessary:
        if (debugWindow != null)
            add("East", debugWindow);

        // Mark layout as done:
        layoutCreated = true;
    }

    /**
     * Returns true if a resource value exists
     * @param resource String resource file entry name
     */
    private boolean resourceExists(String resource) {
        if (getParameter(resource) != null)
            return true;
        return false;
    }

    /**
     * Gets a String value for the specified resource name
     * @param resource String resource file entry name
     * @param defaultValue Default value to use if not found
     */
    private String getStringResource(String resource, String defaultValue) {
        String value = getParameter(resource);

        if (value != null)
            // Return the retreived value
            return value;
        // Return the default
        return defaultValue;
    }

    /**
     * Gets a Integer value for the specified resource name
     * @param resource String resource file entry name
     * @param defaultValue Default value to use if not found
     */
    private int getIntegerResource(String resource, int defaultValue) {
        String value = getParameter(resource);

        // A value that is not a number throws NumberFormatException, which is not caught here.
        if (value != null)
            // Return the retreived value
            return Integer.parseInt(value);
        // Return the default
        return defaultValue;
    }

    /**
     * Gets a Color value for the specified resource name
     * @param resource String resource file entry name
     * @param red int Red color value if not found
     * @param green int Green color value if not found
     * @param blue int Blue color value if not found
     */
    private Color getColorResource(String resource, int red, int green, int blue) {
        return getColorResource(resource, new Color(red, green, blue));
    }

    /**
     * Gets a Color value for the specified resource name
     * @param resource String resource file entry name
     * @param defaultValue Default value to use if not found
     */
    private Color getColorResource(String resource, Color defaultValue) {
        String value = getParameter(resource);
        Color retval = defaultValue;
        
        if (value != null) {
            try {
                // Return the retreived value
                retval = new Color(Integer.parseInt(value, 16));
            } catch(Exception e) {
            }
        }
        return retval;
    }

    /**
     * Gets a Double value for the specified resource name
     * @param resource String resource file entry name
     * @param defaultValue Default value to use if not found
     */
    private Double getDoubleResource(String resource, Double defaultValue) {
        String value = getParameter(resource);

        if (value != null)
            // Return the retreived value
            return Double.valueOf(value);
        // Return the default
        return defaultValue;
    }

    /**
     * Gets a Boolean value for the specified resource name
     * @param resource String resource file entry name
     * @param defaultValue Default value to use if not found
     */
    private boolean getBooleanResource(String resource, boolean defaultValue) {
        String value = getParameter(resource);

        if (value != null)
            // Return the retreived value
            return Boolean.valueOf(value).booleanValue();
        // Return the default
        return defaultValue;
    }

    // Convert delta time string to seconds
    private long deltaTimeToSeconds(String xTime) {
        long xMultiplier = 0;

        if (xTime != null) {
            xMultiplier = 1;  // default to seconds
            xTime = xTime.trim().toLowerCase();
            int i = xTime.length() - 1;

            // The last character is the unit and selects the multiplier:
            switch (xTime.charAt(i)) {
                case 'd':
                xMultiplier = 60 * 60 * 24;
                break;

                case 'h':
                xMultiplier = 60 * 60;
                break;

                case 'm':
                xMultiplier = 60;
                break;

                case 's':
                xMultiplier = 1;
                break;
            }
            // Only a unit letter is cut off, so "30" counts 30 seconds; an empty string makes
            // charAt throw.
            if ("dhms".indexOf(xTime.charAt(i)) >= 0)
                xTime = xTime.substring(0, i);
            xMultiplier *= Integer.valueOf(xTime).longValue();
        }
        return xMultiplier;
    }

    /**
     * Calls a web method of the toolkit service and returns the response body
     */
    public byte[] consumeWebToolkitService(String webMethod, String query) {
        URLConnection url = null;
        byte[] data = null;
        OutputStreamWriter os = null;
        InputStream is = null;
        int nbytes = 0;
        int ntotal = 0;

        try {
            // The request goes to the host and port of the document base, with the web method name
            // appended as the last path segment of the service file.
            URL serviceUrl = new URL("http", toolkitHost, toolkitPort, new StringBuffer(toolkitFile).append("/").append(webMethod).toString());
            debug(new StringBuffer("URL: ").append(serviceUrl.toString()).toString());
            url = serviceUrl.openConnection();
            url.setDoInput(true);
            url.setDoOutput(true);
            // Send the ASP.NET session cookie:
            if (usingAppletViewer || (cookie != null)) {
                url.setRequestProperty("Cookie", new StringBuffer("ASP.NET_SessionId=").append(cookie).toString());
            }

            // Write the argument to the server:
            os = new OutputStreamWriter(new BufferedOutputStream(url.getOutputStream()), "ASCII");
            debug(new StringBuffer("query: ").append(query).toString());
            os.write(query);
            os.flush();
            os.close();

            // Read response data and store into an array of bytes:
            is = url.getInputStream();
            // The body is read to the end of the stream, as a reply may have no Content-Length
            // header; a body cut short of the Content-Length it gives is no answer.
            int contentLength = url.getContentLength();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Each pass advances ntotal by the count the last read returned, until the end.
            for (ntotal=0; (nbytes = is.read(buffer)) != -1; ntotal+=nbytes)
                body.write(buffer, 0, nbytes);
            is.close();
            data = body.toByteArray();
            debug(data);
            if (contentLength >= 0 && ntotal != contentLength)
                data = null;

            // Keep the session cookie returned by the server:
            if (usingAppletViewer || (cookie == null))
                cookie = getASPxCookie(url);

            // Also save sessionId:
            String newSessionId = getASPxSessionId(url);
            // The session id is taken from the first response, and every later response must carry
            // the same value.
            if (sessionId == null) {
                // First time through save SessionId:
                sessionId = newSessionId;
                debug(new StringBuffer("SessionID: ").append(sessionId).toString());
            }
            // Otherwise, check if applet is out of sync with OEWebServerToolkit:
            else if (!sessionId.equals(newSessionId)) {
                data = null;
                restart();
            }
        } catch (Exception exception) {
            debug(exception.toString());
        } catch (Throwable throwable) {
        }
        return data;
    }

    // Gets the ASP.NET_SessionId cookie from the web server response
    private String getASPxCookie(URLConnection url) {
        int index;

        // Read response header fields in a loop, looking for cookies:
        for (index = 0; ; index++) {
            String key = url.getHeaderFieldKey(index);
            String value;

            // Field 0 may be the status line without a key; after it, null means no more fields:
            if (key == null) {
                if (index > 0)
                    break;
                continue;
            }

            // Check if this is a cookie field:
            if (key.startsWith("Set-Cookie")) {
                // A cookie header is split on semicolons and spaces, so attributes such as path
                // are seen as separate tokens; only the session cookie token is used.
                StringTokenizer st = new StringTokenizer(url.getHeaderField(index), "; ");
			
                // Look for the session cookie in this header:
                for (; st.hasMoreTokens();) {
                    value = st.nextToken();
                    if (value.startsWith("ASP.NET_SessionId")) 
                        return value.substring(value.indexOf('=')+1);
                }
            }
        }
        // If we made it here, then we failed to find a session cookie:
        return null;
    }

    // Gets the sessionId from the web server response
    private String getASPxSessionId(URLConnection url) {
        int index;

        // Read response header fields in a loop:
        for (index = 1; ; index++) {
            String key = url.getHeaderFieldKey(index);

            // Break when none found:
            if (key == null)
                break;

            // Check for WebToolkitSessionId header:
            if (key.startsWith("WebToolkitSessionId"))
                return url.getHeaderField(index);
        }
        // If we made it here, then we failed to find a session id:
        return null;
    }

    public void registrationComplete(boolean ok) {
        if (ok) {
            // Initialize the details title fields:
            if (trendDetails != null) {
                for (int i = 0; i < pens.size(); i++) {
                    Pen pen = (Pen) pens.elementAt(i);

                    trendDetails.initName(pen.penNumber, pen.fgColor, pen.getName ());
                    // A nonzero status is reported so pens that failed registration show their
                    // state at once.
                    if (pen.status != 0)
                        trendDetails.updatePenStatus(pen.penNumber, pen.status, pen.statusText);
                }
            }
            // Get the ball rolling:
            startRealtime();
        }
    }

    // Called by pens to redraw graphics buffer
    public void redraw(int which) {
        // Skip redraws while zooming:
        if ((trendGraphics != null) && !trendGraphics.isZooming())
            trendGraphics.redraw(which);
    }

    // Called by pens to update details as they update samples
    public void updatePenDetails(int penNumber, Sample sample, String units) {
        if (trendDetails != null)
            trendDetails.updatePenDetails(penNumber, sample, units);
    }

    // Get the left hand pen that can be used for scaling
    public Pen getLeftPen() {
        // Pen numbers are 1-based, so they are reduced by one to index the vector; -1 (no pen
        // configured) falls back to index 0, which throws if the vector is empty.
        Pen pen = (Pen) pens.elementAt(leftPen != -1 ? leftPen - 1 : 0);

        // Be sure it has samples:
        if (pen.getSamples().size() < 1)
            pen = getPenWithSamples();
        return pen; 
    }

    // Get the right hand pen that can be used for scaling
    public Pen getRightPen() {
        Pen pen = (Pen) pens.elementAt(rightPen != -1 ? rightPen - 1 : 0);

        // Be sure it has samples:
        if (pen.getSamples().size() < 1)
            pen = getPenWithSamples();
        return pen; 
    }

    // Returns first pen with more than one sample, otherwise the last pen:
    private Pen getPenWithSamples() {
        Pen pen = null;

        for (int i = 0; i < pens.size(); i++) {
            pen = (Pen) pens.elementAt(i);
            if (pen.getSamples().size() > 1)
                break;
        }
        return pen;
    }

    // Get pen number of selected pen
    public int getSelectedPenNumber() {
        return selectedPen;
    }

    // Jump to position in time
    public void moveToDateTime(Date dt, boolean before) {
        // Clearing the thread fields signals the running collectors to stop before a new history
        // window is requested.
        stopCollectorThreads();
        // The window is one XTIME page long, for example 900 seconds gives 900000 ms; with before
        // set the window ends at dt, otherwise it starts at dt.
        long deltaMilliseconds = (xTimeSeconds * 1000L);
        long newT = dt.getTime();
        startHistory(before ? newT - deltaMilliseconds : newT, before ? newT : newT + deltaMilliseconds);
    }
    
    // Backwards a complete page length
    public void pageBack() {
        stopCollectorThreads();
        if (starttime != null) {
            long deltaMilliseconds = (xTimeSeconds * 1000L);
            long newT = starttime.getTime();
            startHistory(starttime.getTime()-deltaMilliseconds, newT);
        }
    }

    // Backwards a half page length
    public void halfPageBack() {
        stopCollectorThreads();
        if (starttime != null) {
            // Half a page is computed with integer division first, so an odd page of 901 seconds
            // gives 450000 ms, not 450500.
            long deltaMilliseconds = (xTimeSeconds / 2 * 1000L);
            long newT = starttime.getTime();
            // The new window is centred on the old start time and keeps the full page width.
            startHistory(newT-deltaMilliseconds, newT+deltaMilliseconds);
        }
    }

    // Forwards a complete page length
    public void pageForward() {
        stopCollectorThreads();
        if (endtime != null) {
            long deltaMilliseconds = (xTimeSeconds * 1000L);
            long newT = endtime.getTime();
            startHistory(newT, newT+deltaMilliseconds);
        }
    }

    // Forwards a half page length
    public void halfPageForward() {
        stopCollectorThreads();
        if (endtime != null) {
            long deltaMilliseconds = (xTimeSeconds / 2 * 1000L);
            long newT = endtime.getTime();
            // The new window is centred on the old end time and keeps the full page width.
            startHistory(newT-deltaMilliseconds, newT+deltaMilliseconds);
        }
    }

    // Go into realtime:
    public void goRealtime() {
        startRealtime();
    }

    // Stops the collector threads when moving through history
    private void stopCollectorThreads() {
        historyThread = null;
        realtimeThread = null;
    }

    // Enable controls as a result of new data having arrived:
    public void enableControls(boolean flag) {
        int op = TrendControls.ALL;

        // Only the left controls are enabled while realtime collection runs:
        if (flag && (realtimeThread != null))
            op = TrendControls.LEFT;     
        if (trendControls != null)
            trendControls.enableControls(flag, op); 
    }

    // Start collecting the past data
    private void startHistory(long newBegin, long newEnd) {
        if (numHistoricalPens > 0) {
            historyThread = new Thread(new HistoryHandler(this, newBegin, newEnd));
            historyThread.start();
        }
    }

    // Start collecting the real time data
    private void startRealtime() {
        // Load the current history first:
        startHistory(0, 0);

        // Now start the real-time collector
        if ((numRealtimePens > 0) && (dataRefreshSeconds > 0)) {
            // Start collecting real-time data:
            realtimeThread = new Thread(new RealtimeHandler(this, (int) dataRefreshSeconds));
            realtimeThread.start();

            // Update controls for realtime mode:
            if (trendControls != null) 
                trendControls.enableControls(false, TrendControls.RIGHT);
        }
    }

    // Go into zooming mode.
    public void zoom() {
        if (trendControls != null) {
            enableControls(false);
            trendControls.enableControls(true, TrendControls.CENTER);
        }
    }

    // Leave zooming mode.
    public void unZoom() {
        // Every pen drops its zoom before the graphics area does, so the next redraw uses the
        // unzoomed pen scales.
        for (int i = 0; i < pens.size(); i++)
            ((Pen) pens.elementAt(i)).unZoom();
        trendGraphics.unZoom();
        if (trendControls != null) {
            enableControls(true);
            trendControls.enableControls(false, TrendControls.CENTER);
        }
    }

    public int getYAxisStyle() {
        // Any style other than the classic one is treated as normalised.
        return (yAxisStyle == YAxis.STYLE_CLASSIC) ? YAxis.STYLE_CLASSIC : YAxis.STYLE_NORMALISED;
    }
}
