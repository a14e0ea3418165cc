// Tests of Main.AudioConv, the audio path between WAV files and the board's mu-law.
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hid.mainFrame2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio path: a WAV from wav/ is converted for upload (Device.PATGetAudioDataFromFilePath)
 * and a download is written back as a WAV (mainFrame2.convertToWav).
 */
public class AudioConvTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final AudioFormat PCM8K = new AudioFormat(8000f, 16, 1, true, false);

    // 440 Hz plus 1 kHz, well below full scale so that normalising has work to do
    static short[] tune(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000.0) + 1500 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
        }
        return s;
    }

    static File wav(File f, AudioFormat fmt, byte[] data) throws Exception {
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, data.length / fmt.getFrameSize()),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static byte[] le16(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    @Test
    public void uploadedWavComesBackAsTheSameTune() throws Exception {
        short[] tune = tune(6000);
        File in = wav(tmp.newFile("saludo.wav"), PCM8K, le16(tune));

        byte[] ulaw = Device.PATGetAudioDataFromFilePath(in.getPath());
        assertEquals(12 * Device.FLASH_SECTOR_SIZE, ulaw.length);

        File out = new File(tmp.getRoot(), "msg0101.wav");
        mainFrame2.convertToWav(out.getPath(), ulaw);
        assertTrue(AudioSystem.getAudioFileFormat(out).getFormat().matches(PCM8K));
        short[] back = AudioConv.getLinearFromWav(out.getPath());
        assertEquals(ulaw.length, back.length);

        // normalised to full scale, then only the mu-law step is lost (also at the peaks)
        int peak = 0;
        for (short s : tune) peak = Math.max(peak, Math.abs(s));
        for (int i = 0; i < tune.length; i++) {
            long expected = Math.round(tune[i] * 32767.0 / peak);
            assertTrue("sample " + i + ": " + back[i] + " vs " + expected, Math.abs(back[i] - expected) < 1100);
        }
        for (int i = tune.length; i < back.length; i++) assertEquals(0, back[i]);   // padding is silence

        // an empty slot downloads as zero bytes: a valid, empty WAV
        File empty = new File(tmp.getRoot(), "msg0102.wav");
        mainFrame2.convertToWav(empty.getPath(), new byte[0]);
        AudioFileFormat ef = AudioSystem.getAudioFileFormat(empty);
        assertTrue(ef.getFormat().matches(PCM8K));
        assertEquals(0, ef.getFrameLength());
    }

    @Test
    public void otherLayoutsAreConvertedSilenceStaysAndNonAudioIsRefused() throws Exception {
        // 16 kHz stereo becomes 8 kHz mono
        File stereo = wav(tmp.newFile("stereo.wav"), new AudioFormat(16000f, 16, 2, true, false), new byte[1600 * 4]);
        assertEquals(800, AudioConv.getLinearFromWav(stereo.getPath()).length, 2);

        // silence is not amplified, and the padding is mu-law silence too
        File silent = wav(tmp.newFile("silent.wav"), PCM8K, new byte[300 * 2]);
        byte[] ulaw = AudioConv.getByteArrayFromWav(silent.getPath());
        assertEquals(Device.FLASH_SECTOR_SIZE, ulaw.length);
        for (byte b : ulaw) assertEquals((byte) 0xFF, b);

        File text = tmp.newFile("notas.wav");
        Files.write(text.toPath(), "no es audio".getBytes());
        try {
            AudioConv.getByteArrayFromWav(text.getPath());
            fail("a text file was taken for audio");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Formato de audio no soportado"));
        }
    }
}
