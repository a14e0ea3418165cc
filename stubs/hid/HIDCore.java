// Stand-in for the native HID library (hid.HIDCore) and for the PRE-AT board behind it.
package hid;

import Main.mainClass;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native HID library and, behind it, the PRE-AT board: it answers each
 * 65-byte output report (byte 0 the report id, 1-64 the payload) by queueing input reports, as
 * hid.mainFrame2, Device and ActivationFrame expect. The board memory (message slots, program
 * memory, serial record, mode, licence and date bytes) is kept in the file preat-board.dat in
 * the working folder; the system property preat.board names another file. No file means a blank
 * board. It never turns itself activated.
 */
public class HIDCore {

    private static final int REPORT_SIZE = 65;
    private static final int BLOCK = 64;

    // estados del protocolo
    private static final int IDLE = 0;
    private static final int WAIT_MODE = 1;
    private static final int WAIT_DATA = 2;
    private static final int WAIT_SERIAL = 3;
    private static final int WMSG_INFO = 4;
    private static final int WMSG_DATA = 5;
    private static final int RMSG_INFO = 6;
    private static final int WCFG_LEN = 7;
    private static final int WCFG_DATA = 8;
    private static final int RCFG_LEN = 9;
    private static final int STREAM = 10;

    private short vendor;
    private short product;
    private boolean open = false;

    private final ArrayDeque<byte[]> input = new ArrayDeque<byte[]>();
    private int state = IDLE;
    private int cmd;
    private int slot;
    private int expected;
    private ByteArrayOutputStream rx;
    private byte[] tx;
    private int pos;

    // memoria de la placa
    private byte[] serial;
    private byte[] mode;
    private byte[] dateTime;
    private byte[] cidLicense;
    private byte[] netproLicense;
    private byte[] program;
    private TreeMap<Integer, byte[]> slots;

    public synchronized void SetDeviceID(short vendor, short product) {
        this.vendor = vendor;
        this.product = product;
    }

    /**
     * Opens a fresh handle: the protocol state and the queued reports are dropped and the board
     * memory is read again from its file.
     */
    public synchronized boolean getHIDHandle() {
        open = false;
        input.clear();
        state = IDLE;
        if (vendor != (short) 0x3112) {
            return false;
        }
        try {
            load();
        } catch (IOException ex) {
            System.out.println("#HIDCore:" + boardFile().getPath() + ":" + ex.getMessage());
            return false;
        }
        open = true;
        return true;
    }

    public synchronized void CloseHIDDevice() {
        open = false;
        input.clear();
        state = IDLE;
    }

    public synchronized byte SetOutputReport(byte[] report, short size) {
        if (!open) {
            return 1;
        }
        byte[] p = new byte[BLOCK];
        System.arraycopy(report, 1, p, 0, Math.min(BLOCK, size - 1));
        try {
            receive(p);
        } catch (IOException ex) {
            System.out.println("#HIDCore:" + boardFile().getPath() + ":" + ex.getMessage());
            return 3;
        }
        return 0;
    }

    public synchronized byte GetInputReport(byte[] report) {
        if (!open) {
            return 1;
        }
        byte[] r = input.poll();
        if (r == null) {
            return 2;
        }
        System.arraycopy(r, 0, report, 0, Math.min(report.length, REPORT_SIZE));
        return 0;
    }

    public synchronized String getErrorString(byte state) {
        switch (state) {
            case 0:
                return "OK";
            case 1:
                return "Dispositivo no abierto";
            case 2:
                return "Sin datos del dispositivo";
            case 3:
                return "Error de memoria del dispositivo";
            default:
                return "Error desconocido";
        }
    }

    ////////////////////// placa

