package UI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Toggle button that shows textUp and the up icon while released, textDown and the down icon
 * while selected.
 */
public class NiceToggleButton extends JToggleButton {
    static final long serialVersionUID = -65522L;

    public NiceToggleButton(String textUp, String textDown) {
        this(textUp, textDown, null, null);
    }

    public NiceToggleButton(final String textUp, final String textDown, Icon up, Icon down) {
        super(textUp, up);
        setSelectedIcon(down);
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setText(isSelected() ? textDown : textUp);
            }
        });
    }
}
