package PA;

import Main.PATMessage;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer of PAForm's tree. A message row is drawn disabled while its slot holds no audio;
 * a node row is drawn disabled while the node is not enabled. The state is read from the form's
 * messages and pat_configs on each repaint.
 */
public class TreeRenderer extends DefaultTreeCellRenderer {
    static final long serialVersionUID = -65524L;
    private PAForm form;

    public TreeRenderer(PAForm form) {
        this.form = form;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof MsgNode) {
            MsgNode node = (MsgNode) value;
            PATMessage pmsg = form.messages[node.getPAT()][node.getMsg()];
            if (!pmsg.valido) setEnabled(false);
        } else if (value instanceof PANode) {
            PANode node = (PANode) value;
            if (form.pat_configs[node.getPAT()].PATenable == 0) setEnabled(false);
        }
        return this;
    }
}
