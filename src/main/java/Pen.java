/*
 * Keeps one trend pen: its source URIs, colors and alarm limits, plus a time-ordered list of
 * samples and the value range they span. storeData feeds a data set through addSample, which drops
 * null values, widens the padded min/max, colors each sample by quality and limits and inserts it
 * in timestamp order; trimSamples then removes samples older than the trend's time window. The
 * owning OETrend supplies yPlus for range padding and xTimeSeconds for the window. setZoom builds
 * a filtered copy that getSamples, getMin and getMax serve until unZoom, and getVirtualSamples
 * yields the limit crossings between two samples for drawing.
 */
import java.awt.Color;
import java.util.Date;
import java.util.Vector;

class Pen{

   public int penNumber;
   public String realURI;
   public String histURI;
   public String detailsURI;
   public Color fgColor;
   public Color fgColorBadQuality;
   public String name;
   public String nameOverride;
   public String units;
   /**
    * -1 until the first data set fixes it; 1 marks digital data, whose range is pinned to 0..1,
    * and any other value is handled as analog.
    */
   public int digitalData;
   public String limit1URI;
   public String limit2URI;
   public String limit3URI;
   public String limit4URI;
   /**
    * Limits are null when unset; getLimitColor and getVirtualSamples skip null limits.
    */
   public Double hihiLimit;
   public Double hiLimit;
   public Double loloLimit;
   public Double loLimit;
   public Color hihiColor;
   public Color hiColor;
   public Color loloColor;
   public Color loColor;
   /**
    * RealtimeHandler polls only pens whose status is 0.
    */
   public int status;
   public String statusText;
   public String penId;
   /**
    * Kept in ascending timestamp order by addSample; trimSamples relies on that order to drop old
    * samples from the front.
    */
   private Vector samples;
   private double dataMax;
   private double dataMin;
   /**
    * NaN means no override; hasYMax and hasYMin report whether one is set.
    */
   private double yMax;
   private double yMin;
   // These are for our zoomed view of the data
   private Vector zoomSamples; // control via setZoom/unZoom
   private double zoomDataMax;
   private double zoomDataMin;
   OETrend trend;

   public Pen(int n, String real, String hist, OETrend t){
      samples = new Vector(100);
      // dataMax starts at Double.MIN_VALUE, which addSample treats as the marker that no analog
      // sample has been seen yet.
      dataMax = Double.MIN_VALUE;
      dataMin = Double.MAX_VALUE;
      yMax = Double.NaN;
      yMin = Double.NaN;
      penNumber = n;
      realURI = real;
      histURI = hist;
      trend = t;
      name = "";
      digitalData = -1;
   }

   public void setName(String n){
      // A null name falls back to PEN plus the pen number, e.g. PEN3.
      name = (n != null? n : "PEN" + penNumber);
   }

   public String getName(){
      if(nameOverride != null)
         return nameOverride;
      else
         return name;
   }

   public boolean isDigitalData(){
      if(digitalData == 1)
         return true;

      return false;
   }

   public boolean hasLimits(){
      if(limit1URI != null || limit2URI != null ||
         limit3URI != null || limit4URI != null)
         return true;

      return false;
   }

   public void storeData(
            DataSetLite ds){

      if(ds != null){
         // Only the first data set's flag is applied; see setDigitalData.
         setDigitalData(ds.digitalData);

         for(int i=0; i<ds.rows; i++){
            // Rows lacking a timestamp take the batch send time, and rows lacking quality are
            // treated as good (0).
            addSample(
               ds.values[i],
               (ds.timestamps[i] != null?
                ds.timestamps[i] : ds.sendTime),
               (ds.quality[i] != null?
                ds.quality[i] : new Integer(0)));
         }

         // So we don't consume
         // memory with "old" data
         trimSamples();
      }
   }

   public void addSample(
               Double v,
               Date ts,
               Integer q){

      int j;
      int len;

      // Null values are dropped without touching the range.
      if(v == null)
         return;

      double vv = v.doubleValue();

      if(digitalData != 1){
         // Each new bound is padded by yPlus percent of the value's magnitude: with yPlus 10, a
         // value of 50 sets dataMax to 55 and a new low of 50 would set dataMin to 45; a later 52
         // stays under the padded 55 and leaves it unchanged.
         if(vv > dataMax || dataMax == Double.MIN_VALUE)
            dataMax = vv + Math.abs(vv) / 100 * trend.yPlus;
         if(vv < dataMin){
            dataMin = vv - Math.abs(vv) / 100 * trend.yPlus;
         }
      }

      Sample s = new Sample(v, ts, q);

      // if we have limits, set the color
      s.color = getPenColor(s);

      j = 0;

      len = samples.size();

      // We must traverse the array and 
      // add the new guy in at the right place
      for(int i=len; i > 0; i--){
         // Scans from the newest end for the last sample strictly earlier, so ties insert before
         // existing equal timestamps. With times [10, 20, 30] and a new 20, it is not after 30 or
         // 20 but is after 10, so j is 1 and it lands before the old 20. If nothing is earlier, j
         // stays 0 and it goes first.
         if(s.after((Sample)samples.elementAt(i - 1))){
            j = i; // first moved element
            break;
         }
      }

      // j equal to the size means the sample is the newest, so it is appended.
      if(j == samples.size())
         samples.addElement(s);

      else
         samples.insertElementAt(s, j);
   }

