package Main;

/**
 * Byte conversions for the protocol buffers: Java bytes are signed, the device's are 0..255.
 */
public class myCast {

    // low 8 bits of an int
    public static byte intToByte(int i) {
        return (byte) (i & 0xFF);
    }

    // byte sin signo: 0..255
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }
}
