/*
 * Checks Util.saveFileDialog by starting it with invokeLater, because the modal dialog holds the
 * event thread until it closes, and then polling from the test thread for a showing JDialog that
 * contains a JFileChooser. The chooser found is checked for its starting folder and driven on the
 * event thread. The test thread then waits up to ten seconds for the path, which the future
 * receives when saveFileDialog returns.
 */
package UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import testutil.DialogCloser;

/**
 * The PAB save chooser (MainForm.savePAB): opens on the given folder and returns the path with
 * ".pab" added when the user typed none, or null on cancel.
 */
public class UtilTest {

    // Opens the save dialog and lets the "user" act on the chooser once it shows.
    private static String save(File folder, Consumer<JFileChooser> user) throws Exception {
        // Completed on the event thread once the dialog closes, and read by the test thread.
        CompletableFuture<String> result = new CompletableFuture<String>();
        SwingUtilities.invokeLater(() -> result.complete(
                Util.saveFileDialog(folder.getPath(), "pab", "Configuración del PRE-AT")));
        JFileChooser jfc = null;
        // Polls up to 100 times every 100 ms, about ten seconds, for the dialog to show.
        for (int i = 0; i < 100 && jfc == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (JFileChooser j : DialogCloser.components(w, JFileChooser.class)) jfc = j;
                }
            }
        }
        final JFileChooser found = jfc;
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(folder.getAbsoluteFile(), found.getCurrentDirectory().getAbsoluteFile());
            user.accept(found);
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void saveDialogAddsExtensionOnlyWhenMissing() throws Exception {
        File dir = Files.createTempDirectory("util").toFile();
        try {
            // A name typed without an extension gets ".pab" added.
            assertEquals(new File(dir, "copia.pab").getAbsolutePath(), save(dir, jfc -> {
                jfc.setSelectedFile(new File(dir, "copia"));
                jfc.approveSelection();
            }));
            // A name that already ends in ".pab" is returned unchanged.
            assertEquals(new File(dir, "otra.pab").getAbsolutePath(), save(dir, jfc -> {
                jfc.setSelectedFile(new File(dir, "otra.pab"));
                jfc.approveSelection();
            }));
            // Cancelling returns null.
            assertNull(save(dir, JFileChooser::cancelSelection));
        } finally {
            dir.delete();
        }
    }
}