   // we just wrote a sample. Lets trim for
   // x-axis display elements
   private void trimSamples(){

      if(samples.size() > 0){
         // The window is measured back from the newest sample, not the clock: with the last sample
         // at 100000 ms and xTimeSeconds 60, anything before 40000 ms is removed, while a sample
         // exactly at the cutoff stays.
         long cutoff =
                 ((Sample)samples.lastElement()).timestamp.getTime()
               - trend.xTimeSeconds * 1000L;
         Sample s = (Sample)samples.firstElement();

         while(s != null &&
               s.timestamp.getTime() < cutoff){

            samples.removeElementAt(0);
            s = (samples.size() > 0 ?
               (Sample)samples.firstElement() : null);
         }
      }
   }

   private void setDigitalData(int d){

      // if we've got digital data,
      // max will be 1, min will be 0
      if(digitalData == -1){
         digitalData = d;

         if(digitalData == 1){
            dataMax = 1;
            dataMin = 0;
         }
      }
   }

   // pick the closest sample to our mark,
   // oscilloscope style
   public Sample getDetailSample(
                    Date m){

      Sample sRight = null;
      Sample sLeft  = null;

      // walk forward to the first sample after the mark
      for(int i=0; i < samples.size(); i++){
         Sample test = (Sample)samples.elementAt(i);

         // The first strictly later sample is the right neighbour; its predecessor, if any, is the
         // left.
         if(test.after(m)){
            sRight = test;

            if(i > 0)
               sLeft = (Sample)samples.elementAt(i - 1);

            break;
         }
      }

      // With no left neighbour this returns the first sample when the mark precedes all samples,
      // or null when no sample is after the mark.
      if(sLeft == null)
         return sRight;

      else if(sRight.closerTo(m, sLeft))
         return sRight;

      // closerTo is strict, so an equal distance picks the left, earlier sample.
      return sLeft;
   }

   public Vector getSamples(){

      // While zoomed, the filtered copy and its range replace the full data for every reader.
      if(zoomSamples != null)
         return zoomSamples;

      return samples;
   }

   public double getMin(){

      if(zoomSamples != null)
         return zoomDataMin;

      return dataMin;
   }

   public void setMin(double d){

      // Only ever widens the range; a value inside it is ignored.
      if(d < dataMin)
         dataMin = d;
   }

   public double getMax(){

      if(zoomSamples != null)
         return zoomDataMax;

      return dataMax;
   }

   public void setMax(double d){

      // Only ever widens the range; a value inside it is ignored.
      if(d > dataMax)
         dataMax = d;
   }

   public boolean hasYMax(){
      if(Double.isNaN(yMax))
         return false;
      return true;
   }

   public boolean hasYMin(){
      if(Double.isNaN(yMin))
         return false;
      return true;
   }

   public double getYMax(){
      // Returns the larger of the override and dataMax; a NaN override loses every comparison, so
      // an unset yMax yields dataMax. The zoom range is not consulted.
      if(yMax != Double.NaN){
         if(yMax > dataMax)
            return yMax;
         else
            return dataMax;
      }
      else return dataMax;
   }

   public double getYMin(){
      // Mirror of getYMax: the smaller of the override and dataMin, with a NaN override yielding
      // dataMin.
      if(yMin != Double.NaN){
         if(yMin < dataMin)
            return yMin;
         else
            return dataMin;
      }
      else return dataMin;
   }

   public void setYMax(double max){
      yMax = max;
   }

   public void setYMin(double min){
      yMin = min;
   }

   public void clear(){
      // Only the full sample list is cleared; any zoomed copy and the min/max range remain.
      samples.removeAllElements();
   }

   // Consider limits and quality to arrive at color.
   public Color getPenColor(Sample s){

      // Nonzero quality selects the bad-quality color; a good analog sample takes its limit
      // color.
      Color c = fgColor;
      // bad quality?
      if(s.quality.intValue() != 0)
         c = fgColorBadQuality;

      // analog data has different colors
      // for limits
      else if(digitalData != 1)
         c = getLimitColor(s);
   
      return c;
   }

