package PA;

import UI.JPropItem;
import UI.JPropTable;

import javax.swing.event.TableModelEvent;

/**
 * Property table for one pre-attendant node (num_pat): its enable state, editable. A user change
 * is stored in the parent form's pat_configs and saved through parent.PATChanged.
 */
public class PAConfigPane extends JPropTable {
    static final long serialVersionUID = -65521L;
    private PAForm parentF;
    private int num_pat;

    public PAConfigPane(String descr, PAForm _parent, int pat) {
        super(descr);
        parentF = _parent;
        num_pat = pat;
        System.out.printf("#PAConfigPane:|%d|name:|%s|\n", pat, descr);

        JPropItem[] items = new JPropItem[1];
        // The option index is the PATenable value: 0 disabled, 1 enabled.
        items[0] = new JPropItem("Estado ( P" + String.valueOf(num_pat + 1) + " )", true,
                new String[]{"Deshabilitado", "Habilitado"});
        items[0].setValueIndex(parentF.pat_configs[num_pat].PATenable);
        setItems(items);
    }

    @Override
    public void onTableChanged(TableModelEvent e) {
        parentF.pat_configs[num_pat].PATenable = items[0].getValueIndex();
        System.out.println("#PAConfigPane.onTCH:|" + num_pat + "|" + items[0].getValueIndex() + "|");
        parentF.PATChanged(num_pat);
    }
}
