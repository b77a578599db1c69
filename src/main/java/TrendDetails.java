/*
 * Shows one row of three labels per pen, holding the pen name, the latest sample time and its
 * value, and lets a click on a row pick that pen for an axis. Pens are numbered from 1, and each
 * label's name is its index in the grid. Both the update methods and the click handler turn a pen
 * number into a component index as (pen - 1) * 3 plus the column.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class TrendDetails  extends Panel implements MouseListener
{
  private final int numColumns = 3;
  
  OETrend trend;
  int numPens;
 
  Color      bgColor;
  Font       font;
  
  public TrendDetails(OETrend trend,Color bgColor,Font font,int numPens)
  {
    this.trend = trend;
    this.bgColor = bgColor;
    this.font = font;
    this.numPens = numPens;

	createLayout();
  }

  private void createLayout()
  {
    Label details;

    // With zero or fewer pens no layout is set and no labels are added, so the panel stays empty.
    if(numPens > 0)
    {
      setLayout(new GridLayout(numPens, numColumns));
      for(int i = 0; i < numPens*numColumns; i++)
      {
        details = new Label();
        details.setName(Integer.toString(i));
        details.addMouseListener(this);
        details.setFont(font);
        details.setBackground(bgColor);
        add(details);
      }
	  setBackground(bgColor);
    }
  }
 
  public void initName(int pen,Color color,String title)
  {
    // Index of the pen's name label: pen 1 is 0, pen 2 is 3; the other labels in the row take the
    // same color.
    int row = pen*numColumns - numColumns;
    Label penName = (Label)getComponent(row);
    penName.setForeground(color);
    penName.setText(title);

    for(int i=1; i<numColumns; i++)
    {
	  Label details = (Label)getComponent(row+i);
      details.setForeground(color);
    }
  }
  
  public void updatePenDetails(int pen,Sample sample,String eu)
  {
    // Skips the name column: pen 2 gives 4 for the time label and 5 for the value label.
    int row = pen*numColumns - numColumns + 1;
    Label dateTime = (Label)getComponent(row + 0);
    Label valueQuality = (Label)getComponent(row + 1);
    
    // A null sample blanks both labels.
    if(sample == null)
    {
      dateTime.setText("");
      valueQuality.setText("");

      return;
    }

    dateTime.setText(trend.formatDateTimeString(sample.timestamp));
    // Uses the trend's detail format when one is set; units are appended if given, and a trailing
    // ? when quality is nonzero.
    String tmpString = (trend.detailFormat != null) ? trend.detailFormat.format(sample.value) : sample.value.toString();
    if(eu != null) tmpString = tmpString + " " + eu;
    if(sample.quality.intValue() != 0) tmpString = tmpString + " ?";
    valueQuality.setText(tmpString);
  }

  public void updatePenStatus(int pen,int penStatus,String statusText)
  {
    int row = pen*numColumns - numColumns + 1;
    Label valueQuality = (Label)getComponent(row + 1);
    valueQuality.setText(statusText);
  }

  public void mouseClicked(MouseEvent mouseEvent)
  {
    // Integer division by the column count recovers the pen from the label's name: label 5 gives 5
    // / 3 + 1 = 2.
    int pen = Integer.parseInt(mouseEvent.getComponent().getName())/numColumns + 1;
    trend.selectedPen = pen;

    // Shift-click assigns the pen to the right axis and a plain click to the left, and only that
    // axis is redrawn along with the pens.
    if(mouseEvent.isShiftDown())
    {
      trend.rightPen=pen;
      trend.redraw(TrendGraphics.REDRAW_PENS | TrendGraphics.REDRAW_RIGHTAXIS);
    }
    else
    {
      trend.leftPen=pen;
      trend.redraw(TrendGraphics.REDRAW_PENS | TrendGraphics.REDRAW_LEFTAXIS);
    }
  }

  public void mouseEntered(MouseEvent mouseEvent)
  {
  }

  public void mouseExited(MouseEvent mouseEvent)
  {
  }

  public void mousePressed(MouseEvent mouseEvent)
  {
  }

  public void mouseReleased(MouseEvent mouseEvent)
  {
  }
}
