// Cabecera de 62 bytes de un mensaje de audio del PRE-AT (Device.patmsg y archivos PAB).
package Main;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Byte layout: duracion little-endian at 0-1, valid flag at 2, audio name at 16-47 (zero padded),
 * date-time ddMMyyyyHHmmss at 48-61; every other byte zero.
 */
public class PATMessage implements Serializable {

    static final long serialVersionUID = -8757L;

    static final int structSize = 62;
    static final int DESC_OFFSET = 16;
    static final int DESC_SIZE = 32;
    static final int DTA_OFFSET = 48;
    static final int DTA_SIZE = 14;

    /**
     * Nombre del archivo de audio ("" si la casilla está vacía).
     */
    public String descripcion = "";
    /**
     * Duración en sectores de 512 bytes de audio mu-law.
     */
    public int duracion = 0;
    /**
     * Fecha y hora como los 14 dígitos ddMMyyyyHHmmss ("" si no hay).
     */
    public String dts = "";
    /**
     * Los mismos 14 bytes de la fecha y hora.
     */
    public byte[] dta = new byte[DTA_SIZE];
    public boolean valido = false;
    public int numPreat;
    public int numMsg;
    /**
     * Audio mu-law que guarda el archivo PAB.
     */
    public byte[] rawAudioData;

    // 16 sectores hacen un segundo
    public int getDurationSecs() {
        return duracion / 16;
    }

    // serializar a la cabecera de 62 bytes
    public byte[] toByteArray() throws Exception {
        byte[] b = new byte[structSize];
        byte[] name = descripcion.getBytes(StandardCharsets.ISO_8859_1);
        if (name.length > DESC_SIZE) {
            throw new Exception("El nombre del archivo de audio es demasiado largo (máximo "
                    + DESC_SIZE + " caracteres): " + descripcion);
        }
        b[0] = (byte) (duracion & 0xFF);
        b[1] = (byte) (duracion >> 8 & 0xFF);
        b[2] = (byte) (valido ? 1 : 0);
        System.arraycopy(name, 0, b, DESC_OFFSET, name.length);
        // The date is written from dts; dta is only what was read back.
        for (int i = 0; i < DTA_SIZE && i < dts.length(); i++) {
            b[DTA_OFFSET + i] = (byte) dts.charAt(i);
        }
        return b;
    }

    // deserializar desde la cabecera de 62 bytes
    public static PATMessage fromByteArray(byte[] b) {
        PATMessage m = new PATMessage();
        m.duracion = (b[0] & 0xFF) + 256 * (b[1] & 0xFF);
        m.valido = b[2] != 0;
        m.descripcion = readString(b, DESC_OFFSET, DESC_SIZE);
        System.arraycopy(b, DTA_OFFSET, m.dta, 0, DTA_SIZE);
        m.dts = readString(b, DTA_OFFSET, DTA_SIZE);
        return m;
    }

    // texto hasta el primer byte cero
    private static String readString(byte[] b, int offset, int size) {
        int len = 0;
        while (len < size && b[offset + len] != 0) {
            len++;
        }
        return new String(b, offset, len, StandardCharsets.ISO_8859_1);
    }
}
