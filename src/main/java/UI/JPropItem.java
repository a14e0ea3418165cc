package UI;

/**
 * One row of a JPropTable: a name and a value picked among options (options[valueIndex], blank
 * for null). An editable item has its value edited with a combo box of the options.
 */
public class JPropItem {
    String name;
    boolean editable;
    String[] options;
    int valueIndex = 0;
    boolean doDefaultOnClick = false;

    public JPropItem(String name, boolean editable, String[] options) {
        this.name = name;
        this.editable = editable;
        this.options = options;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int index) {
        valueIndex = index;
    }

    public void setOptionValue(int index, String value) {
        options[index] = value;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    /**
     * The combo box that edits this item goes back to option 0 on each mouse press.
     */
    public void setDoDefaultOnClick() {
        doDefaultOnClick = true;
    }
}
