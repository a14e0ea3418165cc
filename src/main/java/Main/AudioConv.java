// Conversión de audio entre los WAV PCM de 8 kHz y 16 bits de wav/ y el mu-law (G.711) de 8 kHz del PRE-AT.
package Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Java Sound hace las conversiones.
 */
public class AudioConv {

    static final AudioFormat LINEAR = new AudioFormat(8000f, 16, 1, true, false);
    static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
    // mu-law code for a zero sample
    static final byte ULAW_SILENCE = (byte) 0xFF;
    static final int ULAW_CLIP = 32635;

    // lee un archivo WAV como muestras de 8 kHz, 16 bits, mono
    public static short[] getLinearFromWav(String path) throws Exception {
        AudioInputStream in;
        try {
            in = AudioSystem.getAudioInputStream(new File(path));
        } catch (UnsupportedAudioFileException ex) {
            throw new Exception(unsupported(path));
        }
        try (in) {
            AudioFormat src = in.getFormat();
            if (src.matches(LINEAR)) {
                return toShorts(in.readAllBytes());
            }
            if (!AudioSystem.isConversionSupported(LINEAR, src)) {
                throw new Exception(unsupported(path) + "\n(" + src + ")");
            }
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(LINEAR, in)) {
                return toShorts(pcm.readAllBytes());
            }
        }
    }

    // escala las muestras para que el pico llegue a fondo de escala
    public static short[] normalizeLinearPCM(short[] pcm) {
        int peak = 0;
        for (short s : pcm) {
            peak = Math.max(peak, Math.abs(s));
        }
        if (peak == 0) {
            return pcm;
        }
        double gain = 32767.0 / peak;
        short[] out = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            out[i] = (short) Math.round(pcm[i] * gain);
        }
        return out;
    }

    public static byte[] convertLinearToUlaw(short[] pcm) throws Exception {
        // Java Sound's ULAW encoder turns samples beyond the G.711 clip level into silence, and
        // normalizeLinearPCM puts the peak there, so those samples are clipped first.
        short[] clipped = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            clipped[i] = (short) Math.max(-ULAW_CLIP, Math.min(ULAW_CLIP, pcm[i]));
        }
        return convert(toBytes(clipped), LINEAR, ULAW);
    }

    public static short[] convertUlawToLinear(byte[] ulaw) throws Exception {
        return toShorts(convert(ulaw, ULAW, LINEAR));
    }

    // completa con silencio mu-law hasta un número entero de bloques
    public static byte[] roundUlawToUpper(byte[] ulaw, int block) {
        int len = (ulaw.length + block - 1) / block * block;
        byte[] out = Arrays.copyOf(ulaw, len);
        Arrays.fill(out, ulaw.length, len, ULAW_SILENCE);
        return out;
    }

    // WAV PCM de 8 kHz, 16 bits, mono; un arreglo vacío da un WAV vacío válido
    public static void saveLinearToWav(String path, short[] pcm) throws Exception {
        write(path, toBytes(pcm), LINEAR);
    }

    // WAV mu-law de 8 kHz
    public static void saveULawToFile(String path, byte[] ulaw) throws Exception {
        write(path, ulaw, ULAW);
    }

    // los mismos pasos que Device.PATGetAudioDataFromFilePath
    public static byte[] getByteArrayFromWav(String path) throws Exception {
        short[] pcm = getLinearFromWav(path);
        pcm = normalizeLinearPCM(pcm);
        byte[] ulaw = convertLinearToUlaw(pcm);
        return roundUlawToUpper(ulaw, Device.FLASH_SECTOR_SIZE);
    }

    private static byte[] convert(byte[] data, AudioFormat from, AudioFormat to) throws Exception {
        try (AudioInputStream in = stream(data, from);
             AudioInputStream out = AudioSystem.getAudioInputStream(to, in)) {
            return out.readAllBytes();
        }
    }

    private static void write(String path, byte[] data, AudioFormat format) throws Exception {
        try (AudioInputStream in = stream(data, format)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(path));
        }
    }

    private static String unsupported(String path) {
        return "Formato de audio no soportado: " + path
                + "\nUse archivos WAV PCM de 8 kHz, 16 bits, mono.";
    }

    private static AudioInputStream stream(byte[] data, AudioFormat format) {
        return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
    }

    // 16-bit little-endian bytes to samples
    private static short[] toShorts(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
        }
        return s;
    }

    private static byte[] toBytes(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }
}
