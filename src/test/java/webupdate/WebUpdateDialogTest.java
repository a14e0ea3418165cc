/*
 * Checks the update dialog by pointing the UpdateURL configuration entry at notice files written
 * to a temporary folder. check then opens the dialog, clicks its search button and reads back the
 * texts of the modal dialogs that a DialogCloser closes. It saves and restores the shipped
 * UpdateURL, so each call and any later test start from it.
 */
package webupdate;

import static org.junit.Assert.assertTrue;

import Main.Device;

import app.App;

import hid._Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.DialogCloser;

/** Ayuda > Actualizar: the dialog reads the notice at NexoMSGH.config's UpdateURL. */
public class WebUpdateDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsUpToDateAndNewerVersion() throws Exception {
        String download = new File(tmp.getRoot(), "NexoMSGH-setup.zip").toURI().toString();

        // The download address names a file that is never created; only its text is compared with
        // the dialog output.
        String same = check(notice("version=" + _Main.coreVersion + "\ndownload=" + download));
        assertTrue(same, same.contains("La aplicación está actualizada"));

        // version parts are numbers: 5.10 comes after 5.1 (and after 5.9)
        String newer = check(notice("version=v5.10\ndownload=" + download));
        assertTrue(newer, newer.contains("Hay una nueva versión disponible: v5.10"));
        assertTrue(newer, newer.contains(download));
    }

    @Test
    public void reportsUnreadableNotices() throws Exception {
        String missing = check(new File(tmp.getRoot(), "no-existe.properties").toURI().toString());
        assertTrue(missing, missing.contains("Imposible establecer la conexión a Internet"));
        assertTrue(missing, missing.contains("[ErrorCode:24]"));

        // An address without a URL scheme gives code 25, distinct from 24 for a well-formed file
        // URI whose file does not exist.
        String badAddress = check("www.pbx-support.example/update.properties");
        assertTrue(badAddress, badAddress.contains("[ErrorCode:25]"));

        // A notice that can be read but has no version key gives code 26.
        String noVersion = check(notice("download=http://localhost/setup.zip"));
        assertTrue(noVersion, noVersion.contains("[ErrorCode:26]"));
    }

    private String notice(String text) throws Exception {
        File f = File.createTempFile("update", ".properties", tmp.getRoot());
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f.toURI().toString();
    }

    /** Opens Ayuda > Actualizar with UpdateURL = url, presses the button, returns the dialogs' texts. */
    private String check(String url) throws Exception {
        // Called first so configProps is loaded before the shipped value is read from it.
        Device.getProperties();
        String shipped = Device.configProps.getProperty("UpdateURL");
        Device.configProps.setProperty("UpdateURL", url);
        try (DialogCloser dc = new DialogCloser()) {
            WebUpdateDialog[] dlg = new WebUpdateDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                // The dialog is created non-modal, so setVisible returns and the closer, which
                // handles only modal dialogs, leaves it alone.
                dlg[0] = new WebUpdateDialog(null, false, new App());
                dlg[0].setVisible(true);
            });
            // If the click opens a modal dialog on the event thread, this call blocks until the
            // closer disposes it. The closer records the dialog's text before queueing the
            // dispose, so dc.all() already holds that text below.
            SwingUtilities.invokeAndWait(() -> DialogCloser.button(dlg[0], "Buscar actualización").doClick());
            SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
            return dc.all();
        } finally {
            Device.configProps.setProperty("UpdateURL", shipped);
        }
    }
}
