/*
 * Drives one USB device through the ch.ntb.usb binding with bulk transfers, reading from endpoint
 * 0x82 and writing to 0x05. Every method shares the static Device handle, so openUSB has to
 * succeed before any read or write, and closeUSB clears the handle again. readBytes and writeBytes
 * cut a request into 64-byte pieces and pass each piece to readSinglePacket or writeSinglePacket,
 * which copy between the caller's array and a fresh one. libraryFound checks whether the native
 * library behind the binding can be used.
 */
package dalnevex;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

public class USBConn {

    // puertos defs
    final static short idVendor = 0x3112;
    final static short idProduct = 0x0323;
    final static int MaxPacketSize = 64;
    final static int IN_EP = 0x82;
    final static int OUT_EP = 0x05;
    // usb
    static Device dev = null;

    /**
     * Device.open failures are rethrown, so a normal return is always 0. If a handle is already
     * present, the old device is closed and reset first, with errors ignored, and is then looked
     * up again.
     */
    public static int openUSB() throws Exception {
        if (dev == null) {
            dev = USB.getDevice(idVendor, idProduct);
            try {
                dev.open(1, 0, -1);
            } catch (USBException ex) {
                throw ex;
            }
        } else {
            try {
                dev.close();
                dev.reset();
            } catch (Exception ex) {
            }
            dev = null;
            dev = USB.getDevice(idVendor, idProduct);
            try {
                dev.open(1, 0, -1);
            } catch (USBException ex) {
                throw ex;
            }
        }
// limpiar el buffer
        try {
            // Drains stale input: 64-byte reads with a timeout of 1 repeat until one returns
            // nothing. An exception, such as the timeout, also ends the loop and is ignored.
            byte data[] = new byte[MaxPacketSize];
            while (readSinglePacket(data, MaxPacketSize, 0, 1) != 0) {
            }
        } catch (Exception ex) {
        }

// respond
        return 0;
    }

    /**
     * Any exception is swallowed, including the one raised by a null handle when nothing is open,
     * and the handle always ends up null.
     */
    public static void closeUSB() {
        try {
            dev.close();
            dev.reset();
        } catch (Exception ex) {
        }
        dev = null;
    }

    public static void tryClose() {
        closeUSB();
    }

    /**
     * Signed bytes below 0x34, which covers all of 0x80 to 0xFF, gain 256 before 208 is
     * subtracted. For example, 0xDE (-34) gives 222 - 208 = 14, and 0x20 gives 288 - 208 = 80.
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
     * A length of 0 returns 0 without touching the device. Otherwise only the bytes actually
     * received are copied into buf, starting at offset.
     */
    public static int readSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        if (length == 0) {
            return 0;
        }

        byte b[] = new byte[length];
        int rxed = dev.readBulk(IN_EP, b, length, timeout, false);

        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    public static int readBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];

        if (timeout == 0) {
            timeout = 1;
        }

        int rxed = 0;
        int p = 0;
        // Each packet follows the bytes already read. A timeout ends the read and returns the
        // bytes so far. Other USBExceptions propagate to the caller.
        for (p = 0; p < length / MaxPacketSize; p++) {
            try {
                rxed += readSinglePacket(b, MaxPacketSize, rxed, timeout);
            } catch (USBException ex) {
                if (ex instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw ex;
                }
            }
        }

        // The remainder is read as one short packet, so a length of 130 is read as 64, 64 and then
        // 2.
        if (length % MaxPacketSize != 0) {
            try {
                rxed += readSinglePacket(b, length % MaxPacketSize, rxed, timeout);
            } catch (USBException ex) {
                if (ex instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw ex;
                }
            }
        }

        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        return rxed;
    }

    public static int writeSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }

        return dev.writeBulk(OUT_EP, b, length, timeout, false);
    }

    public static int writeBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        // The slice is copied first so that chunk offsets start at zero. A length of 100 sends 64
        // bytes from index 0 and then 36 from index 64, and the result is the sum of the two
        // writeBulk counts.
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

    /**
     * If the native library can't be loaded, this call raises an Error such as
     * UnsatisfiedLinkError, which is logged and turns into false.
     */
    public static boolean libraryFound() {
        try {
            LibusbJava.usb_find_busses();
            return true;
        } catch (Error e) {
            System.out.println("_error1:" + e.getMessage());
        } catch (Exception e) {
            System.out.println("_error2:" + e.getMessage());
        }
        return false;
    }
}
