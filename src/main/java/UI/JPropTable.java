package UI;

import PA.CustomComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Property pane: a titled panel with a two-column table (name, value), one row per JPropItem.
 * Values of editable items are edited with a combo box of their options unless the table is
 * read-only. Subclasses react to mouse presses (onTableClick) and to user changes
 * (onTableChanged); a reload through updateTableItems is not a user change.
 */
public class JPropTable extends JPanel {
    static final long serialVersionUID = -65530L;

    protected JTable lista;
    protected JPropItem[] items = new JPropItem[0];
    private boolean readOnly = false;
    private PropTableModel model = new PropTableModel();

    class PropTableModel extends AbstractTableModel {
        static final long serialVersionUID = -65529L;

        public int getRowCount() {
            return items.length;
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            return col == 0 ? "Propiedad" : "Valor";
        }

        public Object getValueAt(int row, int col) {
            JPropItem item = items[row];
            if (col == 0) return item.name;
            return item.options[item.valueIndex];
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return !readOnly && col == 1 && items[row].editable;
        }

        // Only the editor calls this, with the index chosen in the combo box.
        @Override
        public void setValueAt(Object value, int row, int col) {
            int index = (Integer) value;
            if (index == items[row].valueIndex) return;
            items[row].setValueIndex(index);
            TableModelEvent e = new TableModelEvent(this, row, row, col);
            fireTableChanged(e);
            onTableChanged(e);
        }
    }

    public JPropTable(String title) {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(title));

        lista = new JTable(model) {
            static final long serialVersionUID = -65528L;

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                final JPropItem item = items[row];
                final CustomComboBox combo = new CustomComboBox(item.doDefaultOnClick, item.options);
                // A null option is shown blank; as an item it must be a real string, or the combo
                // box could not report its index.
                for (String option : item.options) combo.addItem(option == null ? "" : option);
                return new DefaultCellEditor(combo) {
                    static final long serialVersionUID = -65527L;

                    @Override
                    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
                        super.getTableCellEditorComponent(table, value, isSelected, row, col);
                        combo.setSelectedIndex(item.valueIndex);
                        return combo;
                    }

                    @Override
                    public Object getCellEditorValue() {
                        return combo.getSelectedIndex();
                    }
                };
            }
        };
        lista.setRowHeight(22);
        lista.getTableHeader().setReorderingAllowed(false);
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onTableClick(e, lista.rowAtPoint(e.getPoint()), lista.columnAtPoint(e.getPoint()));
            }
        });
        add(new JScrollPane(lista), BorderLayout.CENTER);
    }

    public void setItems(JPropItem[] items) {
        this.items = items;
        updateTableItems();
    }

    public JPropItem[] getItems() {
        return items;
    }

    /**
     * Reloads every row from items. This does not call onTableChanged.
     */
    public void updateTableItems() {
        model.fireTableDataChanged();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Called on each mouse press on the table, with the row and column under the pointer.
     */
    protected void onTableClick(MouseEvent e, int row, int col) {
    }

    /**
     * Called once the user has changed the value of row e.getFirstRow().
     */
    public void onTableChanged(TableModelEvent e) {
    }
}
