package PA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.ConnPanel;
import Main.Device;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import testutil.DialogCloser;

/**
 * The message manager's tree and property panes, driven through PAForm as the user does:
 * click a tree row, change the status in its pane.
 */
public class PAFormPanesTest {

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static JTable table(Container c) {
        return DialogCloser.components(c, JTable.class).get(0);
    }

    private static void click(PAForm form, int row) throws Exception {
        edt(() -> {
            Rectangle r = form.tree.getRowBounds(row);
            form.tree.dispatchEvent(new MouseEvent(form.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    // Edits the value cell of row 0 as the user does: open the combo box, pick an option.
    private static void pick(PAForm form, int option) throws Exception {
        edt(() -> {
            JTable t = table(form.props);
            assertTrue(t.editCellAt(0, 1));
            ((JComboBox<?>) t.getEditorComponent()).setSelectedIndex(option);
            if (t.isEditing()) t.getCellEditor().stopCellEditing();
        });
    }

    private static boolean drawnEnabled(PAForm form, int row) {
        Object node = form.tree.getPathForRow(row).getLastPathComponent();
        return form.tree.getCellRenderer().getTreeCellRendererComponent(form.tree, node, false, true, false, row, false).isEnabled();
    }

    @Test
    public void statusChangesInPanesReachDeviceAndTree() throws Exception {
        JFrame frame = new JFrame();
        PAForm[] f = new PAForm[1];
        edt(() -> {
            try {
                f[0] = new PAForm(frame, new ConnPanel());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            frame.add(f[0]);
            frame.setSize(900, 600);
            frame.setVisible(true);
            f[0].getPATconfig();
        });
        PAForm form = f[0];
        try (DialogCloser dc = new DialogCloser()) {
            for (int i = 0; i < 100 && !form.hasRefreshedOnce; i++) Thread.sleep(100);
            edt(() -> {
                form.tree.expandRow(0);
                form.tree.expandRow(1);
            });
            assertEquals("Mensaje 01", form.tree.getPathForRow(2).getLastPathComponent().toString());

            // Message row: its pane shows the four rows; enabling the empty slot marks it in the
            // device header and the tree draws it as holding audio.
            click(form, 2);
            assertTrue(form.props instanceof PAMsgPane);
            assertEquals(4, table(form.props).getRowCount());
            assertEquals("Vacío", table(form.props).getValueAt(0, 1));
            assertFalse(drawnEnabled(form, 2));
            pick(form, 1);
            assertTrue(Device.PATGetAudioHeader(0, 0).valido);
            assertTrue(drawnEnabled(form, 2));

            // Node row: its pane shows the enable state; disabling saves it and greys the node.
            click(form, 1);
            assertTrue(form.props instanceof PAConfigPane);
            assertEquals("Habilitado", table(form.props).getValueAt(0, 1));
            assertTrue(drawnEnabled(form, 1));
            pick(form, 0);
            assertEquals(0, Device.PATGetConfig(0).PATenable);
            assertFalse(drawnEnabled(form, 1));

            // Leaving edit mode rebuilds the pane read-only: the user cannot change the state.
            edt(() -> form.setModoEdicion(false));
            edt(() -> assertFalse(table(form.props).editCellAt(0, 1)));
            assertEquals(0, Device.PATGetConfig(0).PATenable);

            // Reading the configuration again rebuilds the tree, which keeps one click handler.
            int handlers = form.tree.getMouseListeners().length;
            edt(form::getPATconfig);
            for (int i = 0; i < 100 && !form.hasRefreshedOnce; i++) Thread.sleep(100);
            assertEquals(handlers, form.tree.getMouseListeners().length);
            assertEquals("", dc.all());

            // A play whose download fails shows its error; the next download still reports its end.
            System.setProperty("preat.board", System.getProperty("java.io.tmpdir"));
            form.PlayerAudio(0, 0);
            assertTrue(dc.all(), dc.waitFor("DownloadWAV").contains("DownloadWAV"));
            System.clearProperty("preat.board");
            form.downloadAudio(0, 0);
            assertTrue(dc.all(), dc.waitFor("descarga ha finalizado").contains("descarga ha finalizado"));
        } finally {
            edt(frame::dispose);
        }
    }
}
