package PA;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of one pre-attendant (PAT), parent of its message nodes.
 */
public class PANode extends DefaultMutableTreeNode {
    static final long serialVersionUID = -65526L;
    private int pat;

    public PANode(String name) {
        super(name);
    }

    public void setPAT(int pat) {
        this.pat = pat;
    }

    public int getPAT() {
        return pat;
    }
}