   public Color getLimitColor(Sample s){

      // Tests run from the highest band down and are inclusive: with hi 80 and hihi 90, a value of
      // 85 gives hiColor and 90 gives hihiColor. The low limits are checked only when neither high
      // limit matches.
      Color c = fgColor;

      if(s != null){
         if(hihiLimit != null &&
             s.compareTo(hihiLimit) >= 0)

            c = hihiColor;

         else if(hiLimit != null && 
              s.compareTo(hiLimit) >= 0)

            c = hiColor;

         else if(loloLimit != null &&
             s.compareTo(loloLimit) <= 0)

            c = loloColor;

         else if(loLimit != null &&
             s.compareTo(loLimit) <= 0)

            c = loColor;
      }

      return c;
   }

   public VirtualSample[] getVirtualSamples(
       Sample s1, Sample s2){

      // Slot order follows the direction of travel from s1 to s2; an uncrossed or unset limit
      // leaves its slot null.
      VirtualSample vsa[] = new VirtualSample[4];

      // if we're increasing upward
      int x = 0; // start at top
      int d = 1; // going down a list

      // Falling or flat segments fill hihi, hi, lo, lolo into slots 0 to 3; rising ones fill them
      // into 3 down to 0, so lower slots hold limits met earlier along the segment.
      if(s2.compareTo(s1) > 0){
         x = 3; // start at bottom
         d = -1; // going up a list
      }

      // A limit counts as crossed when s1 and s2 compare differently to it, which includes one end
      // touching it exactly. Each crossing takes the color of the band being left: falling through
      // hihi gives hihiColor, rising through it gives the band below, hiColor, or fgColor when hi
      // is unset.
      if(hihiLimit != null &&
          s1.compareTo(hihiLimit) !=
          s2.compareTo(hihiLimit)){

         vsa[x] = new VirtualSample(hihiLimit);
         vsa[x].color = (d > 0? hihiColor :
            checkLimitColor(hiLimit, hiColor));
      }

      x += d;

      if(hiLimit != null &&
          s1.compareTo(hiLimit) !=
          s2.compareTo(hiLimit)){

         vsa[x] = new VirtualSample(hiLimit);
         vsa[x].color = (d > 0? hiColor : fgColor);
      }

      x += d;

      if(loLimit != null &&
          s1.compareTo(loLimit) !=
          s2.compareTo(loLimit)){

         vsa[x] = new VirtualSample(loLimit);
         vsa[x].color = (d > 0? fgColor : loColor);
      }

      x += d;

      if(loloLimit != null &&
          s1.compareTo(loloLimit) !=
          s2.compareTo(loloLimit)){

         vsa[x] = new VirtualSample(loloLimit);
         vsa[x].color = (d > 0?
                 checkLimitColor(loLimit, loColor)
                 : loloColor);
      }

      return vsa;
   }


   private Color checkLimitColor(Double l, Color c){
      // Falls back to fgColor when the neighbouring band's limit is unset, since that band does
      // not exist.
      if(l != null)
         return c;
      else
         return fgColor;
   }

//-------------------------set zoomSamples---------------------------
   public void setZoom(
                  Date start,
                  Date end,
                  double yMax, // an override
                  double yMin){ // an override

      // The yMax and yMin parameters shadow the override fields, which are left untouched; digital
      // pens ignore them and use 0..1.
      zoomDataMax = (isDigitalData()? 1 : yMax);
      zoomDataMin = (isDigitalData()? 0 : yMin);

      // The zoom vector is reused across calls, so each zoom refilters from the full samples.
      if(zoomSamples == null)
         zoomSamples = new Vector(100);
      else
         zoomSamples.removeAllElements();

      Sample s;
      Sample test;
      int inRange = 0;

      for(int i=0; i<samples.size(); i++){
         test = (Sample)samples.elementAt(i);
         // Samples strictly inside the time window are copied; only those within the inclusive y
         // range count toward inRange.
         if(test.after(start) &&
                 test.before(end)){

            s = new Sample(test);
            zoomSamples.addElement(s);

            if(test.compareTo(yMin) >= 0 &&
               test.compareTo(yMax) <= 0)
               inRange++;
         }
      }

      // nothing visible within the y range: show nothing
      if(inRange <= 0){
         // The vector stays non-null, so getSamples returns an empty list until unZoom.
         zoomSamples.removeAllElements();
      }
   }

   public void unZoom(){
      if(zoomSamples != null){
         zoomSamples.removeAllElements();
         // Nulling the vector is what returns getSamples, getMin and getMax to the full data.
         zoomSamples = null;
      }
   }

   String print(){
      String ret = "";

      ret += "Class: Pen\n";
      ret += "   penNumber: " + penNumber + "\n";
      ret += "   realURI: " + realURI + "\n";
      ret += "   histURI: " + histURI + "\n";
      ret += "   detailsURI: " + detailsURI + "\n";
      ret += "   name: " + name + "\n";
      // fgColor must be set before this is called, since toString is invoked on it.
      ret += "   fgColor: " + fgColor.toString() + "\n";
      return ret;
   }

}
