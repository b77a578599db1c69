import nanoxml.XMLElement;

/**
 *  Thread that handles retrieval of historical data.
 */
class HistoryHandler implements Runnable {
 
  OETrend trend;
  long starttime;
  long endtime;

  public HistoryHandler(OETrend applet, long t1, long t2) {
    trend = applet;
    starttime = t1;
    endtime = t2;
  }

  public void run() {
    Thread myThread = Thread.currentThread();
    int active = 0;
 
    // disable controls while loading
    trend.enableControls(false);
 
    try {
      // get list of historical pens
      String array[] = null;
      HTTPQuery httpquery = new HTTPQuery();
      // Every pen is cleared, but only pens with status 0 and a history URI are requested.
      for (int ii = 0; ii < trend.pens.size(); ii++) {
        Pen pen = (Pen) trend.pens.elementAt(ii);
     
        if (pen.status == 0 && pen.histURI != null) {
          httpquery.Add("penIDs", pen.penId);
          active++;
        }
        // Pen data is changed only while holding the pens lock, which keeps it consistent with other
        // users of that lock.
        synchronized (trend.pens) {
          pen.clear();
        }
      }

      // With no requested pen no request is sent, and controls are only re-enabled.
      if (active > 0) {
        httpquery.Add("starttime", String.valueOf(starttime));
        httpquery.Add("endtime", String.valueOf(endtime));
 
        byte[] barray = trend.consumeWebToolkitService("RefreshHistoricalPens", httpquery.getQuery());
        if (barray != null && barray.length > 0) {
          String xmlstr = new String(barray);
          XMLElement xml = new XMLElement();
          xml.parseString(xmlstr, 0);
          array = XMLToStringArray.parseXML(xml, "string");
          barray = null;
        }

        // get historical data for the specified pens and add it to the chart
        if (array != null) {
          for (int ii = 0; ii < array.length; ii++) {
            // skip if this thread is no longer the current history thread
            if (trend.historyThread == myThread) {
              httpquery = new HTTPQuery();
              httpquery.Add("penIDs", array[ii]);
              barray = trend.consumeWebToolkitService("GetHistoricalDataLite", httpquery.getQuery());
              // Checked again after the request returns, so a response that arrives after this
              // thread was replaced is dropped.
              if (barray != null && barray.length > 0 && trend.historyThread == myThread) {
                String xmlstr = new String(barray);
                XMLElement xml = new XMLElement();
                xml.parseString(xmlstr, 0);
                DataSetLite[] dataSetLites = DataSetLite.parseXML(xml);
                // Pens absent from the current list are ignored, so data for a removed pen is
                // discarded.
                if (dataSetLites != null && dataSetLites.length > 0 && dataSetLites[0] != null) {
                  // verify that these points are for an active pen (in case
                  // they've been removed)
                  for (int jj = 0; jj < trend.pens.size(); jj++) {
                    Pen pen = (Pen) trend.pens.elementAt(jj);
                    // only the first DataSetLite of the response is used
                    if (dataSetLites[0].penId.equals(pen.penId)) {
                      synchronized (trend.pens) {
                        pen.storeData(dataSetLites[0]);
                        trend.redraw(TrendGraphics.REDRAW_PENS);
                      }
                    }
                  }
                }
                barray = null;
                xml = null;
                dataSetLites = null;
              }
            }
          }
        }
      }
    } finally {
      // Controls come back however loading ends, an exception included.
      trend.enableControls(true);
    }
  }
}
