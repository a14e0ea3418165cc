/*
 * Shows the name, date, board slot and length of an 8 kHz mu-law audio in a small dialog and plays
 * it through javax.sound. The constructor fills the rows. listenActionPerformed names the slot,
 * replaces the audio and starts playing it. play converts the bytes to 16-bit PCM on a worker
 * thread and writes them to an audio line. The play button stays disabled until that thread ends.
 * The audio field holds the bytes that each later press of Reproducir plays.
 */
package audiogui;

// Reproductor de audio: muestra nombre, fecha, posición y duración de un audio mu-law de 8 kHz
// (mensaje del PRE-AT o archivo WAV convertido) y lo reproduce con javax.sound.

import Main.Device;
import Main.DeviceWebInterface;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AudioForm extends JDialog {

    static final long serialVersionUID = -65530L;
    /**
     * One byte per sample and per frame at 8000 frames a second, so a byte count is also a frame
     * count, as play relies on. PCM below is the 16-bit signed little-endian form that AudioSystem
     * decodes it into.
     */
    static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
    static final AudioFormat PCM = new AudioFormat(8000f, 16, 1, true, false);

    private byte[] audio;
    private final JLabel lblSlot = new JLabel(" ");
    private final JButton butPlay = new JButton("Reproducir");

    // Non-modal: Device.setAudioPlayer shows it and then calls listenActionPerformed.
    public AudioForm(byte[] ulaw, String argFilename, byte[] dta, String fns) {
        super((Frame) null, "Audio: " + argFilename, false);
        audio = ulaw;
        // A null or empty fns falls back to the file name passed in.
        String name = (fns == null || fns.isEmpty()) ? argFilename : fns;

        JPanel info = new JPanel(new GridLayout(0, 1, 4, 4));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        info.add(new JLabel("Nombre: " + name));
        info.add(new JLabel("Fecha: " + Device.getDTSfromDTA(dta)));
        // Starts as a single space so the row keeps its height until listenActionPerformed writes
        // the slot.
        info.add(lblSlot);
        // One byte per sample at 8000 per second: 24000 bytes show as 3.0 segundos.
        info.add(new JLabel(String.format("Duración: %.1f segundos", ulaw.length / 8000.0)));

        JButton butClose = new JButton("Cerrar");
        butPlay.addActionListener(e -> play());
        butClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(butPlay);
        buttons.add(butClose);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    // prenum and msgnum are the board's 1-based numbers; negative for an audio file.
    public void listenActionPerformed(byte[] ulaw, int argOperation, byte prenum, byte msgnum) {
        System.out.println("#listen:|op:" + argOperation + "|pat:" + prenum + "|msg:" + msgnum + "|len:" + ulaw.length + "|");
        if (prenum >= 0 && msgnum >= 0) {
            // Same names as the tree in PAForm: messages 1-2 are "Mensaje 01/02", the rest "Mensaje 10..".
            String msg = (msgnum <= 2) ? "0" + msgnum : "1" + (msgnum - 3);
            lblSlot.setText("Preatendedor " + prenum + " - Mensaje " + msg);
            // Packed again so the dialog widens to the longer label.
            pack();
        }
        audio = ulaw;
        play();
    }

    // Plays on its own thread; a missing audio line is shown in a dialog.
    private void play() {
        // The array is captured at the moment of the press, so a later change of audio does not
        // alter a playback already running.
        final byte[] data = audio;
        // Disabled so that a second press cannot start an overlapping playback; the finally block
        // enables it again.
        butPlay.setEnabled(false);
        new Thread(() -> {
            try {
                AudioInputStream ulawStream = new AudioInputStream(new ByteArrayInputStream(data), ULAW, data.length);
                AudioInputStream pcm = AudioSystem.getAudioInputStream(PCM, ulawStream);
                SourceDataLine line = AudioSystem.getSourceDataLine(PCM);
                line.open(PCM);
                line.start();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = pcm.read(buf)) > 0) {
                    line.write(buf, 0, n);
                }
                // drain blocks until the buffered sound has been played; closing straight away
                // would cut off the tail.
                line.drain();
                line.close();
            } catch (Exception ex) {
                System.out.println("#Error(play):|" + ex.getMessage() + "|");
                // This code runs on the worker thread, so the dialog is handed to the Swing event
                // thread.
                EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        DeviceWebInterface.getErrorText(DeviceWebInterface.ERROR_PAT_PLAY_FILE) + "\n" + ex.getMessage(),
                        "Reproducir audio", JOptionPane.ERROR_MESSAGE));
            } finally {
                EventQueue.invokeLater(() -> butPlay.setEnabled(true));
            }
        }, "audio-play").start();
    }
}
