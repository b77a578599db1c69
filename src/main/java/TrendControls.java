/*
 * Builds the strip of trend navigation buttons and turns their clicks into calls on the OETrend it
 * was given. The constructor lays out three FlowLayout panels in a BorderLayout: a date picker and
 * backward paging on the west, forward paging and realtime on the east, and UnZoom in the center.
 * Every button is named after its label and has this panel as its mouse listener, so mouseClicked
 * picks the trend action from that name. enableControls and showControls switch the buttons of one
 * panel or all three, chosen through the ALL, LEFT, RIGHT and CENTER selectors.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

class TrendControls extends Panel implements MouseListener
{
  /**
   * Panel selectors for enableControls and showControls; ALL acts on every panel, and a value
   * outside these four matches none.
   */
  static final int ALL=0;
  static final int LEFT=1;
  static final int RIGHT=2;
  static final int CENTER=3;
  
  OETrend trend;
  Color   bgColor;
  Color   buttonBgColor;
  Color   buttonFgColor;
  
  /**
   * Bold copy of the constructor font, applied to each button by createButton.
   */
  private Font font;

  Panel   leftPanel;
  Panel   rightPanel;
  Panel   centerPanel;

  public TrendControls(OETrend trend,Color bgColor,Color buttonBgColor,Color buttonFgColor,Font font)
  {
    this.trend = trend;
    this.bgColor = bgColor;
    this.buttonBgColor = buttonBgColor;
    this.buttonFgColor = buttonFgColor;
    this.font = new Font(font.getName(),Font.BOLD,font.getSize());
    // The panel itself gets the font as passed, not the bold copy held in the field.
    setFont(font);
    
    createLayout();
  }

  private void createLayout()
  {
    setBackground(bgColor);
    setLayout(new BorderLayout());

    // A new Panel defaults to FlowLayout, which is what makes these casts hold; zero gaps pack the
    // buttons edge to edge.
    leftPanel = new Panel();
    ((FlowLayout)leftPanel.getLayout()).setVgap(0);
    ((FlowLayout)leftPanel.getLayout()).setHgap(0);
  
    rightPanel = new Panel();
    ((FlowLayout)rightPanel.getLayout()).setVgap(0);
    ((FlowLayout)rightPanel.getLayout()).setHgap(0);
  
    centerPanel = new Panel();
    ((FlowLayout)centerPanel.getLayout()).setVgap(0);
    ((FlowLayout)centerPanel.getLayout()).setHgap(0);

    createButton("?",leftPanel,true);
    createButton("<<",leftPanel,true);
    createButton("<",leftPanel,true);

    createButton(">",rightPanel,true);
    createButton(">>",rightPanel,true);
    createButton(">|",rightPanel,true);

    // UnZoom starts disabled and stays so until enableControls is called with ALL or CENTER.
    createButton("UnZoom",centerPanel,false);
    add(leftPanel,BorderLayout.WEST);
    add(rightPanel,BorderLayout.EAST);
    add(centerPanel,BorderLayout.CENTER);
  }

  private void createButton(String title,Panel panel,boolean enabled)
  {
    Button button = new Button(title);
    button.setEnabled(enabled);
    button.setFont(font);
    // The name is the dispatch key read back in mouseClicked, so a title changed here must be
    // changed there too.
    button.setName(title);
    button.setBackground(buttonBgColor);
    button.setForeground(buttonFgColor);
    button.addMouseListener(this);
    panel.add(button);
  }

  public void mouseClicked(MouseEvent mouseEvent)
  {
    // Only createButton registers this listener, so the source is one of the named buttons.
    String name = mouseEvent.getComponent().getName();

	if(name.equals("?"))
    {
      // Modal dialog seeded with the trend's current end time; setVisible blocks until the user
      // closes it.
      DateTimeDialog dialog = new DateTimeDialog(new Frame(),"Date Time Selector",true,trend.endtime);
      dialog.setVisible(true);
      // The dialog's owner frame is made for this one dialog, so it goes with it.
      dialog.getOwner().dispose();
      // The trend moves only when the user confirmed and a date came back, and the dialog's
      // isEndTime flag is passed on with it.
      if(dialog.isOK())
      {
        Date dateTime = dialog.getDateTime();
        if(dateTime != null)
          trend.moveToDateTime(dateTime,dialog.isEndTime());
      }
    }
	else if(name.equals("<<"))
      trend.pageBack();
	else if(name.equals("<"))
      trend.halfPageBack();
	else if(name.equals(">"))
      trend.halfPageForward();
	else if(name.equals(">>"))
      trend.pageForward();
	else if(name.equals(">|"))
      trend.goRealtime();
	else if(name.equals("UnZoom"))
      trend.unZoom();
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

  /**
   * Enables or disables every button in the selected panel or panels.
   */
  public void enableControls(boolean enable,int panel)
  {
	if(panel==ALL||panel==LEFT)
      enablePanel(leftPanel,enable);
	if(panel==ALL||panel==RIGHT)
      enablePanel(rightPanel,enable);
	if(panel==ALL||panel==CENTER)
      enablePanel(centerPanel,enable);
  }

  private void enablePanel(Panel panel,boolean enable)
  {
    Component[] components = panel.getComponents();
    for(int i=0; i<components.length; i++)
      components[i].setEnabled(enable);
  }

  /**
   * Hides the individual buttons rather than the panels, so the panels keep their places in the
   * BorderLayout.
   */
  public void showControls(boolean show,int panel)
  {
	if(panel==ALL||panel==LEFT)
      showPanel(leftPanel,show);
	if(panel==ALL||panel==RIGHT)
      showPanel(rightPanel,show);
	if(panel==ALL||panel==CENTER)
      showPanel(centerPanel,show);
  }

  private void showPanel(Panel panel,boolean show)
  {
    Component[] components = panel.getComponents();
    for(int i=0; i<components.length; i++)
      components[i].setVisible(show);
  }
}
