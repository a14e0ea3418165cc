// Tests of the board stand-in (stubs/hid/HIDCore.java) through hid._Main, mainFrame2 and Device.
package hid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Main.Device;
import Main.mainClass;
import PA.MyProgressListener;
import UI.CustomProgressMonitor;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.DialogCloser;

public class BoardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File board;

    @Before
    public void pointBoardAtTemp() throws Exception {
        board = new File(tmp.getRoot(), "board.dat");
        System.setProperty("preat.board", board.getPath());
    }

    @After
    public void restore() {
        System.clearProperty("preat.board");
        mainFrame2.frameToNotify = null;
        mainClass.isAVIU28 = false;
    }

    /**
     * Runs hid._Main in its own JVM (its paths end in System.exit), closing its dialogs. A code
     * after "licensemanager N pre msg" is then typed into the licence administrator and Aplicar
     * pressed; "ActivationFrame CODE" does the same in the activation tool with Aceptar.
     */
    public static void main(String[] args) {
        final DialogCloser dc = new DialogCloser();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("#dialogs:" + dc.all())));
        boolean activation = args.length > 0 && args[0].equals("ActivationFrame");
        if (activation) {
            ActivationFrame.main(null);
        } else {
            _Main.main(args);
        }
        if (activation || args.length > 4) {
            // queued after the runnable that builds the window
            SwingUtilities.invokeLater(() -> {
                for (Frame f : Frame.getFrames()) {
                    for (JTextField t : DialogCloser.components(f, JTextField.class)) {
                        if (t.isEditable()) {
                            t.setText(args[args.length - 1]);
                        }
                    }
                    DialogCloser.button(f, activation ? "Aceptar" : "Aplicar").doClick();
                }
            });
        }
    }

    /** Runs main above in its own JVM on board; checks its exit status and returns its output. */
    static String runMain(File board, int status, String... args) throws Exception {
        File out = new File(board.getPath() + ".log");
        String[] all = new String[5 + args.length];
        all[0] = System.getProperty("java.home") + "/bin/java";
        all[1] = "-Dpreat.board=" + board.getPath();
        all[2] = "-cp";
        all[3] = System.getProperty("java.class.path");
        all[4] = "hid.BoardTest";
        System.arraycopy(args, 0, all, 5, args.length);
        Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("hid._Main no terminó: " + String.join(" ", args));
        }
        String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertEquals(log.substring(Math.max(0, log.length() - 3000)), status, p.exitValue());
        return log;
    }

    /** Record i of the board file as HIDCore saves it: 0 date-time, 1 CID, 2 NETPRO licence. */
    static byte[] record(File board, int i) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(board.toPath()), 18 + 64 * i, 82 + 64 * i);
    }

    @Test
    public void linkTest() throws Exception {
        assertTrue(runMain(board, 0).contains("Test de comunicación: OK"));
    }

    @Test
    public void programMemoryRoundTrip() throws Exception {
        byte[] prog = new byte[20022];          // the length op 0 reads for .824
        new Random(7).nextBytes(prog);
        File sent = tmp.newFile("tx.824");
        Files.write(sent.toPath(), prog);
        File got = new File(tmp.getRoot(), "rx.824");
        // neither transfer touches a message header, so neither ends in an error dialog; the
        // upload ends only after the board has restarted
        String up = runMain(board, 0, sent.getPath(), "1");
        assertFalse(up.contains("#error_code"));
        assertTrue(up.contains("#HIDCore:reinicio"));
        assertFalse(runMain(board, 0, got.getPath(), "0").contains("#error_code"));
        assertArrayEquals(prog, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void fileOperationsFillDateAndLicenceRecords() throws Exception {
        // ops 3, 7 and 9 send the file after SETDATETIME, SETCIDLICENSE and SETNETPROLICENSE
        byte[][] sent = {"01022024123000".getBytes(), {0x20, 0x49, 0x11, 0x37}, {0x12, 0x34, 0x56, 0x78}};
        for (int i = 0; i < 3; i++) {
            File f = tmp.newFile();
            Files.write(f.toPath(), sent[i]);
            runMain(board, 0, f.getPath(), new String[]{"3", "7", "9"}[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Arrays.copyOf(sent[i], 64), record(board, i));
        }
    }

    @Test
    public void licenceAdministratorWritesPackedCode() throws Exception {
        // a letter: refused with status 6 before anything reaches the board
        runMain(board, 6, "licensemanager", "0", "0", "0", "2049113A");
        assertFalse(board.exists());
        // eight digits, two to a byte, into the NETPRO licence record; status 10
        runMain(board, 10, "licensemanager", "0", "0", "0", "20491137");
        assertArrayEquals(Arrays.copyOf(new byte[]{0x20, 0x49, 0x11, 0x37}, 64), record(board, 2));
    }

    private Object[] runOp(DialogCloser dc, String file, String op) throws Exception {
        final BlockingQueue<Object[]> done = new ArrayBlockingQueue<Object[]>(4);
        mainFrame2.frameToNotify = new MyProgressListener() {
            public void progressReady(String description, String action, Exception error, int code) {
                done.offer(new Object[]{description, error});
            }
        };
        _Main.main(new String[]{file, op, "1", "2"});
        Object[] r = done.poll(60, TimeUnit.SECONDS);
        assertTrue("sin fin de operación " + op + " " + dc.all(), r != null);
        assertEquals("operación " + op + ": " + r[1], "OK", r[0]);
        return r;
    }

    @Test
    public void messageRoundTrip() throws Exception {
        File ulaw = new File("wav/audio_ulaw.wav");     // convertAudioData writes it here
        byte[] kept = ulaw.exists() ? Files.readAllBytes(ulaw.toPath()) : null;
        int n = 2000;
        byte[] pcm = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            short s = (short) (9000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
        File tune = tmp.newFile("tono.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, n),
                AudioFileFormat.Type.WAVE, tune);
        File back = new File(tmp.getRoot(), "msg0102.wav");
        try (DialogCloser dc = new DialogCloser()) {
            runOp(dc, tune.getPath(), "11");
            runOp(dc, back.getPath(), "10");
        } finally {
            if (kept == null) {
                ulaw.delete();
            } else {
                Files.write(ulaw.toPath(), kept);
            }
        }
        AudioInputStream in = AudioSystem.getAudioInputStream(back);
        assertEquals(8000f, in.getFormat().getSampleRate(), 0f);
        byte[] b = in.readAllBytes();
        // 256 header bytes, then the tune rounded up to 512 bytes of mu-law
        assertEquals(256 + 2048, b.length / 2);
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i < n; i++) {
            boolean big = in.getFormat().isBigEndian();
            int lo = b[2 * (256 + i) + (big ? 1 : 0)] & 0xff;
            int hi = b[2 * (256 + i) + (big ? 0 : 1)];
            double y = (short) (hi << 8 | lo);
            double x = Math.sin(2 * Math.PI * 440 * i / 8000.0);
            xy += x * y;
            xx += x * x;
            yy += y * y;
        }
        assertTrue("correlación " + xy / Math.sqrt(xx * yy), xy / Math.sqrt(xx * yy) > 0.99);
    }

    @Test
    public void failedMessageTransferReportsOnlyTheError() throws Exception {
        Files.write(board.toPath(), new byte[]{1});     // a board that does not answer
        File notWav = tmp.newFile("nota.wav");
        final BlockingQueue<String> done = new ArrayBlockingQueue<String>(4);
        mainFrame2.frameToNotify = (description, action, error, code) -> done.offer(description + " " + action);
        try (DialogCloser dc = new DialogCloser()) {
            for (String op : new String[]{"11", "10"}) {
                _Main.main(new String[]{notWav.getPath(), op, "1", "2"});
                String action = op.equals("11") ? "UploadWAV" : "DownloadWAV";
                assertEquals("Error " + action, done.poll(60, TimeUnit.SECONDS));
                assertNull(done.poll(2, TimeUnit.SECONDS));
            }
        }
    }

    private static byte[] serialRecord() {
        return new byte[]{'P', 'R', 'X', '-', (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0,
            0x12, 0x34, 0x56, 0x78, (byte) 0xE6, 0x20};
    }

    @Test
    public void serialNumberIsProgrammedOnceAndShown() throws Exception {
        try (DialogCloser dc = new DialogCloser()) {
            CustomProgressMonitor pm = new CustomProgressMonitor(null, "t", "n", 0, 100);
            assertEquals(0, USBConn.openUSB());
            assertEquals(0, mainFrame2.writeInfo(serialRecord(), pm, 5));
            assertEquals(3, mainFrame2.writeInfo(serialRecord(), pm, 5));
            // the refusal leaves the board idle: the link still answers
            mainFrame2.Ping();
            Device.showInfo();
            String shown = dc.all();
            assertTrue(shown, shown.contains("El equipo ya tiene programado el número de serie"));
            assertTrue(shown, shown.contains("12345678") && shown.contains("1.20"));
        }
    }

    @Test
    public void protocolEdges() throws Exception {
        // nothing queued: the read fails
        assertEquals(0, USBConn.openUSB());
        try {
            mainFrame2.waitForOk();
            fail("OK sin comando");
        } catch (Exception ex) {
            assertEquals("Error recibiendo OK", ex.getMessage());
        }
        // a fresh handle drops the queued answer
        USBConn.writeBytes(new byte[]{mainFrame2.USBCMD_PING}, 1, 0, 0);
        USBConn.openUSB();
        try {
            mainFrame2.waitForOk();
            fail("OK de un handle anterior");
        } catch (Exception ex) {
            assertEquals("Error recibiendo OK", ex.getMessage());
        }
        // an empty slot reads as zero bytes and the board is idle again
        CustomProgressMonitor pm = new CustomProgressMonitor(null, "t", "n", 0, 100);
        mainFrame2.prenum = 2;
        mainFrame2.msgnum = 5;
        assertEquals(0, mainFrame2.LeerMensaje(0, pm).length);
        mainFrame2.Ping();
        // the mode written is the mode read back (12 34 56 78: SLX multiempresa)
        mainFrame2.writePreatModeInfo(1);
        assertEquals(2, Device.getPreatMode());
        // AVIU 2.8: a licence is acknowledged but the board never turns activated
        mainClass.isAVIU28 = true;
        assertEquals(0, mainFrame2.writeInfo(new byte[]{0x20, 0x49, 0x11, 0x37}, pm, 9));
        assertTrue(Device.getDeviceID());
        assertFalse(Device.deviceEnabled);
        assertEquals("DESACTIVADO", Device.deviceMode);
    }
}
