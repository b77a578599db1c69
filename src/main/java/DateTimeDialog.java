/*
 * Dialog for entering a date and time, prefilled with the given value or the current time, plus a
 * radio choice between start and end time. OK, Cancel and closing the window all dispose it, and
 * only OK sets bOk. Once it closes, the caller reads getDateTime, isEndTime and isOK.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

class DateTimeDialog extends Dialog implements ActionListener {
  Button ok;
  Button cancel;
  TextField datetime;
  Checkbox cbStarttime, cbEndtime;
  
  boolean bOk = false;
  
  public DateTimeDialog(Frame f, String title, boolean b, Date tval) {
    super(f, title, b);
    
    Panel p1 = new Panel();
    
    Date date = tval;
    
    if (date == null)
      date = new Date();
    
    // Shown in MEDIUM date and time style, which matches the default style that getDateTime parses
    // with, so an unedited value parses back.
    String ds = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    
    // The field is as many columns wide as the initial text.
    datetime = new TextField(ds, ds.length());
    p1.add(new Label("When:"));
    p1.add(datetime);
    
    
    add(p1, BorderLayout.NORTH);
    
    Panel p = new Panel();
    
    CheckboxGroup g = new CheckboxGroup();
    // Sharing one CheckboxGroup makes the two boxes exclusive, with End Time selected at first.
    cbStarttime = new Checkbox("Start Time", g, false);
    cbEndtime = new Checkbox("End Time", g, true);
    
    p.add(cbStarttime);
    p.add(cbEndtime);
    
    add(p, BorderLayout.CENTER);
    
    p = new Panel();
    
    ok = new Button("OK");
    cancel = new Button("Cancel");
    
    
    ok.addActionListener(this);
    cancel.addActionListener(this);
    
    p.add(ok);
    p.add(cancel);
    
    add(p, BorderLayout.SOUTH);
    
    pack();
    
    // closing the window acts like pressing Cancel
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        actionPerformed(new ActionEvent(cancel, 0, "dialog.exit"));
      }
    });
    
  }
 
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();
    // Any other source, including the cancel event sent on window close, leaves bOk false.
    if (source == ok)
      bOk = true;
    dispose();
  }
  
  public Date getDateTime() {
    String ds = datetime.getText();
    DateFormat dtFormat = DateFormat.getDateTimeInstance();
    Date date=null;
    try {
      // Text that cannot be parsed makes this method return null.
      date = dtFormat.parse(ds);
    } catch (ParseException e) {
    }
    return date;
  }
  
  public boolean isEndTime() {
    return cbEndtime.getState();
  }
  
  public boolean isOK() {
    return bOk;
  }
 
}
