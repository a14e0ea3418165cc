/*
 * Keeps the USB connection's static signatures but hands each 64-byte chunk of a read or write to
 * hidapp as one report. The timeout arguments are accepted and never reach hidapp. Failures come
 * back as counts or return values rather than exceptions. libraryFound only logs java.library.path
 * and reports true.
 */
package hid;

/**
 * Same static interface as dalnevex.USBConn, but every transfer goes through hidapp as HID
 * reports rather than bulk endpoints.
 */
public class USBConn {

    // puertos defs
    final static short idVendor = 0x3112;

    final static short idProduct = 0x0323;

    final static int MaxPacketSize = 64;

    final static int IN_EP = 0x82;

    final static int OUT_EP = 0x05;
    
    /**
     * Failure comes back as -1 instead of an exception, so callers have to test the result.
     */
    public static int openUSB() throws Exception {
        if (!hidapp.openDevice()) {
            return -1;
        }
        return 0;

    }

    public static void closeUSB() {
        hidapp.closeDevice();
    }

    public static void tryClose() {
        closeUSB();
    }
    
    /**
     * Same mapping as in the bulk-transfer class: signed bytes below 0x34 gain 256 before 208 is
     * subtracted, so 0xD0 (-48) gives 208 - 208 = 0.
     */
    public static int getYear(byte b) {
        int year = 0;
        int tmp = 0;
        if (b < 0x34) {
            tmp = b + 256;
        } else {
            tmp = b;
        }
        year = tmp - 208;
        return year;
    }
        

    /**
     * The timeout is ignored. hidapp.readDevice either fills all length bytes and returns length,
     * or returns 0, so rxed is all or nothing, and bytes reach buf only on success.
     */
    public static int readSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        if (length == 0) {
            return 0;
        }

        byte b[] = new byte[length];
        int rxed = hidapp.readDevice(b);

        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    /**
     * Reads in 64-byte chunks into a staging array, each after the bytes already read, then copies
     * the total into buf at offset. For example, a length of 150 is read as 64, 64 and 22. A
     * failing chunk is logged and adds 0, so the count comes back short.
     */
    public static int readBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];

        if (timeout == 0) {
            timeout = 1;
        }

        int rxed = 0;
        int p = 0;
        for (p = 0; p < length / MaxPacketSize; p++) {
            try {
                rxed += readSinglePacket(b, MaxPacketSize, rxed, timeout);
            } catch (Exception ex) {
                System.out.println("ERROR(02):" + ex.getMessage());
            }
        }
        if (length % MaxPacketSize != 0) {
            try {
                rxed += readSinglePacket(b, length % MaxPacketSize, rxed, timeout);
            } catch (Exception ex) {
                System.out.println("ERROR(01):" + ex.getMessage());
            }
        }

        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        return rxed;
    }

    /**
     * The timeout is ignored, and the result is whatever hidapp.writeDevice returns, which is 0
     * when the report isn't accepted.
     */
    public static int writeSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }

        return hidapp.writeDevice(b);
    }

    /**
     * A failed chunk adds 0 and the remaining chunks are still sent, because hidapp.writeDevice
     * reports failure as 0 instead of throwing.
     */
    public static int writeBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];
        int txed = 0;

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }
        int p;
        for (p = 0; p < length / MaxPacketSize; p++) {
            txed += writeSinglePacket(b, MaxPacketSize, MaxPacketSize * p, timeout);
        }

        if (length % MaxPacketSize != 0) {
            txed += writeSinglePacket(b, length % MaxPacketSize, MaxPacketSize * p, timeout);
        }
        return txed;
    }

    public static String getDescription() {
        return "USB";
    }

    public static boolean libraryFound() {
        System.out.println("_library_search:|" + System.getProperty("java.library.path") + "|");
        return true;
    }
}
