package UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

/**
 * onTableChanged means "the user changed a value": PAMsgPane writes the slot's header there, so a
 * reload or an edit that leaves the value as it was must not call it.
 */
public class JPropTableTest {

    @Test
    public void onlyRealUserChangesCallOnTableChanged() throws Exception {
        List<Integer> changed = new ArrayList<Integer>();
        SwingUtilities.invokeAndWait(() -> {
            JPropTable t = new JPropTable("Mensaje") {
                @Override
                public void onTableChanged(TableModelEvent e) {
                    changed.add(e.getFirstRow());
                }
            };
            JPropItem[] items = {
                new JPropItem("Estado", true, new String[]{"Vacío", "Habilitado"}),
                new JPropItem("Archivo de audio", false, new String[]{"a.wav"}),
                new JPropItem("Duración", true, new String[1]),
            };
            items[2].setDoDefaultOnClick();
            t.setItems(items);
            items[0].setValueIndex(1);
            t.updateTableItems();
            assertEquals("Habilitado", t.lista.getValueAt(0, 1));
            assertEquals(0, changed.size());

            // A row without the flag is not editable; an empty value is edited and left as is.
            assertFalse(t.lista.editCellAt(1, 1));
            assertTrue(t.lista.editCellAt(2, 1));
            if (t.lista.isEditing()) t.lista.getCellEditor().stopCellEditing();
            assertEquals(null, t.lista.getValueAt(2, 1));
            assertEquals(0, changed.size());

            // The user picks another option: one call, for that row.
            assertTrue(t.lista.editCellAt(0, 1));
            ((JComboBox<?>) t.lista.getEditorComponent()).setSelectedIndex(0);
            if (t.lista.isEditing()) t.lista.getCellEditor().stopCellEditing();
            assertEquals(0, items[0].getValueIndex());
            assertEquals(1, changed.size());
            assertEquals(0, (int) changed.get(0));
        });
    }
}
