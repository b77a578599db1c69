/*
 * Parses one pen's time series from an XML element whose child tags carry the pen id, a row count,
 * comma-separated timestamp, value and quality lists, a send time and a digitalData number.
 * parseXML builds one object per "DataSetLite" child of a parent element. The "rows" child has to
 * come before the three list children, because it allocates the arrays they fill.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import nanoxml.XMLElement;

class DataSetLite {
  String penId;
  int rows;
  Date timestamps[];
  Double values[];
  Integer quality[];
  Date sendTime;
  int digitalData;
  
  public DataSetLite(XMLElement xmle) {
    Enumeration children = xmle.enumerateChildren();
    while (children.hasMoreElements()) {
      XMLElement child = (XMLElement)children.nextElement();
      String name = child.getTagName();
      String content = child.getContents();
      if (content != null) {
        try {
          if (name.equals("penId")) {
            penId = content;
          } else if (name.equals("rows")) {
            rows = Integer.parseInt(content);
            // With a row count of zero or less no arrays are allocated, and the list children then
            // throw and are logged.
            if (rows > 0) {
              timestamps = new Date[rows];
              values = new Double[rows];
              quality = new Integer[rows];
            }
          } else if (name.equals("timestamps")) {
            int i = 0;
            StringTokenizer st = new StringTokenizer(content, ",");
            while (st.hasMoreTokens()) {
              // Each token is epoch milliseconds, so "1000,2000" fills timestamps[0] and
              // timestamps[1].
              timestamps[i++] = new Date(Long.parseLong(st.nextToken()));
            }
          } else if (name.equals("values")) {
            int i = 0;
            StringTokenizer st = new StringTokenizer(content, ",");
            while (st.hasMoreTokens()) {
              values[i++] = new Double(st.nextToken());
            }
          } else if (name.equals("quality")) {
            int i = 0;
            StringTokenizer st = new StringTokenizer(content, ",");
            while (st.hasMoreTokens()) {
              quality[i++] = new Integer(st.nextToken());
            }
          } else if (name.equals("sendTime")) {
            sendTime = new Date(Long.parseLong(content));
          } else if (name.equals("digitalData")) {
            digitalData = Integer.parseInt(content);
          }
        
        } catch (Exception e) {
          // Any parse or index error is logged, and only the rest of that one child is skipped;
          // entries already stored stay.
          OETrend.staticdebug("DataSetLite.parse exception: "+e.getMessage());
        }
      }
    }
  }

  public static DataSetLite[] parseXML(XMLElement xmle) {
    // Sized by all children, so each non-DataSetLite child leaves a trailing null slot.
    DataSetLite result[] = new DataSetLite[xmle.countChildren()];
    int count=0;

    Enumeration children = xmle.enumerateChildren();
    while (children.hasMoreElements()) {
      XMLElement child = (XMLElement)children.nextElement();
      if (child.getTagName().equals("DataSetLite")) {
        result[count++] = new DataSetLite(child);
      }
    }
    return result;
  }





}
