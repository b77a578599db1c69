import nanoxml.XMLElement;

// Periodically refreshes realtime pen data
class RealtimeHandler implements Runnable {

   OETrend trend;
   int refreshInterval;

   public RealtimeHandler(OETrend t, int r){
      trend = t;
      // The query is built once, so pens added after this thread starts are not refreshed by it.
      refreshInterval = r * 1000; // seconds to milliseconds
   }

   public void run(){

      Pen p;
      Thread me = Thread.currentThread();
      int numPens = 0;
      byte[] stuff;

      HTTPQuery c = new HTTPQuery();

      // setup the query string
      for(int i=0; i < trend.pens.size(); i++){
         p = (Pen)trend.pens.elementAt(i);
         // Only resolved pens with a realtime URI and an id are polled.
         if(p.realURI != null &&
            p.status == 0 &&  // resolved
            p.penId != null){
            c.Add("penIDs", p.penId);
            ++numPens;
         }
      }

      // stop once this is no longer the
      // active realtime thread
      while(numPens > 0 &&
              trend.realtimeThread == me){

         stuff = trend.consumeWebToolkitService(
             "RefreshRealtimePensLite",
             c.getQuery());

         if(stuff != null &&
             stuff.length > 0 &&
             trend.realtimeThread == me){

            String s = new String(stuff);
            XMLElement x = new XMLElement();
            x.parseString(s, 0);
            DataSetLite ds[] = DataSetLite.parseXML(x);

            // PenId's should match
            for(int i=0; i<ds.length; i++){
               // Result i is stored in the pen whose penId it carries.
               for(int j=0; j<trend.pens.size(); j++){
                  p = (Pen)trend.pens.elementAt(j);
                  if(ds[i].penId.equals(p.penId)){

                     // Stores under the pens lock so readers do not see a half-added batch.
                     synchronized(trend.pens){
                        p.storeData(ds[i]);
                     }
                  }
               }
            }

            ds = null;
            trend.redraw(TrendGraphics.REDRAW_PENS);
         }

         stuff = null;

         try{
            Thread.sleep(refreshInterval);
         }
         catch(InterruptedException e){}
      }
   }
}
