/*
 * Text area for debug lines that prefers half the given width and the full height.
 */
import java.awt.Dimension;
import java.awt.TextArea;

class DebugWindow extends TextArea {
  Dimension dimension;
  
  public DebugWindow(Dimension dim) {
    dimension = new Dimension(dim.width/2, dim.height);
  }
  
  public Dimension getPreferredSize() {
    return dimension;
  }

  public void add(String s_) {
    append(s_ + "\n");
  }
}
