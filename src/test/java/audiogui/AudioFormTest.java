/*
 * Plays one second of mu-law through Device.setAudioPlayer on a machine with no line for
 * AudioForm.PCM, so playback fails and shows an error dialog that DialogCloser captures. Once that
 * error appears, the showing AudioForm is found among the windows and its labels are collected to
 * check the name, date, slot and duration it displays. Its Reproducir button is then clicked, and
 * the same error must appear again.
 */
package audiogui;

import static org.junit.Assert.assertTrue;

import Main.Device;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import testutil.DialogCloser;

/** Reproducir mensaje: Device.setAudioPlayer opens AudioForm and plays the mu-law bytes. */
public class AudioFormTest {

    @Test
    public void messageWithoutAudioLineShowsItsDataAndAnError() throws Exception {
        // Skipped where such a line exists, since playback would then succeed and no error would
        // show.
        Assume.assumeFalse("this machine has an audio line",
                AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, AudioForm.PCM)));
        // 8000 one-byte samples at 8 kHz make the 1.0 s duration checked below.
        byte[] ulaw = new byte[8000];   // one second of silence
        Arrays.fill(ulaw, (byte) 0xFF);

        // Holds the form found on the event thread, so that the second block and the final dispose
        // can reach it.
        AudioForm[] form = new AudioForm[1];
        try (DialogCloser dc = new DialogCloser()) {
            // as mainFrame2.FinLeer does after downloading message 3 (Mensaje 10) of preatendedor 1
            Device.setAudioPlayer(ulaw, "wav/msg0110.wav", 10, (byte) 1, (byte) 3, "saludo", "01022015102030".getBytes());
            waitForError(dc);

            StringBuilder labels = new StringBuilder();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof AudioForm && w.isShowing()) {
                        form[0] = (AudioForm) w;
                    }
                }
                collect(form[0], labels);
            });
            String text = labels.toString();
            assertTrue(text, text.contains("Nombre: saludo"));
            // The 14 digits "01022015102030" are shown as day, month, year, hour, minute and
            // second: 01/02/2015 10:20:30.
            assertTrue(text, text.contains("Fecha: 01/02/2015 10:20:30"));
            assertTrue(text, text.contains("Preatendedor 1 - Mensaje 10"));
            // Formatted with the default locale, so the expected decimal separator follows the
            // machine.
            assertTrue(text, text.contains(String.format("Duración: %.1f segundos", 1.0)));
        }
        // the button plays the audio again, with the same report
        try (DialogCloser dc = new DialogCloser()) {
            SwingUtilities.invokeAndWait(() -> DialogCloser.button(form[0], "Reproducir").doClick());
            waitForError(dc);
        }
        SwingUtilities.invokeAndWait(() -> form[0].dispose());
    }

    private static void waitForError(DialogCloser dc) throws InterruptedException {
        assertTrue(dc.all(), dc.waitFor("reproducir archivo de audio").contains("reproducir archivo de audio"));
    }

    /**
     * Walks the component tree depth first, appending each label's text on its own line.
     */
    private static void collect(Component c, StringBuilder sb) {
        if (c instanceof JLabel) {
            sb.append(((JLabel) c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                collect(k, sb);
            }
        }
    }
}
