import java.awt.Color;

// A point to plot, with its color and
// whether it comes from a virtual sample.

class PlotPoint{

   int x;
   int y;
   Color color;
   boolean virtual;

   /**
    * Points built this way are never virtual.
    */
   public PlotPoint(
      int xx,
      int yy,
      Color c){

      x = xx;
      y = yy;
      color = c;
      virtual = false;
   }

   /**
    * Lets the caller mark points that come from a VirtualSample.
    */
   public PlotPoint(
            int xx,
            int yy,
            Color c,
            boolean v){

      x = xx;
      y = yy;
      color = c;
      virtual = v;
   }

   public int getX(){
      return x;
   }

   public int getY(){
      return y;
   }

   public Color getColor(){
      return color;
   }

   public boolean getVirtual(){
      return virtual;
   }
}
