// The message manager as the user drives it: its start, toolbar and menus, on the stand-in board.
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import PA.PAMode;

import hid._Main;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.DialogCloser;

public class MainFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File board;
    /**
     * Contents of the wav folder before the test, by file, rewritten after it.
     */
    private final Map<File, byte[]> wavKept = new HashMap<File, byte[]>();
    private MainForm form;

    @Before
    public void pointBoardAtTemp() throws Exception {
        // A test that writes no board file starts from a blank board, as
        // cambiarSendsMultiEmpresaAndRebuildsTree relies on.
        board = new File(tmp.getRoot(), "board.dat");
        System.setProperty("preat.board", board.getPath());
        // a sync writes wav/msgPPMM.wav in the working folder: keep what is there
        for (File w : new File("wav").listFiles()) {
            wavKept.put(w, Files.readAllBytes(w.toPath()));
        }
    }

    @After
    public void restore() throws Exception {
        System.clearProperty("preat.board");
        if (form != null) {
            // Disposed on the event thread and waited for, so the next test does not find this
            // window.
            SwingUtilities.invokeAndWait(form::dispose);
        }
        // Files that a sync created during the test, such as wav/msg0201.wav, are deleted; the
        // kept files then get their earlier bytes back.
        for (File w : new File("wav").listFiles()) {
            if (!wavKept.containsKey(w)) {
                w.delete();
            }
        }
        for (Map.Entry<File, byte[]> e : wavKept.entrySet()) {
            Files.write(e.getKey().toPath(), e.getValue());
        }
    }

    /** Child JVM for Salir: starts the program and picks Acción > Salir. */
    public static void main(String[] args) throws Exception {
        mainClass.main(args);
        // Queued after the work the start put on the event thread. salirEndsTheProgram runs this
        // main in a child JVM and expects it to exit with 0.
        SwingUtilities.invokeLater(() -> item(started(), "Salir").doClick());
    }

    /**
     * Returns the first showing MainForm, or null if none is up yet.
     */
    private static MainForm started() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainForm && f.isShowing()) {
                return (MainForm) f;
            }
        }
        return null;
    }

    /**
     * Looks only at the direct children of each top menu, matching the exact text; returns null if
     * nothing matches.
     */
    private static JMenuItem item(MainForm f, String text) {
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
            for (Component c : f.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                    return (JMenuItem) c;
                }
            }
        }
        return null;
    }

    private int nodes() {
        // Counts the children of the first tree's root. The tests expect 1 on a blank board and 2
        // with the mode bytes 12 34 56 78.
        JTree t = DialogCloser.components(form, JTree.class).get(0);
        return t.getModel().getChildCount(t.getModel().getRoot());
    }

    // The stand-in board's file: serial, mode, date-time and licences, no program, one slot.
    private void writeBoard(byte[] mode, int slot, byte[] data) throws Exception {
        // DataOutputStream writes each int big-endian. The slot number 0x0201 stands for
        // preatendedor 2, message 1, which the sync saves as msg0201.wav.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(board))) {
            out.write(new byte[]{'P', 'R', 'X', '-', (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0, 0, 0, 0, 0, 0, 0});
            out.write(mode);
            out.write(new byte[3 * 64]);
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(slot);
            out.writeInt(data.length);
            out.write(data);
        }
    }

    private byte[] boardMode() throws Exception {
        // The four mode bytes follow the 14-byte serial at offsets 14 to 17; null means no board
        // file has been written yet.
        return board.exists() ? Arrays.copyOfRange(Files.readAllBytes(board.toPath()), 14, 18) : null;
    }

    private void sync(DialogCloser dc) throws Exception {
        // the window stays disabled until its first read of the configuration is done
        for (int i = 0; i < 100 && !form.isEnabled(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeLater(() -> DialogCloser.button(form, "Sincronizar").doClick());
        // dc.all() serves as the failure message, so a failed wait shows what the dialogs said.
        assertTrue(dc.all(), dc.waitFor("descarga completa").contains("descarga completa"));
    }

    @Test
    public void startThenSyncReadsModeAndEveryMessage() throws Exception {
        // message 1 of preatendedor 2: header block, three dropped blocks, then mu-law audio
        byte[] slot = new byte[256 + 512];
        // The message name sits at offset 32 of the 256-byte header block; the audio bytes after
        // it are i*7 cut to a byte.
        System.arraycopy("saludo".getBytes(), 0, slot, 32, 6);
        for (int i = 256; i < slot.length; i++) {
            slot[i] = (byte) (i * 7);
        }
        writeBoard(new byte[]{0x12, 0x34, 0x56, 0x78}, 0x0201, slot);
        mainClass.main(new String[0]);
        form = started();
        assertEquals("NexoMSGH", form.getTitle());
        try (DialogCloser dc = new DialogCloser()) {
            sync(dc);
        }
        assertEquals(2, mainClass.syncStatus);
        assertEquals(2, nodes());
        // The expected WAV is the whole slot converted with its 256 header bytes set to zero; the
        // comparison is byte for byte.
        Arrays.fill(slot, 0, 256, (byte) 0);
        File expected = tmp.newFile("expected.wav");
        AudioConv.saveLinearToWav(expected.getPath(), AudioConv.convertUlawToLinear(slot));
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File("wav/msg0201.wav").toPath()));
    }

    @Test
    public void cambiarSendsMultiEmpresaAndRebuildsTree() throws Exception {
        // a blank board: Normal mode
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Built on the event thread; the checked exception is wrapped because a Runnable
                // cannot throw it.
                form = new MainForm(false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            form.setVisible(true);
        });
        try (DialogCloser dc = new DialogCloser()) {
            sync(dc);
        }
        assertEquals(1, nodes());
        // the mode dialog: pick MULTIEMPRESA and press OK
        SwingUtilities.invokeLater(() -> DialogCloser.button(form, "(Cambiar)").doClick());
        PAMode mode = null;
        for (int i = 0; i < 100 && mode == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof PAMode && w.isShowing()) {
                    mode = (PAMode) w;
                }
            }
        }
        final PAMode dialog = mode;
        SwingUtilities.invokeAndWait(() -> {
            // Index 1 of the first combo box is MULTIEMPRESA.
            DialogCloser.components(dialog, JComboBox.class).get(0).setSelectedIndex(1);
            DialogCloser.button(dialog, "OK").doClick();
        });
        byte[] multi = {0x12, 0x34, 0x56, 0x78};
        // Polls for up to about ten seconds until the board file holds the mode bytes and the tree
        // has rebuilt to two nodes.
        for (int i = 0; i < 100 && (!Arrays.equals(multi, boardMode()) || nodes() != 2); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(multi, boardMode());
        assertEquals(2, nodes());
    }

    @Test
    public void configAndVersionDialogsShowTheProgramsValues() throws Exception {
        form = new MainForm(false);
        // Saved here and restored in the finally block, because configProps outlives this test.
        String loadFolder = Device.configProps.getProperty("LoadFolder");
        // an upload stores the chosen file under LoadFolder; the row shows its folder
        Device.configProps.setProperty("LoadFolder", "." + File.separator + "wav" + File.separator + "menu.wav");
        try (DialogCloser dc = new DialogCloser("Test de comunicación")) {
            SwingUtilities.invokeLater(() -> item(form, "Parámetros").doClick());
            String shown = dc.waitFor("Carpeta de audio");
            assertTrue(shown, shown.contains("Carpeta de audio (WAV): ." + File.separator + "wav" + File.separator + " "));
            assertFalse(shown, shown.contains("menu.wav"));

            // Puerto: the test button pings the board; with the board file unreadable it fails
            SwingUtilities.invokeLater(() -> item(form, "Puerto").doClick());
            assertTrue(dc.all(), dc.waitFor("Test de comunicación: OK").contains("Test de comunicación: OK"));
            // A folder cannot be read as the board file, so the next ping of the test button fails
            // with error code 451.
            System.setProperty("preat.board", tmp.getRoot().getPath());
            assertTrue(dc.all(), dc.waitFor("[ErrorCode:451]").contains("falla"));
            dc.press("Cerrar");

            SwingUtilities.invokeLater(() -> item(form, "Versión").doClick());
            // The version dialog must show _Main.coreVersion.
            assertTrue(dc.all(), dc.waitFor("Versión: ").contains("Versión: " + _Main.coreVersion));
        } finally {
            Device.configProps.setProperty("LoadFolder", loadFolder);
        }
    }

    @Test
    public void quickHelpAndInfoOnlineOpenTheirPages() throws Exception {
        form = new MainForm(false);
        try (DialogCloser dc = new DialogCloser()) {
            SwingUtilities.invokeLater(() -> DialogCloser.button(form, "Ayuda rápida").doClick());
            assertTrue(dc.all(), dc.waitFor("Ayuda rápida - ").contains("Información on-line"));
            SwingUtilities.invokeLater(() -> item(form, "Info on-line").doClick());
            assertTrue(dc.all(), dc.waitFor("Instalación, configuración").contains("Verificar la versión instalada"));
        }
    }

    @Test
    public void salirEndsTheProgram() throws Exception {
        // A child JVM with the same class path and board file runs MainFormTest.main, which starts
        // the program and picks Salir.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dpreat.board=" + board.getPath(),
                "-cp", System.getProperty("java.class.path"), "Main.MainFormTest").inheritIO().start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills the child if it hung; assertTrue(ended) runs before exitValue, so exitValue is
        // read only from a finished process.
        p.destroyForcibly();
        assertTrue("Salir no terminó el programa", ended);
        assertEquals(0, p.exitValue());
    }
}
