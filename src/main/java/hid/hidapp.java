/*
 * Moves raw bytes to and from one HID device through a single shared HIDCore instance. openDevice
 * has to run first: it takes the product id from mainClass.getPID() and asks HIDCore for a handle.
 * writeDevice sends the caller's bytes behind a leading zero byte in a 65-byte output report.
 * readDevice copies bytes from index 1 of a 65-byte input report. Both log to standard output and
 * report failure as 0 instead of throwing, and main sends one 3-byte GETINFO command and then
 * reads a 3-byte answer.
 */
package hid;

import Main.mainClass;

import java.io.IOException;

public class hidapp {

    static String dname = "#hidapp:";
    static final short VENDOR_ID = (short) 0x3112;
    /**
     * Not final, because openDevice overwrites it on every call.
     */
    static short PRODUCT_ID = (short) 0x0323;

    static HIDCore dev = new HIDCore();

    private static int OUTPUT_BUFSIZE = 65;
    private static int INPUT_BUFSIZE = 65;

    private static int counter = 0;

    public static void main(String args[]) throws IOException {
        int m = 1;
        System.out.println("#hidapp:started");

        if (!openDevice()) {
            return;
        }

// send and receive data packets
        for (int i = 0; i < m; i = i + 1) {
            byte b[] = new byte[3];
            b[0] = mainFrame2.USBCMD_GETINFO;
            b[1] = 0;
            b[2] = 0;
            writeDevice(b);
            delay();
            byte d[] = new byte[3];
            readDevice(d);
            delay();
        }

        System.out.println("\n#comm:stopped");
    }

    /**
     * Any exception is logged and leaves the result false.
     */
    public static boolean openDevice() {
        boolean opened = false;
        try {
            // product id
            PRODUCT_ID = mainClass.getPID();

            // system init
            dev.SetDeviceID(VENDOR_ID, PRODUCT_ID);
            opened = dev.getHIDHandle();
        } catch (Exception ex) {
            System.err.println("ERROR(openDevice):" + ex.getMessage());
        }
        return opened;
    }

    public static void closeDevice() {
        dev.CloseHIDDevice();
    }

    /**
     * Prints the length and then each byte as two hex digits, so a 65-byte buffer prints as [41]
     * and a byte of -1 prints as FF.
     */
    public static void showBuffer(byte buf[]) {
        int rxed = buf.length;
        System.out.printf("showBuffer[%02X]:|", rxed);
        for (int i = 0; i < rxed; i++) {
            System.out.print(String.format("%02X|", buf[i]));
        }
        System.out.println();
    }

    public static int writeDevice(byte b[]) {
        int ret = 0;
        try {

            // message
            System.out.println(dname + "writing");

            // new buffer with header
            byte buf[] = new byte[OUTPUT_BUFSIZE];
            // buf[0] stays 0 as the header, so payload byte i goes to buf[i + 1]. More than 64
            // payload bytes overrun the array and end in the catch, which returns 0.
            for (int i = 0; i < OUTPUT_BUFSIZE; i++) {
                buf[i] = 0;
            }
            buf[0] = 0; //header;

            for (int i = 0; i < b.length; i++) {
                buf[i + 1] = b[i];
            }

            showBuffer(buf);

            // data exchange
            short buffersize = (short) buf.length;
            byte state = dev.SetOutputReport(buf, buffersize);
            // A state of 0 counts as success and returns the full report size of 65.
            if (state == 0)
            {
                ret = buffersize;
            }

            // message
            System.out.println(dname + "written:|" + dev.getErrorString(state) + "|" + String.valueOf(state));

        } // try
        catch (Exception ex) {
            System.out.println("ERROR(writeDevice):" + ex.getMessage());
        }

        return ret;
    }

    public static int readDevice(byte b[]) {
        int ret = 0;
        try {

            System.out.println(dname + "reading");

            byte buf[] = new byte[INPUT_BUFSIZE];
            byte state = dev.GetInputReport(buf);
            short buffersize = (short) buf.length;
            if (state == 0) {
                // On success b.length bytes are copied from after the header byte and b.length is
                // returned. A nonzero state leaves b untouched and returns 0.
                for (int i = 0; i < b.length; i++) {
                    b[i] = buf[i + 1];
                }
                ret = b.length;
            }

            System.out.println("read:|" + dev.getErrorString(state) + "|" + String.valueOf(buffersize) + "|");

            showBuffer(buf);

        } // try
        catch (Exception ex) {
            System.out.println("ERROR(readDevice):" + ex.getMessage());
        }

        return ret;
    }

    public static void delay() {
    }
}
