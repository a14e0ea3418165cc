/*
 * Combo box that listens to its own mouse presses. When it is built with gotoDefaultOnClick set,
 * every press moves the selection back to the first item, so a click starts from index 0 rather
 * than the prior choice.
 */
package PA;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class CustomComboBox extends javax.swing.JComboBox<String> implements MouseListener {
    
  static final long serialVersionUID = -65523L;
  private boolean doDefaultOnClick=false;
  private String[] defaultItems;
  
  public void mouseExited(MouseEvent e) {
  }
 
  public void mouseEntered(MouseEvent e) {
  }
 
  public void mouseReleased(MouseEvent e) {
    
  }
 
  public void mousePressed(MouseEvent e) {
    
    if(doDefaultOnClick)
      if(this.getSelectedIndex()!=0)
      {
				setSelectedIndex(0);
      }
  }
 
  public void mouseClicked(MouseEvent e) {
  }
 
  public CustomComboBox(boolean gotoDefaultOnClick,String[] defaultItems)
  {
    this.doDefaultOnClick = gotoDefaultOnClick;
    this.defaultItems = defaultItems;
    this.addMouseListener(this);
  }

}