    private void receive(byte[] p) throws IOException {
        int n;
        switch (state) {
            case WAIT_MODE:
                mode = Arrays.copyOf(p, 4);
                save();
                answer(0);
                state = IDLE;
                break;
            case WAIT_DATA:
                if (cmd == 0x15) dateTime = p;
                if (cmd == 0x28) cidLicense = p;
                if (cmd == 0x2A) netproLicense = p;
                save();
                answer(0);
                state = IDLE;
                break;
            case WAIT_SERIAL:
                serial = Arrays.copyOf(p, 14);
                save();
                answer(0);
                state = IDLE;
                break;
            case WMSG_INFO:
                // 55 AA A0, pre, msg, longitud con el byte mas significativo primero
                slot = key(p[3], p[4]);
                expected = u8(p[5]) << 24 | u8(p[6]) << 16 | u8(p[7]) << 8 | u8(p[8]);
                rx = new ByteArrayOutputStream();
                answer(0);
                state = WMSG_DATA;
                break;
            case WMSG_DATA:
            case WCFG_DATA:
                n = Math.min(BLOCK, expected - rx.size());
                rx.write(p, 0, n);
                if (rx.size() == expected) {
                    if (state == WMSG_DATA) {
                        slots.put(slot, rx.toByteArray());
                    } else {
                        program = rx.toByteArray();
                    }
                    save();
                    state = IDLE;
                }
                answer(0);
                break;
            case RMSG_INFO:
                tx = slots.get(key(p[3], p[4]));
                if (tx == null) {
                    // mensaje vacio
                    queue(new byte[]{2, 0, 0, 0});
                    state = IDLE;
                    break;
                }
                n = tx.length;
                queue(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
                pos = 0;
                state = STREAM;
                break;
            case WCFG_LEN:
                expected = u8(p[0]) | u8(p[1]) << 8 | u8(p[2]) << 16 | u8(p[3]) << 24;
                rx = new ByteArrayOutputStream();
                state = WCFG_DATA;
                if (expected == 0) {
                    program = new byte[0];
                    save();
                    state = IDLE;
                }
                answer(0);
                break;
            case RCFG_LEN:
                n = u8(p[0]) | u8(p[1]) << 8 | u8(p[2]) << 16 | u8(p[3]) << 24;
                tx = Arrays.copyOf(program, n);
                pos = 0;
                state = IDLE;
                if (n > 0) {
                    nextBlock();
                    state = STREAM;
                }
                break;
            case STREAM:
                // el host confirma cada bloque con OK; otro byte termina la transferencia
                if (p[0] != 0) {
                    state = IDLE;
                    command(p);
                } else if (pos < tx.length) {
                    nextBlock();
                } else {
                    state = IDLE;
                }
                break;
            default:
                command(p);
        }
    }

    private void command(byte[] p) {
        cmd = u8(p[0]);
        switch (cmd) {
            case 0x00:      // OK suelto: se ignora
                break;
            case 0x0A:      // PING
                answer(0);
                break;
            case 0x32:      // RESTART_PBX: la placa tarda medio segundo en reiniciarse y responder
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                System.out.println("#HIDCore:reinicio");
                answer(0);
                break;
            case 0x14:      // GETINFO
                queue(info());
                break;
            case 0x1F:      // GETPREATMODE
                queue(mode);
                break;
            case 0x20:      // SETPREATMODE
                answer(0);
                state = WAIT_MODE;
                break;
            case 0x15:      // SETDATETIME
            case 0x28:      // SETCIDLICENSE
            case 0x2A:      // SETNETPROLICENSE
                answer(0);
                state = WAIT_DATA;
                break;
            case 0x16:      // SETSERIALNUMBER: 3 si ya tiene numero de serie
                if (serial[8] != 0 || serial[9] != 0 || serial[10] != 0 || serial[11] != 0) {
                    answer(3);
                } else {
                    answer(0);
                    state = WAIT_SERIAL;
                }
                break;
            case 0x3C:      // WRITEMSG
                answer(0);
                state = WMSG_INFO;
                break;
            case 0x3D:      // READMSG
                answer(0);
                state = RMSG_INFO;
                break;
            case 0x0B:      // WRITECONFIG
                answer(0);
                state = WCFG_LEN;
                break;
            case 0x0C:      // READCONFIG
                answer(0);
                state = RCFG_LEN;
                break;
            default:
                System.out.printf("#HIDCore:comando desconocido:|%02X|\n", cmd);
        }
    }

    private byte[] info() {
        byte[] d = new byte[BLOCK];
        if (mainClass.isAVIU28) {
            // AVIU 2.8: los bytes 31-34 (activacion) quedan en cero
            System.arraycopy("02-8".getBytes(), 0, d, 0, 4);
            System.arraycopy(serial, 8, d, 8, 4);
            System.arraycopy("v2.8.01".getBytes(), 0, d, 21, 7);
        } else {
            System.arraycopy(serial, 0, d, 0, 14);
            System.arraycopy(mode, 0, d, 16, 4);
            System.arraycopy("1.20".getBytes(), 0, d, 20, 4);
        }
        return d;
    }

    private void nextBlock() {
        byte[] b = new byte[BLOCK];
        System.arraycopy(tx, pos, b, 0, Math.min(BLOCK, tx.length - pos));
        pos += BLOCK;
        queue(b);
    }

    private void answer(int code) {
        queue(new byte[]{(byte) code});
    }

    private void queue(byte[] payload) {
        byte[] r = new byte[REPORT_SIZE];
        System.arraycopy(payload, 0, r, 1, payload.length);
        input.add(r);
    }

    private static int u8(byte b) {
        return b & 0xFF;
    }

    private static int key(byte pre, byte msg) {
        return u8(pre) << 8 | u8(msg);
    }

    ////////////////////// archivo de memoria

    private static File boardFile() {
        return new File(System.getProperty("preat.board", "preat-board.dat"));
    }

    private void load() throws IOException {
        serial = new byte[]{'P', 'R', 'X', '-', (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0, 0, 0, 0, 0, 0, 0};
        mode = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        dateTime = new byte[BLOCK];
        cidLicense = new byte[BLOCK];
        netproLicense = new byte[BLOCK];
        program = new byte[0];
        slots = new TreeMap<Integer, byte[]>();
        File f = boardFile();
        if (!f.exists()) {
            return;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(serial);
            in.readFully(mode);
            in.readFully(dateTime);
            in.readFully(cidLicense);
            in.readFully(netproLicense);
            program = read(in);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int k = in.readInt();
                slots.put(k, read(in));
            }
        } finally {
            in.close();
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private void save() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(boardFile()));
        try {
            out.write(serial);
            out.write(mode);
            out.write(dateTime);
            out.write(cidLicense);
            out.write(netproLicense);
            out.writeInt(program.length);
            out.write(program);
            out.writeInt(slots.size());
            for (Map.Entry<Integer, byte[]> e : slots.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } finally {
            out.close();
        }
    }
}
