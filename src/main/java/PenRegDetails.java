/*
 * Parses one pen's registration result from XML: status, status text, id, display name, units,
 * y-axis overrides and the four limits. parseXML turns each PenRegDetails child of a root element
 * into one object, in document order, and numeric fields stay NaN unless supplied so the Valid and
 * valid methods can tell which to apply.
 */
import java.util.Enumeration;

import nanoxml.XMLElement;

class PenRegDetails{

   public int status;
   public String statusText;
   public String penId;
   public String name;
   public String units;
   public double yMax;
   public double yMin;
   public double hihi;
   public double hi;
   public double lolo;
   public double lo;

   /**
    * NaN doubles mean absent; status defaults to 0 and the strings to null.
    */
   public PenRegDetails(){
      yMax = Double.NaN;
      yMin = Double.NaN;
      hihi = Double.NaN;
      hi = Double.NaN;
      lolo = Double.NaN;
      lo = Double.NaN;
   }

   public PenRegDetails(XMLElement x){
      yMax = Double.NaN;
      yMin = Double.NaN;
      hihi = Double.NaN;
      hi = Double.NaN;
      lolo = Double.NaN;
      lo = Double.NaN;

      XMLElement kid;
      Enumeration e = x.enumerateChildren();
      String tag;
      String text;

      while(e.hasMoreElements()){
         kid = (XMLElement)e.nextElement();
         tag = kid.getTagName();
         text = kid.getContents();

         // Children without text are skipped and unknown tags ignored. A parse failure is logged
         // and leaves that one field at its default, NaN or 0 for status, while the remaining
         // children are still read.
         if(text != null){
            try{
               if(tag.equals("status"))
                  status = Integer.parseInt(text);

               else if(tag.equals("statusText"))
                  statusText = text;

               else if(tag.equals("penId"))
                  penId = text;

               else if(tag.equals("name"))
                  name = text;

               else if(tag.equals("units"))
                  units = text;

               else if(tag.equals("yMax"))
                  yMax = (new Double(text)).doubleValue();

               else if(tag.equals("yMin"))
                  yMin = (new Double(text)).doubleValue();

               else if(tag.equals("hihi"))
                  hihi = (new Double(text)).doubleValue();

               else if(tag.equals("hi"))
                  hi = (new Double(text)).doubleValue();

               else if(tag.equals("lolo"))
                  lolo = (new Double(text)).doubleValue();

               else if(tag.equals("lo"))
                  lo = (new Double(text)).doubleValue();
            }
            catch(Exception ex){
               OETrend.staticdebug(
                  "PenRegDetails.parse exception: " +
                         ex.getMessage());
            }
         }
      }
   }

   public boolean ValidYMax(){
      if(Double.isNaN(yMax)) return false;
      return true;
   }

   public boolean ValidYMin(){
      if(Double.isNaN(yMin)) return false;
      return true;
   }

   public boolean validHiHi(){
      if(Double.isNaN(hihi)) return false;
      return true;
   }

   public boolean validHi(){
      if(Double.isNaN(hi)) return false;
      return true;
   }

   public boolean validLoLo(){
      if(Double.isNaN(lolo)) return false;
      return true;
   }

   public boolean validLo(){
      if(Double.isNaN(lo)) return false;
      return true;
   }

   public static PenRegDetails[] parseXML(
                     XMLElement x){

      // Length equals the total child count; matching children fill from index 0 and any remaining
      // slots stay null, so positions line up with the request only when every child is a
      // PenRegDetails element.
      PenRegDetails pa[] =
         new PenRegDetails[x.countChildren()];

      Enumeration e = x.enumerateChildren();
      XMLElement XML;
      int i=0;

      while(e.hasMoreElements()){
         XML = (XMLElement)e.nextElement();
         if(XML.getTagName().equals(
                "PenRegDetails"))
            pa[i++] = new PenRegDetails(XML);
      }

      return pa;
   }
}
