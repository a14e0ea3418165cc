/*
 * Decodes a five-byte device record starting at offset: a little-endian four-byte count, then a
 * one-byte count.
 */
package Main;

public class DeviceInformation {

    static final int structSize = 5;

    public long MaxTiempoAudioSeg;
    public int MaxCasillas;

    // deserializar desde un arreglo de bytes (little endian)
    static DeviceInformation fromByteArray(byte[] b, int offset) throws Exception {
        DeviceInformation lim = new DeviceInformation();
        // Byte 0 is the least significant; for example, the bytes 16, 39, 0, 0 give 16 + 39*256 =
        // 10000.
        lim.MaxTiempoAudioSeg = myCast.byteToInt(b[0 + offset]);
        lim.MaxTiempoAudioSeg += myCast.byteToInt(b[1 + offset]) * 256;
        lim.MaxTiempoAudioSeg += myCast.byteToInt(b[2 + offset]) * 256 * 256;
        lim.MaxTiempoAudioSeg += myCast.byteToInt(b[3 + offset]) * 256 * 256 * 256;

        lim.MaxCasillas = myCast.byteToInt(b[4 + offset]);
        return lim;
    }

}
