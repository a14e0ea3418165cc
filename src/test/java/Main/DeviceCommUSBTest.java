// Tests of the libusb link (DeviceCommUSB) and of the connection the message manager opens with it.
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import ch.ntb.usb.USB;
import ch.ntb.usb.USBTimeoutException;

/**
 * The board on the libusb side is a small fake: its bulk reads hand out queued packets and time out
 * when none is left; a written ping queues the board's one-byte answer.
 */
public class DeviceCommUSBTest {

    static class FakeBoard extends ch.ntb.usb.Device {
        final ArrayDeque<byte[]> in = new ArrayDeque<>();
        byte[] pingAnswer;
        boolean opened;

        FakeBoard() {
            super(DeviceCommUSB.idVendor, mainClass.getPID());
        }

        @Override public void open(int c, int i, int a) { opened = true; }
        @Override public void close() { opened = false; }
        @Override public void reset() { }

        @Override
        public int writeBulk(int ep, byte[] data, int size, int timeout, boolean reopen) {
            if (size == 1 && data[0] == hid.mainFrame2.USBCMD_PING && pingAnswer != null) {
                in.add(pingAnswer);
            }
            return size;
        }

        @Override
        public int readBulk(int ep, byte[] data, int size, int timeout, boolean reopen) throws USBTimeoutException {
            byte[] p = in.poll();
            if (p == null) {
                throw new USBTimeoutException("timeout");
            }
            System.arraycopy(p, 0, data, 0, p.length);
            return p.length;
        }
    }

    FakeBoard board = new FakeBoard();

    @SuppressWarnings("unchecked")
    static List<ch.ntb.usb.Device> usbDevices() throws Exception {
        Field f = USB.class.getDeclaredField("devices");
        f.setAccessible(true);
        return (List<ch.ntb.usb.Device>) f.get(null);
    }

    @After
    public void unplug() throws Exception {
        usbDevices().remove(board);
        DeviceCommUSB.dev = null;
        ConnDialog.lastConnection = null;
        Device.setCommInterface(null);
    }

    @Test
    public void connectingPingsTheBoardAndKeepsTheLinkOpenOnlyWhenItAnswersOK() throws Exception {
        usbDevices().add(board);
        ConnPanel panel = new ConnPanel();
        board.pingAnswer = new byte[] { hid.mainFrame2.USBCMD_OK };
        boolean[] ok = new boolean[1];
        // the menu actions connect on the event thread, where the modal dialog waits for its worker
        EventQueue.invokeAndWait(() -> ok[0] = panel.tryConnect(false));
        assertTrue(ok[0]);
        assertTrue(board.opened);
        assertSame(board, DeviceCommUSB.dev);

        for (byte[] answer : new byte[][] { null, { 1 } }) {
            board.pingAnswer = answer;
            try {
                panel.getConnectionFromProgress(false);
                fail("a board that does not answer OK was taken as connected");
            } catch (Exception e) {
                assertEquals("Error esperando Ping", e.getMessage());
            }
            assertFalse(board.opened);
        }
    }

    @Test
    public void readBytesReturnsEveryReceivedByteInOrder() throws Exception {
        DeviceCommUSB.dev = board;
        DeviceCommUSB usb = new DeviceCommUSB();
        byte[] shortPacket = new byte[10];
        byte[] full = new byte[64];
        Arrays.fill(shortPacket, (byte) 1);
        Arrays.fill(full, (byte) 2);

        // a short packet followed by a full one
        board.in.add(shortPacket);
        board.in.add(full);
        byte[] buf = new byte[130];
        assertEquals(74, usb.readBytes(buf, 128, 2, 100));
        byte[] expected = new byte[130];
        Arrays.fill(expected, 2, 12, (byte) 1);
        Arrays.fill(expected, 12, 76, (byte) 2);
        assertArrayEquals(expected, buf);

        // one full packet, then the next one times out
        board.in.add(full);
        buf = new byte[128];
        assertEquals(64, usb.readBytes(buf, 128, 0, 100));
        assertArrayEquals(full, Arrays.copyOf(buf, 64));
    }
}
