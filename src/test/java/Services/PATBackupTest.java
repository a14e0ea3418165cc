// Tests of Services.PATBackup, the PAB file, through PAForm's save and open.
package Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.AudioConv;
import Main.Device;
import Main.PATMessage;
import PA.PAForm;
import UI.CustomProgressMonitor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.DialogCloser;

/**
 * Guardar en archivo PAB and Abrir archivo PAB as the message manager runs them
 * (PAForm.saveConfigData / openConfigData): the file keeps the headers and the audio, and opening
 * it restores both, the audio as wav/msgPPMM.wav.
 */
public class PATBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pabFileRestoresHeadersAndWavFiles() throws Exception {
        // PAForm is built on the event thread with no connection panel; the one-element array lets
        // the lambda hand the form back to the test thread.
        JFrame frame = new JFrame();
        PAForm[] f = new PAForm[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                f[0] = new PAForm(frame, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        PAForm form = f[0];

        // the synchronised slots and their audio in the load folder
        short[] tune = new short[4000];
        // 4000 samples of a 500 Hz sine at 8 kHz (half a second), peaking at 20000.
        for (int i = 0; i < tune.length; i++) tune[i] = (short) (20000 * Math.sin(2 * Math.PI * 500 * i / 8000.0));
        File load = tmp.newFolder("wav");
        AudioConv.saveLinearToWav(new File(load, "msg0101.wav").getPath(), tune);
        AudioConv.saveLinearToWav(new File(load, "msg0211.wav").getPath(), tune);
        // A length of 4096 bytes is 8 sectors of 512, which is the duracion the restored header
        // must show below.
        Device.PATUpdateAudioHeader(0, 0, "saludo.wav", 4096, "13022024101530");
        Device.PATUpdateAudioHeader(1, 3, "opcion.wav", 4096, "01012025000000");

        // Opening the file writes audio to wav/ in the working directory, so the current
        // LoadFolder and any wav files there are kept here and put back in the finally block.
        String oldLoad = Device.configProps.getProperty("LoadFolder");
        File[] repoWav = {new File("wav", "msg0101.wav"), new File("wav", "msg0211.wav")};
        byte[][] kept = new byte[2][];
        for (int i = 0; i < 2; i++) if (repoWav[i].exists()) kept[i] = Files.readAllBytes(repoWav[i].toPath());
        try (DialogCloser dc = new DialogCloser()) {
            // Points the save at the temporary folder; the path is set with a trailing separator.
            Device.configProps.setProperty("LoadFolder", load.getPath() + File.separator);
            File pab = new File(tmp.getRoot(), "respaldo.pab");
            form.saveConfigData(new CustomProgressMonitor(frame, "", "", 0, 100), pab.getPath());
            assertTrue(pab.length() > 0);

            // Clears every header, so what the asserts below find can only have come from the
            // file.
            Device.PATInit();
            form.openConfigData(new CustomProgressMonitor(frame, "", "", 0, 100), pab.getPath());
            // No dialog may have appeared, so neither save nor open reported an error.
            assertEquals("", dc.all());

            PATMessage m = Device.PATGetAudioHeader(0, 0);
            assertTrue(m.valido);
            assertEquals("saludo.wav", m.descripcion);
            assertEquals(8, m.duracion);
            assertEquals("13022024101530", m.dts);
            assertEquals("opcion.wav", Device.PATGetAudioHeader(1, 3).descripcion);
            // A slot that was not set before saving comes back still invalid.
            assertFalse(Device.PATGetAudioHeader(0, 1).valido);

            for (File w : repoWav) {
                short[] back = AudioConv.getLinearFromWav(w.getPath());
                // The 4000-sample tune comes back as 8 sectors times 512, or 4096 samples.
                assertEquals(4096, back.length);
                for (int i = 0; i < tune.length; i++) {
                    // The test expects the restored audio scaled so the 20000 peak reaches 32767;
                    // the tolerance of 1100 covers the mu-law round trip.
                    long expected = Math.round(tune[i] * 32767.0 / 20000);
                    assertTrue(w + " sample " + i, Math.abs(back[i] - expected) < 1100);
                }
            }
        } finally {
            // Restores the load folder and the repository's wav files, deleting those that did not
            // exist before the test.
            if (oldLoad != null) Device.configProps.setProperty("LoadFolder", oldLoad);
            for (int i = 0; i < 2; i++) {
                if (kept[i] != null) Files.write(repoWav[i].toPath(), kept[i]);
                else Files.deleteIfExists(repoWav[i].toPath());
            }
            frame.dispose();
        }
    }
}
