// dalnevex.USBConn, the libusb bulk transport, on a fake ch.ntb.usb.Device.
package dalnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.ntb.usb.Device;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

import java.util.Arrays;

import org.junit.Test;

public class USBConnTest {

    /**
     * readBytes asks for 128 bytes and gets 64: the first 64-byte packet arrives, and the timeout
     * on the next read ends the transfer without discarding the data already received.
     */
    @Test
    public void timeoutKeepsThePacketsAlreadyRead() throws Exception {
        // one full packet, then the device stops answering
        USBConn.dev = new Device((short) 0x3112, (short) 0x0323) {
            int reads = 0;

            @Override
            public int readBulk(int ep, byte[] b, int length, int timeout, boolean reopen) throws USBException {
                // The first call succeeds and every later call throws a timeout.
                if (reads++ > 0) {
                    throw new USBTimeoutException("timeout");
                }
                Arrays.fill(b, (byte) 7);
                return length;
            }
        };
        try {
            byte[] buf = new byte[128];
            byte[] packet = new byte[64];
            Arrays.fill(packet, (byte) 7);
            assertEquals(64, USBConn.readBytes(buf, 128, 0, 10));
            // Only the first 64 bytes are filled; the rest of the buffer stays zero.
            assertArrayEquals(Arrays.copyOf(packet, 128), buf);
        } finally {
            // Clears the static device so later tests do not use the fake.
            USBConn.dev = null;
        }
    }
}
