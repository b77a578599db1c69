/*
 * Registers the trend's pens with the web toolkit service, then fetches limit values for pens that
 * name limit sources. run sends one AddPens request listing every pen, applies each result to the
 * pen at the same position and, when any pen has limit URIs, calls ResolveLimits before telling
 * the trend registration is complete. Both service calls hold the OETrend.synchObject lock. If the
 * AddPens reply is null or empty, only a failure status is reported and registrationComplete is
 * not called.
 */
import nanoxml.XMLElement;

// takes the raw URIs we've been given and
// registers them with the web toolkit service,
// then resolves their limits.

class RegistrationHandler implements Runnable {

   OETrend trend;
   Thread me;

   public RegistrationHandler(OETrend t){
      trend = t;
   }

   public void run(){

      Pen p;
      me = Thread.currentThread();

      HTTPQuery c = new HTTPQuery();
      boolean hasLimits = false;

      // setup the query string
      for(int i=0; i < trend.pens.size(); i++){
         trend.debug("RegistrationHandler pen " + i);
         p = (Pen)trend.pens.elementAt(i);

         // Every pen adds one entry to each list, with an empty string for a null URI, so the nth
         // entry of all three lists refers to the same pen.
         c.Add("realURIs",
             (p.realURI != null? p.realURI : "")); 

         c.Add("histURIs",
             (p.histURI != null? p.histURI : "")); 

         c.Add("resolveURIs",
             (p.detailsURI != null? p.detailsURI : "")); 

         // Records whether ResolveLimits will be needed.
         if(p.hasLimits())
            hasLimits = true;
      }

      c.Add("xTime", trend.xTime);
      trend.debug(c.getQuery());
      byte[] stuff;
      synchronized(OETrend.synchObject){
         stuff = trend.consumeWebToolkitService(
             "AddPens",
             c.getQuery());
      }
      trend.debug("response length: " + (stuff != null? stuff.length : 0));

      if(stuff != null &&
             stuff.length > 0){

         String s = new String(stuff);
         XMLElement x = new XMLElement();
         x.parseString(s, 0);
         PenRegDetails d[] = PenRegDetails.parseXML(x);

         // update the pen.status and pen.statusText
         for(int i=0; i<d.length; i++){
            // Results are matched to pens by position, not penId, relying on the reply listing
            // pens in the order they were sent.
            p = (Pen)trend.pens.elementAt(i);
            p.status = d[i].status;
            p.statusText = d[i].statusText;
            p.penId = d[i].penId;
            // A missing name falls back to the realURI.
            p.name = (d[i].name != null?
                            d[i].name : p.realURI);
            p.units = d[i].units;

            if(d[i].ValidYMax())
               p.setYMax(d[i].yMax);
            if(d[i].ValidYMin())
               p.setYMin(d[i].yMin);

            // Limits from registration are applied only when supplied; an unsupplied one leaves
            // any earlier value.
            if(d[i].validHiHi())
               p.hihiLimit = new Double(d[i].hihi);
            if(d[i].validHi())
               p.hiLimit = new Double(d[i].hi);
            if(d[i].validLoLo())
               p.loloLimit = new Double(d[i].lolo);
            if(d[i].validLo())
               p.loLimit = new Double(d[i].lo);
         }

         d = null;

         // Limit resolution runs before registrationComplete, so any resolved limits are already
         // stored when the trend is notified.
         if(hasLimits)
            ResolveLimits();

         trend.registrationComplete(true);
      }

      else
         trend.StatusUpdate("Failed to register pens");
   }

   private void ResolveLimits(){

      Pen p;

      HTTPQuery c = new HTTPQuery();

      // setup the query string
      for(int i=0; i < trend.pens.size(); i++){
         p = (Pen)trend.pens.elementAt(i);

         // Only pens with at least one limit URI are sent, each contributing its penId and one
         // entry in all four limit lists, with empty strings keeping the lists aligned.
         if(p.hasLimits()){
            c.Add("penIDs", p.penId); 

            c.Add("limit1URIs",
                (p.limit1URI != null? p.limit1URI : ""));
            c.Add("limit2URIs",
                (p.limit2URI != null? p.limit2URI : ""));
            c.Add("limit3URIs",
                (p.limit3URI != null? p.limit3URI : ""));
            c.Add("limit4URIs",
                (p.limit4URI != null? p.limit4URI : ""));
         }
      }

      trend.debug(c.getQuery());

      byte[] stuff;

      synchronized(OETrend.synchObject){
         stuff = trend.consumeWebToolkitService(
             "ResolveLimitPens",
             c.getQuery());
      }

      trend.debug("response length: " + (stuff != null? stuff.length : 0));

      if(stuff != null &&
             stuff.length > 0){

         String s = new String(stuff);
         XMLElement x = new XMLElement();
         x.parseString(s, 0);
         PenLimitDetails d[] = PenLimitDetails.parseXML(x);

         // update the pen.<limits>
         for(int i=0; i<d.length; i++){
            // Result i goes to the pen whose penId it carries.
            p = null;
            // Unlike run, results are matched by penId; with duplicate ids the last matching pen
            // wins, and an id matching no pen is skipped.
            for(int j=0; j < trend.pens.size(); j++)
               if(d[i].penId.equals(((Pen)trend.pens.elementAt(j)).penId))
                  p = (Pen)trend.pens.elementAt(j);
            if(p == null)
               continue;

            // Only supplied limits overwrite, so values set during registration survive when the
            // resolver omits them.
            if(d[i].validHiHi())
               p.hihiLimit = new Double(d[i].hihi);
            if(d[i].validHi())
               p.hiLimit = new Double(d[i].hi);
            if(d[i].validLoLo())
               p.loloLimit = new Double(d[i].lolo);
            if(d[i].validLo())
               p.loLimit = new Double(d[i].lo);
         }

         d = null;
      }
   }
}
