/*
 * Draws a live trend chart on an AWT canvas: pen samples as lines or dots in a central plot, value
 * axes for the left and right pens, start and end times above, time labels below, a marker line
 * and direction arrows. Each paint reads the repaint clip to pick which regions to redraw. It then
 * rebuilds the time window and value ranges from the pens' samples, lets one YAxis per pen fit its
 * range, and draws to the screen or to an offscreen buffer. Clicks place a marker whose time picks
 * the samples sent to the trend's pen details, and an XOR rubber-band drag sets a zoom window for
 * every pen until unZoom.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Vector;

class TrendGraphics extends Canvas      
   implements Runnable, MouseListener, MouseMotionListener {

   /**
    * Bit flags that combine into paint's redraw mask; REDRAW_ALL, 62, is the sum of the five
    * flags, 2+4+8+16+32.
    */
   static final int REDRAW_PENS = 2;
   static final int REDRAW_LEFTAXIS = 4;
   static final int REDRAW_RIGHTAXIS = 8;
   static final int REDRAW_TOPAXIS = 16;
   static final int REDRAW_BOTTOMAXIS = 32;
   static final int REDRAW_ALL = 62;

   /**
    * Clip saved by translateGraphics and restored by resetGraphics. Only one clip is kept, so each
    * translate must be reset before the next one.
    */
   Shape savedClip;
   OETrend trend;
   FontMetrics fm;


   /**
    * Background image for the plot area, loaded by the run thread. It is set to null if loading
    * fails, and paint then draws grid lines instead.
    */
   Image image;
   MediaTracker tracker;

   
   Graphics bufferGraphics;

   /**
    * Last seen canvas size; -1 makes checkSize lay out the regions on the first paint.
    */
   int width = -1;			
   int height = -1;			

   /**
    * Regions laid out by checkSize; paint compares the repaint clip to them exactly to decide what
    * to redraw.
    */
   Rectangle fullArea;
   Rectangle axisLineArea;
   Rectangle trendArea;
   Rectangle leftYAxisArea;
   Rectangle rightYAxisArea;
   Rectangle topXAxisArea;
   Rectangle bottomXAxisArea;
   Rectangle leftDirectionArea;
   Rectangle rightDirectionArea;

   
   /**
    * Pixel offsets of the vertical grid lines from trendArea's left edge, also used to place the
    * bottom time labels.
    */
   double[] xGridLines;
   
   /**
    * One axis per pen, at index penNumber - 1.
    */
   YAxis[] yAxes;
   
   /**
    * Offset applied by the last translateGraphics, undone by resetGraphics.
    */
   int translatedX;
   int translatedY;


   /**
    * markerX is the marker's pixel relative to trendArea, with -1 meaning no marker. markerChanged
    * tells the next paint to turn that pixel into a time.
    */
   Date markerTime;     
   int markerX = -1;    
   boolean markerChanged = false;  
 
   double[] previousYLeft = { Double.MIN_VALUE, Double.MAX_VALUE };
   double[] previousYRight = { Double.MIN_VALUE, Double.MAX_VALUE };

   
   /**
    * Value range per pen, indexed penNumber - 1: initData fills them from samples and limits, then
    * adjustDataRanges replaces them with the range the pen's axis settled on.
    */
   double[] penDataMax;         
   double[] penDataMin;         
   /**
    * Per pen: 1 rising, -1 falling, 0 no arrow.
    */
   int[] direction;      
   
   
   /**
    * Shared range across pens, used when yMult is false. Double.MIN_VALUE is the smallest positive
    * double, not the most negative, so initData tests for it explicitly as a not-yet-set marker.
    */
   double dataMax = Double.MIN_VALUE;
   double dataMin = Double.MAX_VALUE;
   
   
   /**
    * Window drawn by the last paint; drawBottomXAxis compares against it to skip redrawing
    * unchanged labels.
    */
   Date previousStarttime = new Date(0);
   Date previousEndtime = new Date(0);

   /**
    * Current time window, null when no pen has samples.
    */
   Date starttime;
   Date endtime;

   
   /**
    * Top axis strings drawn last time, compared by drawTopXAxis.
    */
   String previousLeftText = "";
   String previousRightText = "";

   Color xorColor;

   /**
    * Drag anchor stored on a press inside axisLineArea. lastDrag is the far corner of the outline
    * now on screen.
    */
   Point topLeft;
   boolean firstDrag = true;
   Point lastDrag;
   boolean dragging = false;

   /**
    * Zoom window times; while zooming is true, initData uses them in place of the window derived
    * from the newest sample.
    */
   Date dragTime1;
   Date dragTime2;
   boolean zooming = false;
   /**
    * Offscreen buffer the size of axisLineArea, created anew on every paint when double buffering.
    */
   Image offscreen;

   public TrendGraphics(OETrend trend, Color bg, Font font) {

      this.trend = trend;

      createYAxes();

      setBackground(bg);
      xorColor = getXorColor(bg);

      setFont(font);
      fm = getFontMetrics(getFont());

      // Per-pen arrays are sized from numPens and indexed by penNumber - 1.
      penDataMax = new double[trend.numPens];
      penDataMin = new double[trend.numPens];
      direction = new int[trend.numPens];

      fullArea = new Rectangle();
      axisLineArea = new Rectangle();
      trendArea = new Rectangle();
      leftYAxisArea = new Rectangle();
      rightYAxisArea = new Rectangle();
      topXAxisArea = new Rectangle();
      bottomXAxisArea = new Rectangle();
      leftDirectionArea = new Rectangle();
      rightDirectionArea = new Rectangle();

      xGridLines = new double[trend.xAxisGridLines];

      // The image loads in the background: the thread started here waits on the tracker and
      // repaints the plot once it completes.
      if (trend.bgImageFilename != null) {
         image = trend.getImage(trend.getCodeBase(), trend.bgImageFilename);
         tracker = new MediaTracker(this);
         tracker.addImage(image, 1);
         new Thread(this).start();
      }

      addMouseListener(this);
      // With zoom disabled no drag events arrive, so no rubber band is drawn and no zoom starts;
      // clicks still set the marker.
      if (!trend.disableZoom) {
         addMouseMotionListener(this);
      }
   }


   private void createYAxes() {

      yAxes = new YAxis[trend.pens.size()];
      for (int i = 0; i < yAxes.length; i++) {
         yAxes[i] = new YAxis(trend.yAxisStyle); 
      }
   }


   
   /**
    * Colour for the XOR rubber band, chosen to contrast with the background: dark grey on white,
    * white otherwise.
    */
   private Color getXorColor(Color color) {
   
      if (color.equals(Color.white)) {
         return Color.darkGray;
      }
      return Color.white;
   }

   /**
    * Runs on the image-loading thread. It blocks until the tracker is done, drops the image on
    * error, and otherwise asks for the plot area to be repainted. An interrupt ends the thread
    * without a repaint.
    */
   public void run() {
   
      try {
         tracker.waitForID(1);
         if (tracker.isErrorID(1)) {
            image = null;
            return;
         }
         redraw(REDRAW_PENS);
      }
      catch (InterruptedException e) {
         return;
      }
   }

   /**
    * Maps a single flag to the screen area to repaint, and paint later recovers the flag by
    * matching the clip to that area. The top and bottom axis flags, and any combination of flags,
    * fall through to a full repaint.
    */
   public void redraw(int which) {
   
      switch (which) {
         case REDRAW_PENS:
            repaint(axisLineArea.x, axisLineArea.y, axisLineArea.width, axisLineArea.height);
            return;
         case REDRAW_LEFTAXIS:
            repaint(leftYAxisArea.x, leftYAxisArea.y, leftYAxisArea.width, leftYAxisArea.height);
            return;
         case REDRAW_RIGHTAXIS:
            repaint(rightYAxisArea.x, rightYAxisArea.y, rightYAxisArea.width, rightYAxisArea.height);
            return;
         case REDRAW_ALL:
            repaint();
            return;
         default:
            repaint();
            return;
      }
   }

   public void paint(Graphics g) {
      
      int selPenNum = -1;
      int redrawMask = 0;
      boolean noBackgroundLines = false;
      int countChangedAxes = 0;

      checkSize();

      // Drawing the current rubber band again in XOR mode removes it before the canvas is
      // repainted.
      if (dragging) {
         eraseRectangle(topLeft, lastDrag);
      }
      
      // decide which parts to redraw from the area being repainted
      Rectangle r = g.getClip().getBounds();
      // A pens repaint arrives with the axisLineArea clip, which still sets every flag.
      // noBackgroundLines then lets the two time axes skip redrawing when their text is unchanged.
      // Any clip that matches no region repaints everything.
      if (r.equals(fullArea)) {
         redrawMask = REDRAW_ALL;
      }
      else if (r.equals(axisLineArea)) {
         noBackgroundLines = true;
         redrawMask |= REDRAW_ALL;
      }
      else if (r.equals(topXAxisArea)) {
         redrawMask |= REDRAW_TOPAXIS;
      }
      else if (r.equals(bottomXAxisArea)) {
         redrawMask |= REDRAW_BOTTOMAXIS;
      }
      else if (r.equals(leftYAxisArea)) {
         redrawMask |= REDRAW_LEFTAXIS;
      }
      else if (r.equals(rightYAxisArea)) {
         redrawMask |= REDRAW_RIGHTAXIS;
      }
      else {
         redrawMask = REDRAW_ALL;
      }

      Pen pl = trend.getLeftPen();
      Pen pr = trend.getRightPen();
      selPenNum = trend.getSelectedPenNumber();

      // With double buffering, plot drawing goes to an image whose origin is axisLineArea's top
      // left corner. Without it, drawing goes to the screen in canvas coordinates, which is why
      // the helpers below translate differently in the two modes.
      if (trend.doubleBuffering) {
         offscreen = createImage(axisLineArea.width, axisLineArea.height);    
         bufferGraphics = offscreen.getGraphics();
      }
      else {
         bufferGraphics = g;
      }

      if ((redrawMask & REDRAW_PENS) == REDRAW_PENS) {
         if (trend.doubleBuffering) {
            drawBackgroundImage(bufferGraphics, axisLineArea.width, axisLineArea.height, image);
         }
         else {
            drawBackgroundImage(g, axisLineArea, image);
         }
         // initData walks every pen's samples, so it holds the pens lock, as drawPenData does
         // below.
         synchronized (trend.pens) {
            initData();
         }
         createXAxisGridLines();
         // Grid lines are drawn only when there is no background image to show.
         if (image == null) {
            drawXAxisGridLines(bufferGraphics);
            drawYAxisGridLines(bufferGraphics);
         }
      }
      
      // Runs on every paint, even when the pens were not re-read, so the axes then see the ranges
      // stored by the previous pass.
      for (int i = 0; i < yAxes.length; i++) {
         Pen p = (Pen)trend.pens.elementAt(i);
         initYAxis(yAxes[i], p, trendArea.height);
         adjustDataRanges(yAxes[i], p);
      }

      // Pen numbers start at 1, so pen n's axis sits at index n - 1. An axis is redrawn when its
      // range changed or when its area was repainted.
      YAxis yl = yAxes[pl.penNumber - 1]; 
      if ((yl.getChanged()) || (redrawMask & REDRAW_LEFTAXIS) == REDRAW_LEFTAXIS) {
         drawYAxis(g, leftYAxisArea, true, pl.fgColor, yl);
         countChangedAxes++;
      }
      
      YAxis yr = yAxes[pr.penNumber - 1];
      if ((yr.getChanged()) || (redrawMask & REDRAW_RIGHTAXIS) == REDRAW_RIGHTAXIS) {
         drawYAxis(g, rightYAxisArea, false, pr.fgColor, yr);
         countChangedAxes++;
      }
      
      if ((redrawMask & REDRAW_TOPAXIS) == REDRAW_TOPAXIS) { 
         drawTopXAxis(g, noBackgroundLines, topXAxisArea, trend.fgColorXAxisText, starttime, endtime);
      }
      
      if ((redrawMask & REDRAW_BOTTOMAXIS) == REDRAW_BOTTOMAXIS) {
         drawBottomXAxis(g, noBackgroundLines, bottomXAxisArea, trend.fgColorXAxisText, xGridLines, starttime, endtime);
      }

      // Pens, marker and arrows are redrawn when the plot was requested or a side axis changed,
      // since a new axis range moves every point.
      if ((redrawMask & REDRAW_PENS) == REDRAW_PENS || countChangedAxes > 0) {
         synchronized(trend.pens) {
            initMarkerLine();
            drawPenData(bufferGraphics, selPenNum);
         }

         if (trend.doubleBuffering) {
            // The finished buffer is copied at axisLineArea's position, and the marker and arrows
            // are then drawn straight onto the screen on top of it.
            g.drawImage(offscreen, axisLineArea.x, axisLineArea.y, null);    
         }

         drawMarkerLine(g, trendArea, axisLineArea, trend.fgColorMarkerLine);
         drawDirectionMarker(g, leftDirectionArea, pl.fgColor, direction[pl.penNumber - 1]);
         drawDirectionMarker(g, rightDirectionArea, pr.fgColor, direction[pr.penNumber - 1]);
      }
      // The offscreen graphics is made on every paint, so every paint releases it.
      if (trend.doubleBuffering) {
         bufferGraphics.dispose();
      }
 
      // initMarkerLine and drawPenData have now used the marker change, so the flag is cleared.
      if (markerChanged) {
         markerChanged = false;
      }

      // The window is kept for the next paint's comparisons and handed back to the trend.
      trend.starttime = previousStarttime = starttime;
      trend.endtime = previousEndtime = endtime;
   }


   /**
    * Gives the axis the range to fit over length pixels. Digital pens, or all pens when yMult is
    * set, get their own range; otherwise every pen gets the shared range.
    */
   private void initYAxis(YAxis yax, Pen p, int length) {

      double max = penDataMax[p.penNumber - 1];
      double min = penDataMin[p.penNumber - 1];

      yax.setIsDigital(p.digitalData == 1);
      
      // An explicit pen limit forces the classic axis style.
      if (p.hasYMax() || p.hasYMin()) {  
         yax.setStyle(YAxis.STYLE_CLASSIC);
      }

      if (p.digitalData != 1 && trend.yMult == false) {
         max = dataMax;
         min = dataMin;
      }
      
      yax.setData(min, max, length);
   }
   
   
   /**
    * Stores the range the axis chose back as the pen's range, so points are plotted against the
    * axis labels, and widens the shared range when yMult is false.
    */
   private void adjustDataRanges(YAxis yax, Pen p) {

      penDataMax[p.penNumber - 1] = yax.getAxisDataMax();
      penDataMin[p.penNumber - 1] = yax.getAxisDataMin();
      
      if (trend.yMult == false) {
         if (yax.getAxisDataMax() > dataMax) {
            dataMax = yax.getAxisDataMax();
         }
         if (yax.getAxisDataMin() < dataMin) {
            dataMin = yax.getAxisDataMin();
         }
      }
   }
  
   
   /**
    * Lays out the regions only when the canvas size changes. For a 400 by 300 canvas with
    * yAxisSize 50, xAxisSize 20 and viewIndent 5: axisLineArea is (50, 20, 300, 260), trendArea
    * (55, 25, 290, 250), leftYAxisArea (0, 0, 50, 280) and bottomXAxisArea (0, 280, 400, 20).
    */
   private void checkSize() {
   
      if (width != getSize().width || height != getSize().height) {
         width = getSize().width;
         height = getSize().height;
         fullArea.setBounds(0, 0, width, height);
         axisLineArea.setBounds(trend.yAxisSize, trend.xAxisSize, width - 2*trend.yAxisSize, height - 2*trend.xAxisSize);
         trendArea.setBounds(trend.yAxisSize + trend.viewIndent, trend.xAxisSize + trend.viewIndent, width - 2*(trend.yAxisSize + trend.viewIndent), height - 2*(trend.xAxisSize + trend.viewIndent));
         leftYAxisArea.setBounds(0, 0, trend.yAxisSize, height - trend.xAxisSize);
         rightYAxisArea.setBounds(width - trend.yAxisSize, 0, trend.yAxisSize, height - trend.xAxisSize);
         topXAxisArea.setBounds(trend.yAxisSize, 0, axisLineArea.width, trend.xAxisSize);
         bottomXAxisArea.setBounds(0, trend.xAxisSize + axisLineArea.height, width, trend.xAxisSize);
         // Arrow areas are viewIndent wide and twice viewIndent high, centred vertically in the
         // indent just inside each side axis; in the example they are (50, 145, 5, 10) and (345,
         // 145, 5, 10).
         leftDirectionArea.setBounds(trend.yAxisSize, height/2 - trend.viewIndent, trend.viewIndent, 2*trend.viewIndent);
         rightDirectionArea.setBounds(width - trend.yAxisSize - trend.viewIndent,  height/2 - trend.viewIndent, trend.viewIndent, 2*trend.viewIndent);
      }
   }
   
   
   /**
    * Rebuilds the window and ranges. For each pen with samples it takes the sample min and max,
    * widens a flat range, and applies the pen's fixed limits unless zooming. It then merges the
    * result into the shared range, and endtime becomes the latest last-sample time across pens.
    * Pens without samples keep their old per-pen values and arrows.
    */
   private void initData() {

      starttime = null;
      endtime = null;
      dataMax = Double.MIN_VALUE;
      dataMin = Double.MAX_VALUE;

      for (int i = 0; i < trend.pens.size(); i++) {
         Pen p = (Pen)trend.pens.elementAt(i);
         if (p.getSamples().size() > 0) {
            Sample s = (Sample)p.getSamples().lastElement();
            double max = p.getMax();   
            double min = p.getMin();

            // A flat range would give a zero divisor in getY, so it is widened around the value.
            if (max == min) {
               max = adjustValue(max, 1.0);
               min = adjustValue(min, -1.0);
            }
            
            if (zooming == false) {
               if (p.hasYMax()) {  
                  max = p.getYMax(); 
               }
               if (p.hasYMin()) {  
                  min = p.getYMin(); 
               }
            }
            
            // The sentinel test lets the first pen's max replace Double.MIN_VALUE even when that
            // max is negative.
            if (dataMax == Double.MIN_VALUE || max > dataMax) {
               dataMax = max;
            }
            if (min < dataMin) {
               dataMin = min;
            }

            if (endtime == null || s.timestamp.after(endtime)) {
               endtime = s.timestamp;
            }

            penDataMax[i] = max;
            penDataMin[i] = min;

            // compare the latest averages to find the trend direction
            if (trend.realtimeThread != null && trend.tendancySampleCount > 0 && p.getSamples().size() > trend.tendancySampleCount + 1 ) {
               double now = getAverage(p.getSamples(), p.getSamples().size() - trend.tendancySampleCount, p.getSamples().size());
               double before = getAverage(p.getSamples(), p.getSamples().size() - (trend.tendancySampleCount + 1), p.getSamples().size() - 1);
               if (now > before) {
                  direction[i] = 1;
               }
               else if (now < before) {
                  direction[i] = -1;
               }
            }
            else {
               direction[i] = 0;
            }

         }
      }

      // The trend-wide limits only widen the shared range, never narrow it.
      if (zooming == false) {
         if (trend.yMax != null && trend.yMax.doubleValue() > dataMax) { 
            dataMax = trend.yMax.doubleValue();
         }

         if (trend.yMin != null && trend.yMin.doubleValue() < dataMin) { 
            dataMin = trend.yMin.doubleValue();
         }
         if (endtime != null) {
            // The window ends at the newest sample and spans xTimeSeconds. The long multiply keeps
            // large spans from overflowing int; 60 seconds gives 60000 ms.
            starttime = new Date(endtime.getTime() - trend.xTimeSeconds * 1000L);  
         }
      }
      else {
         starttime = dragTime1;
         endtime = dragTime2;
      }
   }


   /**
    * Widens a value by ten percent of its magnitude plus one unit, in the direction of sign. For
    * 50 this gives 56 and 44; for 0 it gives 1 and -1.
    */
   private double adjustValue(double d, double sign) {

      return d + sign * (Math.abs(d)/100*10) + sign;
   }


   /**
    * Mean of the sample values from startIndex inclusive to endIndex exclusive; the range must not
    * be empty.
    */
   private double getAverage(Vector samples, int startIndex, int endIndex) {

      double sum = 0;

      for (int i = startIndex; i < endIndex; i++) {
         Sample s = (Sample)samples.elementAt(i);
         sum += s.value;
      }
      return sum / (endIndex - startIndex);
   }

   
   /**
    * A changed marker converts its pixel to a time; an unchanged one keeps its time and recomputes
    * its pixel, so it follows the data as the window scrolls, and is dropped once its time leaves
    * the left edge, or when there is no window, as no pen has samples.
    */
   private void initMarkerLine() {

      if (markerX != -1) {
         if (endtime == null) {
            markerX = -1;
         }
         else if (markerChanged) {
            markerTime = getDateTimeFromX(markerX, endtime.getTime(), starttime.getTime(), trendArea.width);
         }
         else {
            if (markerTime.before(starttime)) {
               markerX = -1;
            }
            else {
               markerX = getX(markerTime.getTime(), endtime.getTime(), starttime.getTime(), trendArea.width);
            }
         }
      }
   }


   /**
    * Draws every pen except the selected one, from last to first, then the selected pen on top.
    * The clip is trendArea plus one pixel, so points on the right and bottom edges stay visible.
    * It also sends each pen's detail sample to the trend: the sample at the marker time when the
    * marker just changed, the newest sample when there is no marker, and nothing for an unchanged
    * marker.
    */
   private void drawPenData(Graphics g, int selectedPenNumber) {

      if (trend.doubleBuffering) {
         translateGraphics(g, trend.viewIndent, trend.viewIndent, trendArea.width + 1, trendArea.height + 1);
      }
      else {
         translateGraphics(g, trendArea.x, trendArea.y, trendArea.width + 1, trendArea.height + 1);
      }

      for (int i = trend.pens.size() - 1; i >= 0; i--) {
         Pen p = (Pen) trend.pens.elementAt(i);
         if (!(selectedPenNumber - 1 == i)) {

            // A pen is drawn only when a time window exists.
            if (starttime != null || endtime != null) {
               if (trend.dotChart == true) {
                  drawPenDots(g, p, (trend.yMult == true) ? penDataMax[i] : dataMax,
                              (trend.yMult == true) ? penDataMin[i] : dataMin, starttime.getTime(), endtime.getTime(),
                              trendArea.width, trendArea.height);
               }
               else {
                  drawPenLine(g, p, (trend.yMult == true) ? penDataMax[i] : dataMax,
                              (trend.yMult == true) ? penDataMin[i] : dataMin, starttime.getTime(), endtime.getTime(),
                              trendArea.width, trendArea.height);
               }
            }
         }
         if (markerX != -1) {
            if (markerChanged) {
               Sample s = p.getDetailSample(markerTime);
               trend.updatePenDetails(i + 1, s, p.units);
            }
         }
         else if (p.getSamples().size() > 0) {
            Sample s = (Sample)p.getSamples().lastElement();
            trend.updatePenDetails(i + 1, s, p.units);
         }
      }

      // the selected pen is drawn last so it stays on top
      if (selectedPenNumber != -1) { 
      
         Pen p = (Pen) trend.pens.elementAt(selectedPenNumber - 1);
         
         if (starttime != null || endtime != null) {
            if (trend.dotChart == true) {
               drawPenDots(g, p, (trend.yMult == true) ? penDataMax[selectedPenNumber - 1] : dataMax,
                           (trend.yMult == true) ? penDataMin[selectedPenNumber - 1] : dataMin, starttime.getTime(),
                           endtime.getTime(), trendArea.width, trendArea.height);
            }
            else {
               drawPenLine(g, p, (trend.yMult == true) ? penDataMax[selectedPenNumber - 1] : dataMax,
                           (trend.yMult == true) ? penDataMin[selectedPenNumber - 1] : dataMin, starttime.getTime(),
                           endtime.getTime(), trendArea.width, trendArea.height);
            }

         }
      }

      resetGraphics(g);
   }


   /**
    * Moves the origin to (x, y) and clips to w by h there, keeping the old clip and offset for
    * resetGraphics.
    */
   private void translateGraphics(Graphics g, int x, int y, int w, int h) {
   
      savedClip = g.getClip();
      translatedX = x;
      translatedY = y;
      g.setClip(x, y, w, h);
      g.translate(x, y);
   }


   private void resetGraphics(Graphics g) {
   
      // The translation is undone before the clip is restored, so the saved clip applies in the
      // original coordinates.
      g.translate(-translatedX, -translatedY);
      g.setClip(savedClip);
   }

   /**
    * Both overloads draw nothing until the image has fully loaded, and nothing when no image was
    * configured, since tracker is then null. This overload draws at the buffer's origin; the other
    * draws at a rectangle on screen.
    */
   private void drawBackgroundImage(Graphics g, int width, int height, Image image) {
   
      if (tracker == null)  {
         return;
      }
      if (tracker.statusID(1, false) != MediaTracker.COMPLETE || image == null) {
         return;
      }
      g.drawImage(image, 0, 0, width, height, this);
   }

   private void drawBackgroundImage(Graphics g, Rectangle r, Image image) {

      if (tracker == null) {
         return;
      }
      if (tracker.statusID(1, false) != MediaTracker.COMPLETE || image == null) {
         return;
      }
      g.drawImage(image, r.x, r.y, r.width, r.height, this);
   }


   /**
    * Fills from the current origin, for use after translateGraphics; the Rectangle overload fills
    * in canvas coordinates.
    */
   private void drawBackground(Graphics g, int width, int height, Color c) {

      g.setColor(c);
      g.fillRect(0, 0, width, height);
   }


   private void drawBackground(Graphics g, Rectangle r, Color c) {

      g.setColor(c);
      g.fillRect(r.x, r.y, r.width, r.height);
   }


   /**
    * Spreads the grid lines evenly across trendArea's width, the first at 0 and the last at the
    * width: five lines over 290 pixels give 0, 72.5, 145, 217.5 and 290.
    */
   private void createXAxisGridLines() {

      double intervalSpace = (double)trendArea.width / (xGridLines.length - 1);
      for (int i = 0; i < xGridLines.length; i++) {
         xGridLines[i] = i * intervalSpace;
      }
   }


   /**
    * Dotted horizontal lines every 15 pixels from viewIndent down, made of 2 pixel dashes every 5
    * pixels, in axisLineArea coordinates. The buffer already uses those coordinates; the screen
    * needs a translate.
    */
   private void drawYAxisGridLines(Graphics g) {

      if (! trend.doubleBuffering) {
         translateGraphics(g, axisLineArea.x, axisLineArea.y, axisLineArea.width, axisLineArea.height);
      }
      g.setColor(trend.fgColorAxisLines);

      for (int y = trend.viewIndent; y < axisLineArea.height; y += 15) {
         for (int x = 0; x < axisLineArea.width; x += 5) {
            g.drawLine(x, y, x + 1, y);
         }
      }
      if (! trend.doubleBuffering) {
         resetGraphics(g);
      }
   }


   private void drawXAxisGridLines(Graphics g) {

      if (! trend.doubleBuffering) {
         translateGraphics(g, axisLineArea.x, axisLineArea.y, axisLineArea.width, axisLineArea.height);
      }
      g.setColor(trend.fgColorAxisLines);

      // Vertical dotted lines of 2 pixel dashes every 4 pixels. They are shifted by viewIndent
      // because grid offsets are relative to trendArea, which sits viewIndent inside axisLineArea.
      for (int i = 0; i < xGridLines.length; i++) {
         for (int y = 0; y < axisLineArea.height; y += 4) {
            g.drawLine((int)xGridLines[i] + trend.viewIndent, y, (int)xGridLines[i] + trend.viewIndent, y + 1);
         }
      }
      if (!trend.doubleBuffering) {
         resetGraphics(g);
      }
   }
   
   
   /**
    * Draws each sample as a 4 pixel dot centred on its point, in the sample's own colour.
    */
   private void drawPenDots(Graphics g, Pen pen, double max, double min, long timeStart, long timeEnd, int width, int height) {

      int _x, _y;
      Sample s;
      long pt = -1;
      double vs = -1;
      g.setColor(pen.fgColor);

      for (int i = 0; i < pen.getSamples().size(); i++) {
         s = (Sample)pen.getSamples().elementAt(i);
         pt = s.timestamp.getTime();
         vs = s.value;
         _x = getX(pt, timeEnd, timeStart, width);
         _y = getY(vs, max, min, height);

         // Colours are compared by reference, so setColor is also called for equal colours held in
         // different objects.
         if (g.getColor() != s.color) {
            g.setColor(s.color);
         }
         g.fillOval(_x - 2, _y - 2, 4, 4);           
      }
   }
   
   
   /**
    * Draws each pair of neighbouring samples as its own polyline of plot points, so the colour can
    * change inside a segment. A pen with a single sample draws nothing.
    */
   private void drawPenLine(Graphics g, Pen pen, double max, double min, long timeStart, long timeEnd, int width, int height) {

      int x1, y1, x2, y2;

      g.setColor(pen.fgColor);

      if (pen.getSamples().size() > 1) {
      
         Vector plotPoints = new Vector(6);
         for (int i = 0; i < pen.getSamples().size() - 1; i++) {
            plotPoints.removeAllElements();
         
            Sample s1 = (Sample)pen.getSamples().elementAt(i);
            Sample s2 = (Sample)pen.getSamples().elementAt(i+1);

            long pt1 = s1.timestamp.getTime();
            long pt2 = s2.timestamp.getTime();
            double vs1 = s1.value;
            double vs2 = s2.value;

            x1 = getX(pt1, timeEnd, timeStart, width);
            x2 = getX(pt2, timeEnd, timeStart, width);
            y1 = getY(vs1, max, min, height);
            y2 = getY(vs2, max, min, height);

            Color p1Color = s1.color;
            Color p2Color = s2.color;

            plotPoints.addElement(new PlotPoint(x1, y1, p1Color));

            if (pen.isDigitalData()) {
               // digital data is drawn as steps
               if (vs1 != vs2) { 
                  // The step runs level to x2, then vertically to the second value. The two corner
                  // points differ only in colour, so the level part keeps the old colour and the
                  // vertical part takes the new one. Equal values need no corner.
                  plotPoints.addElement(new PlotPoint(x2, y1, p1Color, true));
                  plotPoints.addElement(new PlotPoint(x2, y1, p2Color, true));
               }
            }
            else {
               // When the colour changes between two analog samples, the pen's virtual samples add
               // points along the line where the colour switches.
               if (p1Color != p2Color) {
                  PlotPoint[] pts = getPlotPoints(x1, y1, x2, y2, max, min, height,
                              pen.getVirtualSamples(s1, s2));
                  for (int j = 0; j < pts.length; j++) {
                     if (pts[j] != null) {
                        plotPoints.addElement(pts[j]);
                     }
                  }
               }
            }

            plotPoints.addElement(new PlotPoint(x2, y2, p2Color));
            drawPenLine(g, plotPoints);
         }
      }
   }


   /**
    * Places each virtual sample on the straight segment from (x1, y1) to (x2, y2). Its value gives
    * y through getY, and x is solved from y = m x + b. Null entries stay null and are skipped by
    * the caller.
    */
   private PlotPoint[] getPlotPoints(int x1, int y1, int x2, int y2, double max, double min, int height, VirtualSample[] vSamples) {

      PlotPoint[] pt = new PlotPoint[vSamples.length];
      int x, y;
      // slope and intercept of the line between the two points
      double m = (double)(y2 - y1) / (x2 - x1);
      double b = y1 - m * x1;            
      for (int i = 0; i < vSamples.length; i++) {
         if (vSamples[i] != null) {
            y = getY(vSamples[i].value, max, min, height);
            x = (int)((y - b) / m);
            pt[i] = new PlotPoint(x, y, vSamples[i].color, true);
         }
      }
      return pt;   
   }
   
   
   /**
    * Draws the points as connected segments, each in the colour of its end point. When showPoints
    * is set, each start point that is not virtual gets a dot; the last point of a list gets none
    * here.
    */
   private void drawPenLine(Graphics g, Vector points) {

      for (int i = 0; i < points.size() - 1; i++) {
         PlotPoint p1 = (PlotPoint)points.elementAt(i);
         PlotPoint p2 = (PlotPoint)points.elementAt(i + 1);

         if (g.getColor() != p2.getColor()) {
            g.setColor(p2.getColor());
         }
         g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
         if (trend.showPoints && ! p1.getVirtual()) {
            g.fillOval(p1.getX() - 2, p1.getY() - 2, 4, 4);
         }
      }
   }


   /**
    * Draws a 3 pixel wide vertical line at markerX, measured from trendArea's left edge, over the
    * full height of axisLineArea.
    */
   private void drawMarkerLine(Graphics g, Rectangle r, Rectangle clip, Color color) {

      if (markerX != -1) {
         translateGraphics(g, r.x, clip.y, r.width, clip.height);
         g.setColor(color);
         g.drawLine(markerX, 0, markerX, clip.height);  
         g.drawLine(markerX - 1, 0, markerX - 1, clip.height); 
         g.drawLine(markerX + 1, 0, markerX + 1, clip.height); 
         resetGraphics(g);
      }
   }

   /**
    * Fills a triangle whose base crosses the middle of the area, with its tip at the top for
    * rising data and the bottom for falling. In a 5 by 10 area the base is at y 5 and the tip at
    * (2, 0) or (2, 10).
    */
   private void drawDirectionMarker(Graphics g, Rectangle r, Color color, int dir) {

      if (dir == 0) {
         return;
      }

      translateGraphics(g, r.x, r.y, r.width, r.height);

      int xPoints[] = new int[3];
      xPoints[1] = r.width;         
      xPoints[2] = r.width / 2;       
      int yPoints[] = { r.height / 2, r.height / 2, (dir > 0) ? 0 : r.height};

      g.setColor(color);
      g.fillPolygon(xPoints, yPoints, 3); 

      resetGraphics(g);
   }
   

   /**
    * Shows the start time at the left and the end time right-aligned. With no window it only
    * clears the area. When clear is set and both strings match the last ones, nothing is redrawn.
    */
   private void drawTopXAxis(Graphics g, boolean clear, Rectangle clipArea, Color textColor, Date time1, Date time2) {

      if (clipArea.height <= 0) {
         return;
      }

      if (time1 == null || time2 == null) {
         drawBackground(g, clipArea, trend.bgColorAxis);
         return;
      }

      String str1 = trend.formatDateString(time1);
      String str2 = trend.formatDateString(time2);

      if (clear && previousLeftText.equals(str1) && previousRightText.equals(str2)) {
         return;
      }

      translateGraphics(g, clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      drawBackground(g, clipArea.width, clipArea.height, trend.bgColorAxis);
      g.setColor(textColor);
      // A baseline at half the height plus half the font ascent centres the text vertically.
      int pos = clipArea.height / 2 + (fm.getMaxAscent() / 2);
      
      g.drawString(str1, 0, pos);
      g.drawString(str2, clipArea.width - fm.stringWidth(str2), pos);
      resetGraphics(g);
      previousLeftText = str1;
      previousRightText = str2;
   }

   /**
    * Writes a time label centred under each grid line, turning the grid offset back into a time.
    * The redraw is skipped when clear is set and the window equals the previous one.
    */
   private void drawBottomXAxis(Graphics g, boolean clear, Rectangle clipArea, Color textColor, double intervals[], Date time1, Date time2) {

      if (clipArea.height <= 0) {
         return;
      }

      if (time1 == null || time2 == null) {
         drawBackground(g, clipArea, trend.bgColorAxis);
         return;
      }

      if (clear && time1.equals(previousStarttime) && time2.equals(previousEndtime)) {
         return;
      }

      translateGraphics(g, clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      drawBackground(g, clipArea.width, clipArea.height, trend.bgColorAxis);
      g.setColor(textColor);
      int pos = clipArea.height / 2 + (fm.getMaxAscent() / 2);

      for (int i = 0; i < intervals.length; i++) {
         Date d = getDateTimeFromX(intervals[i], time2.getTime(), time1.getTime(), trendArea.width);
         String str = trend.formatTimeString(d);
         
         // The area starts at the canvas's left edge, so adding trendArea.x lines the offsets up
         // with the plot, and subtracting half the text width centres the label.
         int sw = trendArea.x - (fm.stringWidth(str) / 2);
         g.drawString(str, (int)intervals[i] + sw , pos);
      }
      resetGraphics(g);
   }


   /**
    * Writes one label per position the axis returns, reading the value back from that pixel with
    * the axis range. Left labels end 2 pixels from the plot side; right labels start 2 pixels from
    * it. An invalid axis draws nothing, not even its background.
    */
   private void drawYAxis(Graphics g, Rectangle clipArea, boolean leftSide, Color textColor, YAxis yax) {


      if (clipArea.width <= 0) {
         return;
      }
      if (! yax.isValid()) {
         return;
      }
      translateGraphics(g, clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      drawBackground(g, clipArea.width, clipArea.height, trend.bgColorAxis);
      g.setColor(textColor);

      // The area starts at the canvas top, so adding trendArea.y moves the axis positions, which
      // are relative to the plot, onto it.
      int pos = trendArea.y + (fm.getMaxAscent() / 2);
      double positions[] = yax.getAxes();

      for (int i = 0; i < positions.length; i++) {
         double label = getValueFromY(positions[i], yax.getAxisDataMax(), yax.getAxisDataMin(), trendArea.height);
         String str = trend.convertYAxisDouble(label);
         int xstart = (leftSide == true) ? clipArea.width - fm.stringWidth(str) - 2 : 2;
         g.drawString(str, xstart, (int)positions[i] + pos);
      }
      resetGraphics(g);
   }


   /**
    * Maps a value to a pixel, with max at 0 and min at height: max 100, min 0, height 250 and
    * value 40 give 150.
    */
   private int getY(double d, double max, double min, int height) {
   
      return (int)((max - d) / (max - min) * height);
   }


   /**
    * Maps a time to a pixel, with timeStart at 0 and timeEnd at width: in a 60000 ms window 290
    * pixels wide, a sample 30000 ms before the end lands at 145.
    */
   private int getX(long pt, long timeEnd, long timeStart, long width) {
   
      return (int)(width - (double)(timeEnd - pt) / (timeEnd - timeStart) * width);
   }


   /**
    * Inverse of getX, rounded to the millisecond: timeEnd minus the span times (width - x) /
    * width, so x 145 of 290 gives 30000 ms before the end.
    */
   private Date getDateTimeFromX(double x, double timeEnd, double timeStart, double width) {
   
      return new Date (Math.round(-1 * ((timeEnd - timeStart) * ((width - x) / width) - timeEnd)));
   }


   /**
    * Inverse of getY: max minus the range times y / height, so y 150 of 250 with range 0 to 100
    * gives 40.
    */
   private double getValueFromY(double y, double max, double min, double height) {
   
      return -1 * ((max - min) * (y / height) - max);
   }

   /**
    * Clicks inside the plot place the marker at an x relative to trendArea; clicks anywhere else
    * remove it.
    */
   public void mouseClicked(MouseEvent me) {

      if (trendArea.contains(me.getPoint())) {
         setMarkerX(me.getX() - trendArea.x);
      }
      else {
         setMarkerX(-1);
      }
   }


   /**
    * Asks for a repaint only when the position really changes; that paint turns the new pixel into
    * a time and refreshes the pen details.
    */
   public void setMarkerX(int x) {

      markerChanged = (markerX != x);
      markerX = x;
      if (markerChanged) {
         redraw(REDRAW_PENS);
      }
   }


   public void mouseEntered(MouseEvent me) {}

   public void mouseExited(MouseEvent me) {}

   /**
    * A press inside axisLineArea stores the drag anchor and marks the next drag event as the
    * first.
    */
   public void mousePressed(MouseEvent me) {

      if (axisLineArea.contains(me.getPoint())) {

         Graphics g = getGraphics();
         g.setXORMode(xorColor);
         topLeft = me.getPoint();
         firstDrag = true;
         g.dispose();
      }
   }

   public void mouseReleased(MouseEvent me) {

      // Ends a drag by erasing the outline and clearing the anchor, zooming as described below.
      if (dragging) {

         dragging = false;
         eraseRectangle(topLeft, lastDrag);

         // Drags of 2 pixels or less in x are treated as clicks and do not zoom.
         // Without samples there is no window to zoom. The area is passed top left first, whichever
         // way the rectangle was dragged.
         if (Math.abs(topLeft.x - me.getPoint().x) > 2 && endtime != null) {
            setZoomArea(Math.min(topLeft.x, me.getPoint().x) - trendArea.x, Math.min(topLeft.y, me.getPoint().y) - trendArea.y,
                        Math.max(topLeft.x, me.getPoint().x) - trendArea.x, Math.max(topLeft.y, me.getPoint().y) - trendArea.y);
         }
         topLeft = null;
      }
   }

   /**
    * Each drag event after the first erases the previous outline before drawing the new one, so
    * only one outline stays on screen.
    */
   public void mouseDragged(MouseEvent me) {

      if (topLeft != null) {

         dragging = true;

         Graphics g = getGraphics();
         g.setXORMode(xorColor);
         if (firstDrag) {
            firstDrag = false;
         }
         else {
            eraseRectangle(topLeft, lastDrag);
         }
         drawRectangle(topLeft, me.getPoint());
         lastDrag = me.getPoint();
         g.dispose();
      }
   }

   public void mouseMoved(MouseEvent me) {}

   private void eraseRectangle(Point topLeft, Point bottomRight) {

      if (topLeft == null || bottomRight == null) {
         return;
      }

      // In XOR mode drawing the same shape again erases it, so erasing draws the same rectangle.
      drawRectangle(topLeft, bottomRight);
   }

   private void drawRectangle(Point topLeft, Point bottomRight) {

      // The rectangle is drawn from its smaller corner, whichever way it was dragged.
      int x = Math.min(topLeft.x, bottomRight.x);
      int y = Math.min(topLeft.y, bottomRight.y);
      int w = Math.abs(bottomRight.x - topLeft.x);
      int h = Math.abs(bottomRight.y - topLeft.y);

      Graphics g = getGraphics();
      g.setXORMode(xorColor);
      // Each rectangle is drawn twice, offset by one pixel, for a thicker outline.
      g.drawRect(x, y, w, h);
      g.drawRect(x + 1, y + 1, w, h);
      g.dispose();
   }


   /**
    * Corners are pixels relative to trendArea, top left first. The x values become the zoom times,
    * and each pen's y values become a value range from the range it is plotted against, higher
    * value first. For example, y 50 to 150 over height 250 with range 0 to 100 gives 80 to 40.
    */
   private void setZoomArea(int x1, int y1, int x2, int y2) {

      // zooming is set before the repaint so initData takes the drag times and ignores the fixed
      // limits.
      zooming = true;
      setYAxisZoom(true);

      dragTime1 = getDateTimeFromX(x1, endtime.getTime(), starttime.getTime(), trendArea.width);
      dragTime2 = getDateTimeFromX(x2, endtime.getTime(), starttime.getTime(), trendArea.width);

      for (int i = 0; i < trend.pens.size(); i++) {
         Pen p = (Pen)trend.pens.elementAt(i);
         double yStart = getValueFromY(y1, (trend.yMult == true) ? penDataMax[i] : dataMax,
                                  (trend.yMult == true) ? penDataMin[i] : dataMin, trendArea.height);
         double yEnd = getValueFromY(y2, (trend.yMult == true) ? penDataMax[i] : dataMax,
                                  (trend.yMult == true) ? penDataMin[i] : dataMin, trendArea.height);

         p.setZoom(dragTime1, dragTime2, yStart, yEnd);
      }
      trend.zoom();
      redraw(REDRAW_ALL);
   }

   /**
    * Returns to the live window: on the next full repaint, initData again derives the window from
    * the newest sample and applies the fixed limits.
    */
   public void unZoom() {
   
      zooming = false;
      dragTime2 = null;
      dragTime1 = null;
      setYAxisZoom(false);
      redraw(REDRAW_ALL);
   }

   /**
    * Tells every axis whether a zoom is active.
    */
   private void setYAxisZoom(boolean zoom) {

      for (int i = 0; i < yAxes.length; i++) {
         yAxes[i].setZoom(zoom);
      }
   }
   
   public boolean isZooming() { return zooming; }
}
