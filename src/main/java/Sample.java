/*
 * Holds one timestamped value with its quality and drawing color, and gives Pen the value and time
 * comparisons it sorts, colors and zooms by.
 */
import java.awt.Color;
import java.util.Date;

// packages all the data of
// a single sample.
// All samples are double.

class Sample {
   public Double value;
   public Date timestamp;
   public Integer quality;
   public Color color; // set when added to a pen

   public Sample(Double v, Date ts, Integer q){
      value = v;
      timestamp = ts;
      // A null quality is stored as 0, which Pen treats as good.
      quality = (q != null? q : new Integer(0));
   }

   /**
    * Copies field references, so the value, timestamp and color objects are shared with the
    * source.
    */
   public Sample(Sample s){
      value = s.value;
      timestamp = s.timestamp;
      quality = s.quality;
      color = s.color;
   }

   public int compareTo(Sample s){
      return compareTo(s.value.doubleValue());
   }

   public int compareTo(Double v){
      return compareTo(v.doubleValue());
   }

   public int compareTo(double vv){
      // Returns 1 if this value is larger, -1 if smaller and 0 if equal.
      if(value > vv)
         return 1;
      if(vv > value)
         return -1;
      return 0;
   }

   public boolean after(Sample s){
      return after(s.timestamp);
   }

   public boolean after(Date d){
      // Strict: an equal timestamp is neither after nor before.
      return (timestamp.after(d));
   }

   public boolean before(Sample s){
      return before(s.timestamp);
   }

   public boolean before(Date d){
      return (timestamp.before(d));
   }

   public boolean closerTo(Date m, Sample s2){
      long f = timestamp.getTime();
      long n = s2.timestamp.getTime();
      long mark = m.getTime();

      // Strictly closer wins; equal distances return false, so the caller keeps the other sample.
      if(Math.abs(f - mark) < Math.abs(n - mark))
         return true;
      return false;
   }

   public String toString(){
      return "Sample - timestamp: " +
               timestamp.toString() +
            " value: " + value;
   }
}
