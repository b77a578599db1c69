/*
 * Parses the limit values for one pen from an XML response, holding hihi, hi, lolo and lo as
 * doubles where NaN means the value was absent or failed to parse. parseXML turns each
 * PenLimitDetails child of a root element into one object, and the valid methods let callers copy
 * only limits that were actually supplied.
 */
import java.util.Enumeration;

import nanoxml.XMLElement;

class PenLimitDetails{

   public String penId;
   public double hihi;
   public double hi;
   public double lolo;
   public double lo;

   public PenLimitDetails(){
      // NaN marks every limit as unset until a child element supplies it.
      hihi = Double.NaN;
      hi = Double.NaN;
      lolo = Double.NaN;
      lo = Double.NaN;
   }

   public PenLimitDetails(XMLElement x){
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

         // Children with no text are skipped and unknown tags are ignored; a number that fails to
         // parse is logged and leaves that limit NaN while later children are still read.
         if(text != null){
            try{
               if(tag.equals("penId"))
                  penId = text;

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
                  "PenLimitDetails.parse exception: " +
                         ex.getMessage());
            }
         }
      }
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

   public static PenLimitDetails[] parseXML(
                     XMLElement x){

      PenLimitDetails pa[] =
         new PenLimitDetails[x.countChildren()];

      Enumeration e = x.enumerateChildren();
      XMLElement XML;
      int i=0;

      while(e.hasMoreElements()){
         XML = (XMLElement)e.nextElement();
         if(XML.getTagName().equals(
                "PenLimitDetails"))
            pa[i++] = new PenLimitDetails(XML);
      }

      return pa;
   }
}
