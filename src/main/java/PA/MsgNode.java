/*
 * A tree node whose display name is set at construction and whose slot coordinates are set
 * separately by setMsg; until then both read as 0.
 */
package PA;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of one message slot (pat, msg).
 */
public class MsgNode extends DefaultMutableTreeNode {
    static final long serialVersionUID = -65525L;
    private int pat;
    private int msg;

    public MsgNode(String name) {
        super(name);
    }

    public void setMsg(int pat, int msg) {
        this.pat = pat;
        this.msg = msg;
    }

    public int getPAT() {
        return pat;
    }

    public int getMsg() {
        return msg;
    }
}
