/*
 * Bulk USB transport to the device through the libusb Java wrapper, using one static device handle
 * shared by every instance. openUSB resets any earlier handle, opens the device by vendor ID and
 * by the product ID taken from mainClass, and drains queued input. closeUSB closes and resets the
 * handle. readBytes and writeBytes split each transfer into 64-byte packets plus a remainder and
 * copy the data through a temporary buffer. A read stops early with the bytes received so far when
 * a packet times out.
 */
package Main;

import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

public class DeviceCommUSB implements DeviceCommInterface {

    static final short idVendor = 0x3112;
    static short idProduct = mainClass.PID;
    static final int MaxPacketSize = 64;
    /**
     * By the USB convention, 0x82 is IN endpoint 2 (the high bit marks device-to-host) and 0x05 is
     * OUT endpoint 5.
     */
    static final int IN_EP = 0x82;

    static final int OUT_EP = 0x05;
    static final int readTimeout = 500;
    static final int writeTimeout = 500;

    /**
     * Static, so an open in one instance replaces the handle that every other instance uses.
     */
    static ch.ntb.usb.Device dev = null;

    // ------- Abrir y cerrar la conexión USB ----------
    public int openUSB() throws Exception {
        
        // Errors while closing a stale handle are only logged, so the new open still goes ahead.
        if (dev != null) {
            try {
                dev.close();
                dev.reset();
            } catch (Exception ex) {
                System.out.println("#ResetDev:" + ex.getMessage());
            }
            dev = null;
        }
        // The product ID is fetched again on each open rather than kept from the static
        // initializer.
        idProduct = mainClass.getPID();
        dev = USB.getDevice(idVendor, idProduct);
            
        try {
            // The arguments are configuration 1, interface 0 and alternate setting -1.
            dev.open(1, 0, -1);
        } catch (USBException ex) {
            System.out.println("#ERROR1(openUSB):" + ex.getMessage());
            throw ex;
        }

        // vaciar todo de la cola
        try {
            byte buf[] = new byte[MaxPacketSize];
            // Reads with a 1 ms timeout until a read returns nothing. A timeout throws and ends
            // the drain, which is why the exception is ignored.
            while (readSinglePacket(buf, MaxPacketSize, 0, 1) != 0) {
            }
        } catch (Exception vaciarColaEx) {
        }

        return 0;
    }

    /**
     * If dev is already null, the call throws inside the try and is only logged, and the handle
     * still ends up null.
     */
    public void closeUSB() {
        try {
            dev.close();
            dev.reset();
        } catch (Exception ex) {
            System.out.println("ERRROR(closeUSB):|" + ex.getMessage() + "|");
        }
        dev = null;
    }

    @Override
    public void tryClose() {
        closeUSB();
    }

    // ------- Lectura ----------
    public int readSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        // Only the rxed bytes received are copied into buf starting at offset; the rest of buf is
        // left untouched.
        if (length == 0) {
            return 0;
        }

        byte b[] = new byte[length];
        // The trailing false asks the library not to reopen the device after a timeout.
        int rxed = dev.readBulk(IN_EP, b, length, timeout, false);
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        return rxed;
    }

    /**
     * Lee x cant de bytes del device. Devuelve cant
     *
     * @param length Cant de caracteres
     */
    @Override
    public int readBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        // ir leyendo paquetes de 64
        byte b[] = new byte[length];

        // A zero timeout is raised to 1 ms before it reaches readBulk.
        if (timeout == 0) {
            timeout = 1;
        }
        int rxed = 0;
        int p = 0;
        // Reads whole 64-byte packets, then the remainder; for length 150 that is 64 at 0, 64 at
        // 64, then 22 at 128. Each packet goes right after the bytes already received, so a short
        // packet leaves no gap.
        while (p < length / MaxPacketSize) {
            try {
                rxed += readSinglePacket(b, MaxPacketSize, rxed, timeout);
            } catch (USBException e) {
                // A timeout ends the read early: the bytes already received are copied out and
                // their count, possibly 0, is returned. Other USB errors propagate.
                if (e instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw e;
                }
            }
            p++;
        }

        if (length % MaxPacketSize != 0) {
            try {
                rxed += readSinglePacket(b, length % MaxPacketSize, rxed, timeout);
            } catch (USBException e) {
                if (e instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw e;
                }
            }
        }

        // The packets were collected in b, so the data is copied to buf at offset only once every
        // read has succeeded.
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    // ------ Escritura -----
    public int writeSinglePacket(byte buf[], int length, int offset, int timeout) throws Exception {
        byte b[] = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }
        return dev.writeBulk(OUT_EP, b, length, timeout, false);
    }

    /**
     * Escribe la cabtidad de caracteres de la cadena al device. Devuelve cant
     */
    @Override
    public int writeBytes(byte buf[], int length, int offset, int timeout) throws Exception {
        // ir escribiendo paquetes de 64
        int p;
        byte b[] = new byte[length];
        int txed = 0;

        
        // Each outgoing byte is echoed to stdout as hex; for example, the byte 0xA5 prints as A5|.
        System.out.print("w>");
        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
             System.out.printf("%02X|",b[i]);
        }
        System.out.println("");

        // Packet p starts at 64*p. For a length of 150, this sends 64 bytes, then 64 more, then 22
        // bytes starting at 128, and txed sums the counts that writeBulk reports.
        for (p = 0; p < length / MaxPacketSize; p++) {
            txed += writeSinglePacket(b, MaxPacketSize, MaxPacketSize * p, timeout);
            System.out.println("TX " + p);
        }
        if (length % MaxPacketSize != 0) {
            txed += writeSinglePacket(b, length % MaxPacketSize, MaxPacketSize * p, timeout);
        }
        return txed;
    }

    @Override
    public String getDescription() {
        return "USB";
    }

    /**
     * When the native library cannot be loaded, the call throws an Error such as
     * UnsatisfiedLinkError, so Errors are caught along with Exceptions.
     */
    public static boolean libraryFound() {
        try {
            LibusbJava.usb_find_busses();
        } catch (java.lang.Error|java.lang.Exception e) {
            return false;
        }

        return true;
    }

}
