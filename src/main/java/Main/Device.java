/*
 * Static gateway between the desktop UI and the attached device. Static fields hold the device
 * identity, cached PAT configuration and message headers, and the last listener and progress
 * monitor. Framed commands are sent by sendPacket as a 4-byte header (CMD_MON_ST, command byte,
 * 16-bit little-endian payload length), then the optional payload. Replies are read by getPacket
 * or waitForOK through the DeviceCommInterface installed by setCommInterface. Identity, ping and
 * audio transfers go through the HID classes instead. Helpers also convert file timestamps to and
 * from 14-character date strings, resolve folders from a Properties file loaded by getProperties,
 * and build message WAV file names.
 */
package Main;

import PA.DataServices;
import PA.MyProgressListener;

import UI.CustomProgressMonitor;

import audiogui.AudioForm;

import hid.UICore;
import hid._Main;
import hid.hidapp;
import hid.mainFrame2;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Device {

    /**
     * Identity strings shown by showInfo; getDeviceID overwrites the serial, firmware, module and
     * mode fields on each successful read.
     */
    public static String deviceCode = "NEXO PREAT";
    public static String deviceName = "Equipo";
    public static String deviceTagID = "";
    public static String deviceFirmwareVersion = "";
    public static String deviceSerialNumber = "";
    public static String deviceModule = "";
    public static String deviceMode = "";
    public static String deviceSignalLevel = "";
    public static String deviceServiceProvider = "";
    public static boolean deviceEnabled = false;
    /**
     * Relative name, so loadProps and saveProps resolve it against the process working directory.
     */
    static final String configFileName = "NexoMSGH.config";
    /**
     * Stays null until getProperties creates and loads it; every folder getter dereferences it, so
     * getProperties must run first.
     */
    public static Properties configProps = null;
    /**
     * Set by the listener-taking overloads of PATGetAudioData and PATSaveAudioData, then handed to
     * the mainFrame2 built in usbInterface.
     */
    public static MyProgressListener frameToNotify;
    public static int selectedPAT = -1;
    public static int selectedMSG = -1;
    /**
     * Milliseconds used by getPacket(int) and rxRaw when no explicit timeout is given.
     */
    static final int DefaultTimeout = 2000;
    /**
     * Transfer unit for audio and message uploads; each sector goes out as 8 packets of
     * maxPacketSize (8 × 64 = 512).
     */
    public static final int FLASH_SECTOR_SIZE = 512;
    /**
     * Must be assigned before PATGetAudioData, _PATGetAudioData or _PATSaveAudioData run, since
     * those call it without a null check.
     */
    public static CustomProgressMonitor ProgressMonitor;
    static final int maxPacketSize = 64;
    public final static int MAX_PORTS = 4;
    public final static int MAX_PASSWD_LENGTH = 20;
    public final static int PAT_NUM_MSG_PRI = 2;
    /**
     * Not final, but PAT_MAX_MSG and the patmsg array are sized from it once at class
     * initialisation (2 + 10 = 12); changing it later resizes neither.
     */
    public static int PAT_NUM_MSG_SEC = 10;
    public final static int PAT_MAX_MSG = PAT_NUM_MSG_PRI + PAT_NUM_MSG_SEC;
    public final static int TxTimeout = 2000; // 2 seconds
    public final static int RxTimeout = 2000; // 2 seconds
    /**
     * Null until setCommInterface is called; framed calls then end in an empty packet, -1 from
     * sendPacket, or a NullPointerException from rxRaw and sendRaw.
     */
    private static DeviceCommInterface comm;
    public static boolean playAfterDownload = false;

    /**
     * Written by getPreatStatus (preatMode, preatSincronizado, preatOneCH) and by getPreatMode
     * (preatOneCH only).
     */
    public static boolean preatMode = true;    // false: multiempresa
    public static boolean preatSincronizado = false;   // true:sincronizado/no_sincronizado
    public static boolean preatOneCH = true; // true:1CH/2CH
    public static boolean preatWAVFromBackUp = false;

    public static byte[] dev_info = new byte[1856];
    public static byte[] dev_memo = new byte[1792];

    // abrir un JFileChooser pidiendo un archivo WAV, regresar la ruta completa
    public static String getFilePath() {

        boolean chooseFile = true;
        String filePath = null;
        // Reads the LoadFolder property, so configProps must already be loaded; the stored value
        // may include a file name, hence the trim below.
        String wavPath = getLoadFolderDefault();
        // This keeps only the directory, up to and including the last separator.
        wavPath = wavPath.substring(0, wavPath.lastIndexOf(File.separatorChar) + 1);

        System.out.println("#getLFD:|" + wavPath + "|");

        if (chooseFile) {

            JFileChooser jfc = new JFileChooser(wavPath);

            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            FileNameExtensionFilter wavfilter = new FileNameExtensionFilter("Archivos WAV", "wav");
            jfc.setFileFilter(wavfilter);
            // Cancelling or closing the dialog returns null, which callers such as
            // getWavNameFromFilePath treat as no selection.
            int retval = jfc.showOpenDialog(null);
            if (retval != JFileChooser.APPROVE_OPTION) {
                return filePath;
            }
            filePath = jfc.getSelectedFile().getAbsolutePath();
        }

        return filePath;
    }

    // get file date_time_stamp
    public static String getDTSFromFilePath(String filePath) {

        String dts = "";

        File file = new File(filePath);
        // File.lastModified gives 0 for a missing file, so a bad path still formats, as the epoch
        // in the local time zone; the result is 19 characters.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        dts = sdf.format(file.lastModified());  // regresa cadena desde archivo

        System.out.println("#getDTSffp:" + dts);

        return dts;
    }

    public static byte[] getDTAFromFilePath(String filePath) {

        // Result is the 14 ASCII digits of ddMMyyyyHHmmss with no terminator, the compact form
        // getDTSfromDTA reads back.
        byte[] dta = new byte[14];
        String dt = "";

        File file = new File(filePath);
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        dt = sdf.format(file.lastModified());   // arma string desde el archivo

        System.out.println("#getDTAffp:" + dt);

        if (dt.isEmpty()) {

            dta[0] = 0;

        } else {

            // Each character is narrowed to its low byte; these are ASCII digits, so nothing is
            // lost.
            for (int i = 0; i < 14; i++) {
                dta[i] = (byte) dt.charAt(i);
            }
        }

        return dta;
    }

    public static byte[] getDTAFromDTS(String dts) {

        byte[] dta = new byte[14];

        // An empty string gives an all-zero array, whose zero first byte getDTSfromDTA reads as no
        // date. Otherwise the first 14 characters are copied raw, and a shorter string throws
        // StringIndexOutOfBoundsException.
        if (dts.isEmpty()) {

            dta[0] = 0;

        } else {

            for (int i = 0; i < 14; i++) {
                dta[i] = (byte) dts.charAt(i);
            }
        }

        return dta;
    }

    public static String getDTSfromDTA(byte[] dta) {

        String dt = "";
        String dts = "";

        // Collects at most 14 characters and stops at the first zero byte, so dta must hold at
        // least 14 bytes or begin with a zero.
        for (int i = 0; i < 14; i++) {

            if (dta[i] == 0) {
                break;
            }
            dt = dt + (char) dta[i];
        }

        // A zero first byte, as set by getDTAFromDTS on empty input or by PATUpdateMsgInfo when
        // disabling, yields an empty display string.
        if (dt.isEmpty()) {
            return dts;
        }

        // Characters 0-1 are the day, 2-3 the month, 4-7 the year, 8-9 hours, 10-11 minutes and
        // 12-13 seconds, joined as dd/MM/yyyy HH:mm:ss. A non-empty run shorter than 14 throws
        // here.
        dts = dts + dt.substring(0, 2);
        dts = dts + '/';
        dts = dts + dt.substring(2, 4);
        dts = dts + '/';
        dts = dts + dt.substring(4, 8);
        dts = dts + ' ';
        dts = dts + dt.substring(8, 10);
        dts = dts + ':';
        dts = dts + dt.substring(10, 12);
        dts = dts + ':';
        dts = dts + dt.substring(12, 14);

        return dts;
    }

    public static String getFDTSfromDTS(String dts) {

        // Same slicing as getDTSfromDTA but from a String; input must be the compact 14-character
        // form, and anything shorter but non-empty throws.
        String fdts = "";
        if (dts.isEmpty()) {
            return fdts;
        }

        fdts = fdts + dts.substring(0, 2);  // dd
        fdts = fdts + '/';
        fdts = fdts + dts.substring(2, 4);  // mm
        fdts = fdts + '/';
        fdts = fdts + dts.substring(4, 8);  // yyyy
        fdts = fdts + ' ';
        fdts = fdts + dts.substring(8, 10);  // hh
        fdts = fdts + ':';
        fdts = fdts + dts.substring(10, 12);  // mm
        fdts = fdts + ':';
        fdts = fdts + dts.substring(12, 14);  // ss

        return fdts;
    }

    public static void setAudioPlayer(byte[] data, String argFilename, int argOperation, byte prenum, byte msgnum, String fns, byte[] dta) {

        // Deferred to the Swing event thread because it builds and shows a window; the method
        // returns before the form exists, so callers cannot rely on playback having started.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {

                String dts = getDTSfromDTA(dta);
                System.out.println("#setAudioPlayer(argFN:" + argFilename + "|argOP:" + argOperation + "|pat:" + prenum + "|msg:" + msgnum + "|fns:" + fns + "|" + dts + ")");
                AudioForm af = new AudioForm(data, argFilename, dta, fns);
                af.setVisible(true);
                // Playback is started only after the form is visible, with the raw audio bytes and
                // the operation and PAT/message numbers passed through unchanged.
                af.listenActionPerformed(data, argOperation, prenum, msgnum);
            }
        });
    }

    public static void setCommInterface(DeviceCommInterface i) {
        comm = i;
    }

    private static byte[] getPacket(int len) {
        return getPacket(len, DefaultTimeout);
    }

    /**
     * Returns an empty array on a read exception, a negative count or a first byte that is not
     * CMD_MON_ST. Otherwise it returns exactly the bytes read, so a short read gives a short array
     * that callers reject by length.
     */
    private static byte[] getPacket(int len, int timeout) {
        byte[] rxBuf = new byte[len];
        int readbytes = 0;
        try {
            readbytes = comm.readBytes(rxBuf, len, 0, timeout);
            if (readbytes < 0) {
                return new byte[0];
            }
        } catch (Exception e) {
            return new byte[0];
        }

        // Checking the start byte drops stale or misaligned input; this is why most requests call
        // flushInput before sending.
        if (rxBuf[0] != Cmd.CMD_MON_ST) {
            return new byte[0];
        }
        byte[] retBuf = new byte[readbytes];

        // Debug trace of the reply length, then each byte printed as a character.
        System.out.printf("<%d>\n", readbytes);
        for (int j = 0; j < readbytes; j++) {
            retBuf[j] = rxBuf[j];
            System.out.printf("%c,", retBuf[j]);
        }
        System.out.println("-");
        return retBuf;

    }

    /**
     * Raw read with no framing check; it may return fewer than maxlen bytes, and read exceptions
     * reach the caller.
     */
    private static int rxRaw(byte[] data, int offset, int maxlen) throws Exception {

        int bread = 0;
        try {
            bread = comm.readBytes(data, maxlen, offset, DefaultTimeout);
        } catch (Exception e) {
            throw e;
        }
        return bread;
    }

    /**
     * Uses a fixed 1000 ms write timeout; a short write throws instead of returning a code.
     */
    private static void sendRaw(byte[] data) throws Exception {
        try {
            if (comm.writeBytes(data, data.length, 0, 1000) != data.length) {
                System.out.println("No se pudo escribir!");
                throw new Exception("No se pudo escribir");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    // 0: ok, -1: error/sin confirmacion, -2: error escribiendo cabecera, -3: error escribiendo payload
    private static int sendPacket(byte[] packet) {
        // Payload length comes from header bytes 2 and 3, little-endian: packet[2]=12, packet[3]=0
        // gives 12, as in setIPConfig.
        int payload_size = myCast.byteToInt(packet[2]) + 256 * myCast.byteToInt(packet[3]);
        try {
            // The header goes first and must be acknowledged before the payload is written.
            // Callers that then call waitForOK again are waiting for a second acknowledgement,
            // sent after the command runs.
            if (comm.writeBytes(packet, 4, 0, 1000) != 4) {
                System.out.println("No se pudo escribir!");
                return -2;
            }
            // Goes through the public waitForOK, so the ack format follows ConnPanel.isUSB. A
            // failed ack is thrown and immediately caught below, which turns it into -1.
            if (waitForOK() != 0) {
                throw new Exception("Err sendpacket waitforOK");
            }
            if (payload_size == 0) {
                return 0;
            }
            // Writes payload_size bytes from offset 4, so the buffer can be larger than declared.
            // getPortInfo's 16-byte buffer declares 1, so only byte 4 is sent.
            if (comm.writeBytes(packet, payload_size, 4, 1000) != payload_size) {
                System.out.println("No se pudo escribir payload");
                return -3;
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    private static int _waitForOK() {
        return waitForOK(DefaultTimeout);
    }

    // 0: ok, 3: reintentar, -1: sin respuesta, -2: respuesta no OK
    private static int waitForOK(int timeout) {
        // Framed acknowledgement: byte 1 is the status, 2 for OK and 3 for resend; bytes 2 and 3
        // are not examined.
        byte[] rxBuf = getPacket(4, timeout);
        if (rxBuf.length != 4) {
            System.out.println("Rxbuf OK " + rxBuf.length);
            return -1;
        }
        if (rxBuf[1] == 3) {
            return 3;
        }
        if (rxBuf[1] != 2) {
            return -2;
        }
        return 0;
    }

    public static Date getDateTime() throws Exception {
        // Command 125 with no payload. The 4-byte buffer is then reused to receive the raw,
        // unframed time value.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 125;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando Ping");
        }

        if (rxRaw(txBuf, 0, txBuf.length) != txBuf.length) {
            throw new Exception("Error recibiendo fecha");
        }

        // The 4 bytes are a little-endian count of seconds, passed to fromUnixTime.
        long d = 0;
        d += myCast.byteToInt(txBuf[0]);
        d += myCast.byteToInt(txBuf[1]) * 256;
        d += myCast.byteToInt(txBuf[2]) * 256 * 256;
        d += myCast.byteToInt(txBuf[3]) * 256 * 256 * 256;
        return fromUnixTime(d);
    }

    public static Date fromUnixTime(long d) {
        // Subtracts the default zone's offset at that instant. Seconds read as a UTC time then
        // display with the same wall-clock fields in local time. With a zone at −3 h, d = 0
        // becomes 03:00 UTC, shown locally as 00:00.
        return new Date(1000 * d - TimeZone.getDefault().getOffset(1000 * d));
    }

    /**
     * Little-endian unsigned 32-bit read; the long multipliers keep values above 2^31 positive.
     * Bytes 01 02 00 00 give 1 + 2×256 = 513.
     */
    public static long parseU32(byte[] buf, int offset) {
        long t = 0;
        t += myCast.byteToInt(buf[offset + 0]);
        t += (long) (256) * myCast.byteToInt(buf[offset + 1]);
        t += (long) (256) * (256) * myCast.byteToInt(buf[offset + 2]);
        t += (long) (256) * (256) * (256) * myCast.byteToInt(buf[offset + 3]);
        return t;
    }

    /**
     * Little-endian unsigned 16-bit read: bytes FF 01 give 255 + 256 = 511.
     */
    public static int parseU16(byte[] buf, int offset) {
        int t = 0;
        t += myCast.byteToInt(buf[offset + 0]);
        t += 256 * (myCast.byteToInt(buf[offset + 1]));
        return t;
    }

    /**
     * Only logs; no command reaches the device.
     */
    public static void stopAllPorts() throws Exception {

        System.out.println("#stopAllPorts");
    }

    public static void factoryReset() throws Exception {
        // Command 6 with no payload. sendPacket consumes the header acknowledgement and waitForOK
        // below the completion one, so both must arrive.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 6;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando confirmación");
        }

    }

    public static void resetDevice() throws Exception {

        // Command 11, with the same header-ack then completion-ack sequence as factoryReset.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 11;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando confirmación");
        }

    }

    public static void resetPreat() throws Exception {
        // Command 12, with the same two-acknowledgement sequence.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 12;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando confirmación");
        }

    }

    public static void resetCPU() throws Exception {
        // Command 4, with the same two-acknowledgement sequence.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 4;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando confirmación");
        }

    }

    public static void resetAllFlash() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 4;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando confirmación");
        }

    }

    public static int waitForOK() throws Exception {
        // On a non-USB link the reply is the 4-byte framed one. On USB it is a single raw byte,
        // USBCMD_OK, with no CMD_MON_ST header.
        if (!ConnPanel.isUSB) {
            return _waitForOK();
        }
        byte[] rxBuf = new byte[1];
        // Unlike the framed path, a read exception here propagates out of waitForOK instead of
        // becoming -1.
        int rxed = rxRaw(rxBuf, 0, 1);
        if (rxed != 1) {
            System.out.println("Rxbuf OK " + rxed);
            return -1;
        }
        // Any single byte other than USBCMD_OK gives -2; there is no resend status on this path.
        if (rxBuf[0] != hid.mainFrame2.USBCMD_OK) {
            return -2;
        }
        return 0;
    }

    public static void ping() throws Exception {

        System.out.println("#ping|isUSB:" + ConnPanel.isUSB);

        // A single raw byte with no CMD_MON_ST header. Its acknowledgement is read by waitForOK,
        // whose expected format depends on ConnPanel.isUSB.
        byte[] txBuf = new byte[1];
        txBuf[0] = hid.mainFrame2.USBCMD_PING;
        sendRaw(txBuf);

        if (waitForOK() != 0) {
            throw new Exception("Error esperando Ping");
        }
    }

    public static void _ping() throws Exception {
        // Framed command 100, acknowledged twice like the reset commands.
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 100;
        txBuf[2] = 0;
        txBuf[3] = 0;
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando Ping");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error esperando Ping");
        }

    }

    public static void writePAMsgs(String filename) throws Exception {

        // Checks existence first so a missing file gives a readable message instead of a
        // FileNotFoundException.
        File fin = new File(filename);
        if (!fin.exists()) {
            throw new Exception("No se encontró el archivo " + filename);
        }
        try (FileInputStream fins = new FileInputStream(filename)) {
            // Sized from File.length, so files over Integer.MAX_VALUE bytes cannot be represented;
            // the whole file is held in memory.
            byte[] indata = new byte[(int) fin.length()];
            fins.read(indata);
            // Command 5 with no payload opens the upload. The buffer is then reused for the raw
            // 4-byte little-endian total length, which needs its own acknowledgement.
            byte[] txBuf = new byte[4];
            txBuf[0] = Cmd.CMD_MON_ST;
            txBuf[1] = 5;
            txBuf[2] = 0;
            txBuf[3] = 0;
            if (sendPacket(txBuf) != 0) {
                throw new Exception("Error enviando writePAMsgs");
            }
            txBuf[0] = myCast.intToByte(indata.length & 0xFF);
            txBuf[1] = myCast.intToByte(indata.length >> 8 & 0xFF);
            txBuf[2] = myCast.intToByte(indata.length >> 16 & 0xFF);
            txBuf[3] = myCast.intToByte(indata.length >> 24 & 0xFF);
            sendRaw(txBuf);
            if (waitForOK() != 0) {
                throw new Exception("Error esperando confirmación tama\u0144o");
            }
            long lastTime = System.currentTimeMillis();
            long cadaCuanto = 20;
            // 8 bloques de 64 bytes por sector
            for (int i = 0; i < (indata.length / FLASH_SECTOR_SIZE); i++) {
                for (int j = 0; j < 8; j++) {

                    byte[] dataBuf = new byte[maxPacketSize];
                    for (int k = 0; k < maxPacketSize; k++) {
                        dataBuf[k] = indata[(i * FLASH_SECTOR_SIZE) + (maxPacketSize * j) + k];
                    }

                    sendRaw(dataBuf);
                }
                // One acknowledgement per 512-byte sector, after all 8 packets, rather than one
                // per packet as in _PATSaveAudioData.
                int waitOk = waitForOK();
                if (waitOk == 3) {
                    System.out.println("AGAIN");
                    // Status 3 decrements i so the loop's increment resends the same sector; there
                    // is no retry limit.
                    i--;
                } else if (waitOk != 0) {
                    throw new Exception("Error esperando confirmación paquete " + i);
                } else {
                    // Logs every 20 sectors. Speed assumes 20 × 512 bytes since the last log: 2000
                    // ms elapsed gives 10240 × 1000 / 2000 = 5120 bytes/sec.
                    if ((i % cadaCuanto) == 0) {
                        long now = System.currentTimeMillis();
                        System.out.println("Velocidad: " + (cadaCuanto * 1000.0 * FLASH_SECTOR_SIZE / (now - lastTime)) + " bytes/sec");
                        System.out.println("Progreso: " + (100.0 * i / (indata.length / FLASH_SECTOR_SIZE)));
                        lastTime = now;
                    }
                }
            }

            // A last acknowledgement after the final sector confirms the whole upload.
            if (waitForOK() != 0) {
                throw new Exception("Error esperando confirmación final");
            }

        } catch (Exception e) {
            throw e;
        }
    }

    public static String getSerialNumberString() throws Exception {
        String s = String.valueOf(getSerialNumber());
        // Left-pads to 5 digits, so 42 becomes "PA400042"; numbers with 5 or more digits are used
        // unpadded.
        int addz = 5 - s.length();
        for (int i = 0; i < addz; i++) {
            s = "0" + s;
        }
        return "PA4" + s;
    }

    private static int getSerialNumber() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 7;
        txBuf[2] = 0;
        txBuf[3] = 0;
        // Clears leftover input so the first byte getPacket sees is the reply's start byte.
        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        byte[] rxBuf = getPacket(8);
        if (rxBuf.length != 8) {
            throw new Exception("Error length rx");
        }
        // 8-byte reply: 4-byte header, then the serial as little-endian in bytes 4-7.
        int ret = myCast.byteToInt(rxBuf[4]) + 256 * myCast.byteToInt(rxBuf[5]) + 256 * 256 * myCast.byteToInt(rxBuf[6]) + 256 * 256 * 256 * myCast.byteToInt(rxBuf[7]);
        return ret;
    }

    public static PortInfo[] getPortInfo() throws Exception {
        // One request, then MAX_PORTS separate 20-byte replies, one per port. A missing or short
        // reply throws and discards the ports already read.
        PortInfo[] pi = new PortInfo[MAX_PORTS];
        byte[] txBuf = new byte[16];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 0;
        // The buffer is 16 bytes, but the declared payload is 1, so sendPacket sends only byte 4
        // (zero).
        txBuf[2] = 1;   // 1 byte payload
        txBuf[3] = 0;
        txBuf[4] = 0;

        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        for (int i = 0; i < MAX_PORTS; i++) {
            pi[i] = new PortInfo();
            byte[] rxBuf = getPacket(16 + 4);
            if (rxBuf.length != 16 + 4) {
                throw new Exception("Error recibiendo");
            }
            // Payload offsets: port number at 0, 16-bit status at 4, 16-bit mailbox at 8, 32-bit
            // elapsed milliseconds at 12, all little-endian.
            pi[i].numPort = myCast.byteToInt(rxBuf[4 + 0]);
            pi[i].status = myCast.byteToInt(rxBuf[4 + 4]) + 256 * myCast.byteToInt(rxBuf[4 + 5]);
            pi[i].onMBox = myCast.byteToInt(rxBuf[4 + 8]) + 256 * myCast.byteToInt(rxBuf[4 + 9]);
            pi[i].mSecElapsed = myCast.byteToInt(rxBuf[4 + 12]) + 256 * myCast.byteToInt(rxBuf[4 + 13]) + 256 * 256 * myCast.byteToInt(rxBuf[4 + 14]) + 256 * 256 * 256 * myCast.byteToInt(rxBuf[4 + 15]);
        }
        return pi;
    }

    /**
     * Reads with a zero timeout until a read returns 0 or throws, discarding whatever was queued;
     * it is run before requests whose replies go through getPacket.
     */
    static void flushInput() {
        int rxed = 1;
        byte[] b = new byte[maxPacketSize];
        while (rxed != 0) {
            try {
                rxed = comm.readBytes(b, b.length, 0, 0);
            } catch (Exception e) {
                rxed = 0;
            }
        }
    }

    public static void doAuth(String passwd) throws Exception {
        // Fixed 20-byte payload: characters are narrowed to their low byte and the rest is
        // zero-filled. A password longer than MAX_PASSWD_LENGTH overflows the buffer and throws
        // ArrayIndexOutOfBoundsException.
        byte[] txBuf = new byte[4 + MAX_PASSWD_LENGTH];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 15;
        txBuf[2] = MAX_PASSWD_LENGTH;
        txBuf[3] = 0;
        int i;
        for (i = 0; i < passwd.length(); i++) {
            txBuf[4 + i] = (byte) passwd.charAt(i);
        }
        for (i = passwd.length(); i < MAX_PASSWD_LENGTH; i++) {
            txBuf[4 + i] = 0;
        }
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando datos");
        }
        // Any non-OK completion status is reported as an invalid password, since this reply is the
        // device's verdict on it.
        if (waitForOK() != 0) {
            throw new Exception("Contraseña no válida");
        }

    }

    public static void changeAuth(String passwd) throws Exception {
        // Same 20-byte zero-padded layout as doAuth, under command 16; the same length limit
        // applies.
        byte[] txBuf = new byte[4 + MAX_PASSWD_LENGTH];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 16;
        txBuf[2] = MAX_PASSWD_LENGTH;
        txBuf[3] = 0;
        int i;
        for (i = 0; i < passwd.length(); i++) {
            txBuf[4 + i] = (byte) passwd.charAt(i);
        }
        for (i = passwd.length(); i < MAX_PASSWD_LENGTH; i++) {
            txBuf[4 + i] = 0;
        }
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Cambio auth fallida");
        }

    }

    public static void setIPConfig(Inet4Address ip, Inet4Address mask, Inet4Address gateway) throws Exception {
        // 12-byte payload of address, mask and gateway, each 4 bytes in the network order returned
        // by getAddress.
        byte[] txBuf = new byte[4 + 4 + 4 + 4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 60;
        txBuf[2] = 12;
        txBuf[3] = 0;
        int i = 0;
        for (i = 0; i < 4; i++) {
            txBuf[4 + i] = ip.getAddress()[i];
        }
        for (i = 0; i < 4; i++) {
            txBuf[8 + i] = mask.getAddress()[i];
        }
        for (i = 0; i < 4; i++) {
            txBuf[12 + i] = gateway.getAddress()[i];
        }

        // flushInput runs before sending so the completion acknowledgement is not confused with
        // stale bytes.
        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error rx OK");
        }
    }

    public static Inet4Address[] getIPConfig() throws Exception {
        Inet4Address[] ret = new Inet4Address[3];
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 61;
        txBuf[2] = 0;
        txBuf[3] = 0;

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // 16-byte reply: header, then address, mask and gateway at offsets 4, 8 and 12, the same
        // layout setIPConfig sends.
        byte[] rxBuf = getPacket(16);
        if (rxBuf.length != 16) {
            throw new Exception("Error length rx");
        }
        int i;
        byte[] ip = new byte[4];
        for (i = 0; i < 4; i++) {
            ip[i] = rxBuf[4 + i];
        }
        byte[] mask = new byte[4];
        for (i = 0; i < 4; i++) {
            mask[i] = rxBuf[8 + i];
        }
        byte[] gw = new byte[4];
        for (i = 0; i < 4; i++) {
            gw[i] = rxBuf[12 + i];
        }
        // getByAddress with 4 bytes returns an Inet4Address, so the casts hold; no name lookup is
        // done.
        ret[0] = (Inet4Address) Inet4Address.getByAddress(ip);
        ret[1] = (Inet4Address) Inet4Address.getByAddress(mask);
        ret[2] = (Inet4Address) Inet4Address.getByAddress(gw);
        return ret;
    }

    public static void resetStats(boolean enableStats) throws Exception {
        // One-byte payload: 1 when enableStats is true, otherwise 0.
        byte[] txBuf = new byte[5];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 122;
        txBuf[2] = 1;
        txBuf[3] = 0;
        txBuf[4] = 0;
        if (enableStats) {
            txBuf[4] = 1;
        }

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        waitForOK();
    }

    public static Stats getStats() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 121;
        txBuf[2] = 0;
        txBuf[3] = 0;

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // 20-byte reply; Stats.fromByteArray parses the 16 payload bytes starting after the 4-byte
        // header.
        byte[] rxBuf = getPacket(20);
        if (rxBuf.length != 20) {
            throw new Exception("Error length rx: " + rxBuf.length);
        }
        return Stats.fromByteArray(rxBuf, 4);
    }

    public static void enableEthernet(boolean enable) throws Exception {
        // Declared payload is 1 byte, so only byte 4 (1 to enable, 0 to disable) is sent from the
        // 16-byte buffer.
        byte[] txBuf = new byte[16];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 62;
        txBuf[2] = 1;
        txBuf[3] = 0;
        if (enable) {
            txBuf[4] = 1;
        } else {
            txBuf[4] = 0;
        }
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        if (waitForOK() != 0) {
            throw new Exception("Error rx OK");
        }
    }

    public static void setDeviceDefault(int def_idx) throws Exception {
        byte[] txBuf = new byte[16];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 120;
        txBuf[2] = 1;
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(def_idx);
    }

    public static boolean isEthernetEnabled() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 63;
        txBuf[2] = 0;
        txBuf[3] = 0;

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // 5-byte reply; any nonzero payload byte counts as enabled.
        byte[] rxBuf = getPacket(5);
        if (rxBuf.length != 5) {
            throw new Exception("Error length rx");
        }
        if (rxBuf[4] == 0) {
            return false;
        }
        return true;

    }

    // fill patcfg buffer with config params
    public static void PATSaveConfig(PATConfig cfg) throws Exception {

        // Stores the serialized config only in the local patcfg cache; nothing is sent to the
        // device. num_pat outside 0-1, or a serialized form longer than 6 bytes, throws
        // ArrayIndexOutOfBoundsException.
        byte[] bcfg = cfg.toByteArray();
        int pat_num = cfg.num_pat;
        int pat_hab = cfg.PATenable;

        System.out.println("#PATSaveConfig:|" + pat_num + "|Enable:|" + pat_hab + "|");

        for (int i = 0; i < bcfg.length; i++) {
            patcfg[pat_num][i] = bcfg[i];
        }
    }

    /**
     * Local cache of both PAT configurations, 6 bytes each. It is filled by PATInit and
     * PATSaveConfig and read by PATGetConfig.
     */
    static byte[][] patcfg = new byte[2][6];    // 2 PAT x 6 bytes

    public static void PATInit() {

        // Each row starts as: byte 0 = PAT index, byte 1 = 1, bytes 2-4 = 0, byte 5 = 172.
        for (int j = 0; j < 2; j++) {

            for (int i = 0; i < 6; i++) {
                patcfg[j][i] = 0;
                if (i == 0) {
                    patcfg[j][i] = (byte) j;     // PATnum 0|1
                }
                if (i == 1) {
                    patcfg[j][i] = 1;     // PATenable true
                }
                if (j == 0 && i == 4) {
                    patcfg[j][i] = 0x00;
                }
                if (i == 5) {
                    patcfg[j][i] = (byte) 172;
                }
            }
        }

        // Clears every header byte for both PATs and all PAT_MAX_MSG messages, so each cached
        // header starts all-zero.
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < PAT_MAX_MSG; j++) {
                for (int i = 0; i < 62; i++) {
                    patmsg[k][j][i] = 0;
                }
            }
        }
    }

    /**
     * Reads from the local cache, not the device. num_pat is set after parsing, so the result
     * always carries the requested index.
     */
    public static PATConfig PATGetConfig(int pat_num) throws Exception {

        byte[] newBuf = new byte[6];
        for (int i = 0; i < 6; i++) {
            newBuf[i] = patcfg[pat_num][i];
        }

        PATConfig pc = PATConfig.fromByteArray(newBuf);
        pc.num_pat = pat_num;

        return pc;
    }

    // regresa un objeto PATConfig desde el equipo
    public static PATConfig _PATGetConfig(int pat_num) throws Exception {

        System.out.println("#_PATGetConfig");

        // Device-side counterpart of PATGetConfig: command 83 with the PAT number as its single
        // payload byte.
        byte[] txBuf = new byte[4 + 1];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 83;
        txBuf[2] = 1;                       //  1 parameter
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(pat_num);
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        // 10-byte reply whose 6 payload bytes have the same layout as a patcfg row.
        byte[] rxBuf1 = getPacket(6 + 4);
        if (rxBuf1.length != 6 + 4) {
            throw new Exception("Error length rx + " + rxBuf1.length);
        }

        byte[] newBuf = new byte[6];
        for (int i = 0; i < 6; i++) {
            newBuf[i] = rxBuf1[4 + i];
        }
        System.out.printf("#_PATGetConfig(%d|%d)", 6, pat_num);
        PATConfig pc = PATConfig.fromByteArray(newBuf);
        pc.num_pat = pat_num;
        return pc;
    }

    // save file name, duration and date time 
    public static void PATUpdateAudioHeader(int pat, int msg, String dsc, int dur, String dts) throws Exception {
        PATMessage pmsg = new PATMessage();
        pmsg.descripcion = dsc;
        // dur is in bytes and is stored as sectors: 81920 bytes / 512 = 160 sectors.
        pmsg.duracion = dur / FLASH_SECTOR_SIZE;
        pmsg.dts = dts;
        pmsg.valido = true;

        byte[] bmsg = pmsg.toByteArray();

        System.out.println("#PUPD_audio(" + pat + "|" + msg + "):|" + pmsg.descripcion + "|" + pmsg.getDurationSecs() + "|" + pmsg.valido + "|" + pmsg.dts + "|");

        int len = bmsg.length;
        // Overwrites the cached header in place; the serialized header must fit in the 62-byte
        // row, or arraycopy throws.
        System.arraycopy(bmsg, 0, patmsg[pat][msg], 0, len);

        System.out.printf("#afterUPD:valid|%02X|\n", patmsg[pat][msg][2]);

    }

    // copy header into patmsg buffer
    public static void PATSetAudioHeader(int pat, int msg, PATMessage pmsg) {

        // Unlike PATUpdateAudioHeader, errors are only logged. An out-of-range pat or msg leaves
        // the cache unchanged and the caller is not told.
        System.out.println("#PSET_audio(" + pat + "|" + msg + "):|" + pmsg.descripcion + "|" + pmsg.getDurationSecs() + "|" + pmsg.valido + "|" + pmsg.dts + "|");

        try {

            byte[] bmsg = pmsg.toByteArray();
            int len = bmsg.length;
            System.arraycopy(bmsg, 0, patmsg[pat][msg], 0, len);

        } catch (Exception ex) {

            System.out.println("#Error(PATsah):" + ex.getMessage());

        }
    }

    // trim file extension
    public static String trimExt(String desc) {

        String a_name = "";

        // look for the last dot in the filename.
        int idx_point = desc.lastIndexOf(".");
        a_name = desc.substring(0, idx_point);

        System.out.println("#trimExt:|" + desc + "|" + a_name + "|");

        return a_name;
    }

    public static void PATSaveAudioHeader(int preat, int m, PATMessage pmsg) throws Exception {

        // Updates the local cache first, then triggers the HID transfer of the WAV named by
        // descripcion, using 1-based numbering.
        byte[] bmsg = pmsg.toByteArray();

        System.out.println("#PSAH_audio:|" + pmsg.descripcion + "|" + pmsg.getDurationSecs() + "|" + pmsg.valido + "|");
        int len = bmsg.length;

        for (int i = 0; i < len; i++) {
            patmsg[preat][m][i] = bmsg[i];
            System.out.printf("%02X|", bmsg[i]);
        }

        System.out.println();

        // usbInterface takes 1-based numbers: preat 0 and m 2 become 1 and 3.
        int p = preat + 1;
        int m2 = m + 1;
        String fname = "wav/" + pmsg.descripcion;

        // Operation 11 is the code used for this header-and-file save; PATGetAudioData uses 10 for
        // reading.
        usbInterface(fname, 11, p, m2);     // flush file content to USB device
    }

    public static boolean checkUSB() {
        boolean valid = false;

        // Opens the HID device; on failure the error dialog is shown here, so callers only test
        // the returned flag.
        if (hidapp.openDevice()) {
            valid = true;
        } else {
            UICore.MsgErr("Error de comunicación:\nNo se puede abrir el puerto USB.\n\n" +
                           "Asegúrese que el cable de comunicación\n" +
                           "USB está conectado y que el equipo\n" +
                           "está encendido.\n");
        }
        return valid;
    }

    // d[31-34]=AA55 2AA1
    public static boolean validateActivationCode(byte[] d) {
        boolean valid = false;

        // On the other branch the result stays false; getDeviceID calls this only when
        // mainClass.isAVIU28 is set, on a 64-byte reply, so indexes 31-34 exist.
        boolean isAVIU28 = mainClass.isAVIU28;
        if (isAVIU28) {
            if (d[31] == (byte) 0xAA && d[32] == (byte) 0x55 && d[33] == (byte) 0x2A && d[34] == (byte) 0xA1) {
                valid = true;
            }
        }
        System.out.printf("#validateActivationCode:|%02X%02X%02X%02X|%b|\n", d[31], d[32], d[33], d[34], valid);

        return valid;
    }

    // d[0-3]=02-8 (AVIU 2.8) o PRX-
    public static boolean validateDeviceID(byte[] d) {
        boolean valid = false;

        // The expected 4-byte ASCII prefix depends on mainClass.isAVIU28. The array must hold at
        // least 4 bytes, and both reply lengths used by getDeviceID do.
        boolean isAVIU28 = mainClass.isAVIU28;
        if (isAVIU28) {
            if (d[0] == (byte) '0' && d[1] == (byte) '2' && d[2] == (byte) '-' && d[3] == (byte) '8') {
                valid = true;
            }
        } else {
            if (d[0] == (byte) 'P' && d[1] == (byte) 'R' && d[2] == (byte) 'X' && d[3] == (byte) '-') {
                valid = true;
            }
        }
        System.out.printf("#validateDeviceID:|%c%c%c%c|%b|\n", d[0], d[1], d[2], d[3], valid);

        return valid;
    }

    public static String getDeviceVersion(byte[] dd) {
        int numBytes = dd.length;
        StringBuilder sbData = new StringBuilder();

        System.out.printf("_getDV:|");
        // Each byte becomes one char, so string positions match reply offsets.
        for (int j = 0; j < numBytes; j++) {
            System.out.printf("%02X|", dd[j]);
            sbData.append((char) dd[j]);
        }

        System.out.printf("\n");

        String str = sbData.toString();
        // Requires at least 21 bytes. A reply whose text fills offsets 21-26 with a zero at 27
        // yields 6 characters.
        str = str.substring(21);    // a partir del byte 21

        // With no zero after offset 21, indexOf returns -1 and substring throws; getDeviceID
        // catches it and reports failure.
        int endpos = str.indexOf((char) 0);  // finaliza en el primer 0 leido
        str = str.substring(0, endpos);
        return str;
    }

    public static boolean getDeviceID() {

        boolean valid = false;
        boolean enabled = false;

        boolean isAVIU28 = mainClass.isAVIU28;

        String s_serie = "", s_version = "", s_preat_mode = "";
        String preat_mode_str = "";
        int rxLength = 0;
        byte[] d;

        try {
            if (!hidapp.openDevice()) {

                UICore.MsgErr("Error de comunicación:\nNo se puede abrir el puerto USB.\n\n" +
                               "Asegúrese que el cable de comunicación\n" +
                               "USB está conectado y que el equipo\n" +
                               "está encendido.\n");
                return valid;
            }

            // Two-byte HID request carrying USBCMD_GETINFO; the identity block is then read back
            // with readDevice.
            byte[] b = new byte[2];
            b[0] = mainFrame2.USBCMD_GETINFO;
            b[1] = 0;

            hidapp.writeDevice(b);

            // Reply length is 26 bytes by default or 64 when mainClass.isAVIU28 is set; the
            // parsing below uses offsets that only fit the matching length.
            rxLength = 0x1A;

            if (isAVIU28) {
                rxLength = 0x40;
            }
            System.out.println("_rxLength:|" + rxLength + "|");

            d = new byte[rxLength];
            hidapp.readDevice(d);

            // equipo sin identificador valido
            if (!validateDeviceID(d)) {
                UICore.MsgErr("El equipo no está inicializado");
                return valid;
            }

            if (isAVIU28) {

                // The serial is printed as hex from byte pairs taken in swapped order (9, 8, 11,
                // 10). The other branch uses 8-11 straight, so the same bytes give different
                // strings.
                s_serie = String.format("%02x%02x%02x%02x", d[9], d[8], d[11], d[10]);
                s_version = getDeviceVersion(d);

                System.out.printf("#out(28h):|%c%c%c%c|%s|%s|%s|\n", d[0], d[1], d[2], d[3], s_serie, s_version, s_preat_mode);

            } else {

                s_serie = String.format("%02x%02x%02x%02x", d[8], d[9], d[10], d[11]);
                // Firmware text is 4 raw characters at offsets 20-23; the mode bytes at 16-19 are
                // only logged.
                s_version = String.format("%c%c%c%c", d[20], d[21], d[22], d[23]);
                s_preat_mode = String.format("%02X%02X%02X%02X", d[16], d[17], d[18], d[19]);

                System.out.printf("#out(prx):|%c%c%c%c|%s|%s|%s|\n", d[0], d[1], d[2], d[3], s_serie, s_version, s_preat_mode);
            }

            deviceSerialNumber = s_serie;
            deviceFirmwareVersion = s_version;

            // Opens its own HID session and reads 4 marker bytes; it also resets preatOneCH as a
            // side effect.
            int preat_mode = getPreatMode();

            if (isAVIU28) {

                deviceCode = "NEXO PREAT onboard";
                deviceModule = "PBX: NEXO AVIU 2.8";
                deviceMode = "NORMAL";

            } else {

                // idx 1 gives the module text, idx 2 the mode text with the numeric code appended:
                // mode 2 gives "MULTIEMPRESA [2]".
                preat_mode_str = getPreatModeStr(preat_mode,1);
                deviceModule = preat_mode_str;

                preat_mode_str = getPreatModeStr(preat_mode,2)+" ["+preat_mode+"]";
                deviceMode = preat_mode_str;
            }

            // activation code
            if (isAVIU28) {

                if (validateActivationCode(d)) {
                    enabled = true;
                } else {
                    deviceMode = "DESACTIVADO";
                }

            } else {

                enabled = true;
            }

            deviceEnabled = enabled;

            valid = true;

            System.out.println("_getDeviceID:|valid:" + valid + "|enabled:" + enabled + "|");
        } catch (Exception ex) {

            System.out.println("#Error(getDeviceID):" + ex.getMessage());
        }

        return valid;
    }

    public static void showInfo() {

        String title = "Información PREAT";
        String content = "";
        final String bgc   = "#E5E5D5";

        // Refreshes the identity fields over HID before rendering; on failure getDeviceID has
        // already reported the error, so this returns quietly.
        boolean valid = getDeviceID();
        System.out.println("_showInfo(valid):|" + valid + "|");
        if (!valid) {
            return;
        }

        // JOptionPane renders a string starting with <html> as HTML; row labels come from
        // DataServices by index, values from the fields just refreshed.
        content = content + "<html><table border='0' style=\"border-collapse: collapse;\">";
        content = content + "<tr bgcolor=" + bgc + "><td>" + DataServices.getRoot0Name(0) + "</td><td><b>" + deviceCode + "</b></td></tr>";
        content = content + "<tr bgcolor=" + bgc + "><td>" + DataServices.getRoot0Name(1) + "</td><td><b>" + deviceFirmwareVersion + "</b></td></tr>";
        content = content + "<tr bgcolor=" + bgc + "><td>" + DataServices.getRoot0Name(2) + "</td><td><b>" + deviceSerialNumber + "</b></td></tr>";     //ID preat
        content = content + "<tr bgcolor=" + bgc + "><td>" + DataServices.getRoot0Name(3) + "</td><td><b>" + deviceModule + "</b></td></tr>";
        content = content + "<tr><td>&nbsp;</td></tr>";
        content = content + "<tr color=teal><td><b>"+DataServices.getDiag0Name(0)+"</b></td><td><b>" + deviceMode + "</b></td></tr>";
        content = content + "<tr><td>&nbsp;</td></tr>";
        content = content + "</table></html>";

        JOptionPane.showMessageDialog(null, content, title, JOptionPane.INFORMATION_MESSAGE);

    }

    public static String getPreatModeStr(int preat_mode, int idx) {

        // Defaults cover unknown input: mode 0 or 7 gives "Desconocido" for idx 1 and "NORMAL" for
        // idx 2, and any idx other than 1 or 2 gives "Desconocido".
        String str = "Desconocido";
        String str_dev = "Desconocido";
        String str_mode = "NORMAL";

        switch (preat_mode) {

            case 1:

                str_dev = "PBX: NEXO AVIU";
                str_mode = "NORMAL";
                break;

            case 2:

                str_dev = "PBX: NEXO SLX";
                str_mode = "MULTIEMPRESA";
                break;

            case 3:

                str_dev = "PBX: NEXO SLX";
                str_mode = "NORMAL";
                break;

            case 0:

            default:
                break;
        }

        switch (idx) {

            case 1:
                str = str_dev;
                break;

            case 2:
                str = str_mode;
                break;

            default:
                break;
        }

        return str;
    }

    public static int getPreatMode() {

        byte[] data;
        int preat_mode = 0;

        try {

            System.out.println("_getPreatModeHID");

            // A fresh mainFrame2 is built for each call, and a ping is issued before the 4-byte
            // read.
            mainFrame2 mf = new mainFrame2(false);
            mf.getPingResponse();        // conexion responde

            data = mainFrame2.readPreatModeInfo(4);

            // just validate PABX models NEXO AVIU or SLX NORMAL/MULTIEMPRESA
            preatOneCH = false;
            // Two fixed 4-byte markers select modes 1 and 2; any other content, including a reply
            // of zeros, is mode 3. Only mode 1 sets preatOneCH.
            if (data[0] == (byte) 0xA1 && data[1] == (byte) 0xB2 && data[2] == (byte) 0xC3 && data[3] == (byte) 0xD4) {
                preatOneCH = true;
                preat_mode = 1;
            } else if (data[0] == (byte) 0x12 && data[1] == (byte) 0x34 && data[2] == (byte) 0x56 && data[3] == (byte) 0x78) {
                preat_mode = 2;
            } else {
                preat_mode = 3;
            }

            // siempre Normal 1CH para AVIU 2.8
            if (mainClass.isAVIU28) {
                preatOneCH = true;
            }

        } catch (Exception ex) {

            // On an exception the mode stays 0, which getPreatModeStr shows as unknown. preatOneCH
            // keeps whatever was last written, false if the failure came after the reset.
            System.out.println("ex(gPS):|" + ex.getMessage() + "|");
        }

        System.out.printf("#preat_mode:|%d|\n", preat_mode);

        return preat_mode;
    }

    public static boolean getPreatStatus() {

        byte[] data;
        // Returns true for modes 1 and 3 and false for mode 2; the same value is stored in
        // preatMode even when the HID read fails.
        boolean pmode = true;   // default normal_mode
        int preat_mode = 0;

        try {

            System.out.println("_getPreatModeHID");

            mainFrame2 mf = new mainFrame2(false);
            mf.getPingResponse();        // conexion responde

            data = mainFrame2.readPreatModeInfo(4);
            System.out.printf("_data1(preatStatus):|%02X|%02X|%02X|%02X|\n", data[0], data[1], data[2], data[3]);

            // just verify AVIU or SLX preat_mode
            preatOneCH = false;
            if (data[0] == (byte) 0xA1 && data[1] == (byte) 0xB2 && data[2] == (byte) 0xC3 && data[3] == (byte) 0xD4) {
                preatOneCH = true;
                preat_mode = 1;
                pmode = true;
            } else if (data[0] == (byte) 0x12 && data[1] == (byte) 0x34 && data[2] == (byte) 0x56 && data[3] == (byte) 0x78) {
                preat_mode = 2;
                pmode = false;
            } else {
                preat_mode = 3;
                pmode = true;
            }

            // siempre Normal 1CH para AVIU 2.8
            if (mainClass.isAVIU28) {
                pmode = true;
                preatOneCH = true;
            }
            
            // Set only on the success path; a failed read leaves the previous synchronised state.
            preatSincronizado = true;

            System.out.println("_getPreatStatus:|preatMode:" + pmode + "|preatOneCH:" + preatOneCH + "|");

        } catch (Exception ex) {

            System.out.println("ex(gPS):|" + ex.getMessage() + "|");
            
        }

        // Runs after the try, so an exception still stores the default true into preatMode.
        preatMode = pmode;

        return pmode;
    }

    public static void usbInterface(String fname, int op, int pat, int msg) throws Exception {

        System.out.println("#usbInterface:|" + fname + "|op:" + op + "|pat:" + pat + "|msg:" + msg + "|");

        // op -1 only pings. Any other op is passed to mainFrame2 along with the shared _Main
        // fields and frameToNotify, which that class receives.
        if (op == -1) {

            mainFrame2 mf = new mainFrame2(false);
            mf.setLocationRelativeTo(null);
            mf.usbPing();

        } else {

            System.out.println("#hidInterface:|" + fname + "|op:" + op + "|pat:" + pat + "|msg:" + msg + "|");

            // The same arguments are also published in _Main's static fields before the frame is
            // created.
            _Main.argFilename = fname;
            _Main.argOperation = op;
            _Main.pre = pat;
            _Main.msg = msg;

            mainFrame2 mf = new mainFrame2(fname, op, pat, msg, frameToNotify);
            mf.setLocationRelativeTo(null);
        }

    }

    // copy header bytes of PAT 0 / msg 0 into patgmc1
    public static void saveByteArray(int pat, int msg, byte[] bmsg) throws Exception {

        // Parses the header for the log line even when nothing is stored; a malformed header can
        // therefore throw for any pat and msg.
        int len = bmsg.length;

        PATMessage _msg = PATMessage.fromByteArray(bmsg);

        System.out.printf("#saveByteArray:%d|%d|%s|\n", pat, msg, _msg.descripcion);

        // Only PAT 0, message 0 is copied. Bytes land sign-extended in an int table (0xF1 becomes
        // -15), and a header longer than 48 entries throws.
        if (pat == 0 && msg == 0) {
            for (int i = 0; i < len; i++) {
                patgmc1[i] = bmsg[i];
                System.out.printf("%02X|", bmsg[i]);
            }
        }
        System.out.println();
    }

    public static void _PATSaveAudioHeader(int preat, int m, PATMessage pmsg) throws Exception {
        // Device-side header save: command 81 with a payload of pat, msg and the header length as
        // 16-bit little-endian.
        byte[] bmsg = pmsg.toByteArray();

        byte[] txBuf = new byte[4 + 4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 81;
        txBuf[2] = 4;   // 4 bytes payload
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(preat);
        txBuf[5] = myCast.intToByte(m);
        txBuf[6] = myCast.intToByte(bmsg.length & 0xFF);
        txBuf[7] = myCast.intToByte(bmsg.length >> 8 & 0xFF);
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // After the command is accepted, the raw header follows and needs its own acknowledgement,
        // making three acks with the one inside sendPacket.
        if (waitForOK() != 0) {
            throw new Exception("Error rx OK");
        }
        sendRaw(bmsg);
        if (waitForOK() != 0) {
            throw new Exception("Error rx OK 2");
        }
    }

    public static void PATUpdateMsgInfo(int pat_num, int msg_num, boolean enabled) throws Exception {

        System.out.println("#PATUpdateMsgInfo:|pat:" + pat_num + "|msg:" + msg_num + "|enabled:" + enabled + "|");

        try {

            // Read-modify-write on the cached header only; it updates nothing on the device.
            PATMessage pmsg = PATGetAudioHeader(pat_num, msg_num);
            pmsg.valido = enabled;

            // Disabling clears the name, duration and timestamp text, and zeroes the first date
            // byte so getDTSfromDTA returns an empty string.
            if (!enabled) {
                pmsg.descripcion = "";
                pmsg.duracion = 0;
                pmsg.dts = "";
                pmsg.dta[0] = 0;    // clean date_time
            }

            // update
            PATSetAudioHeader(pat_num, msg_num, pmsg);

        } catch (Exception ex) {

            // Rewrapped as a plain Exception carrying only the original message.
            throw new Exception( ex.getMessage() );
        }
    }

    /**
     * Cached headers: 2 PATs × PAT_MAX_MSG (12) messages × 62 bytes. PATInit zeroes them, and the
     * PATGet and PATSet header helpers read and write them.
     */
    static byte[][][] patmsg = new byte[2][PAT_MAX_MSG][62];         // 2 preats x PAT_MAX_MSG msgs x 62 bytes

    static int[] patgmc0 = {0, 0, 1, 171, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 241, 254, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Written by saveByteArray for PAT 0, message 0; it has 48 entries, fewer than the 62-byte
     * header rows.
     */
    static int[] patgmc1 = {196, 0, 1, 1, 3, 2, 2, 2, 4, 1, 2, 1, 1, 1, 241, 254, 110, 101, 120, 111, 95, 100, 105, 117, 114, 110, 111, 46, 119, 97, 118, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static int[] patgmc2 = {208, 0, 1, 1, 0, 6, 2, 2, 4, 1, 0, 1, 0, 1, 241, 254, 110, 101, 120, 111, 95, 110, 111, 99, 116, 117, 114, 110, 111, 46, 119, 97, 118, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static int[] patgmc3 = {132, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 2, 0, 0, 241, 254, 110, 101, 120, 111, 95, 115, 101, 99, 48, 49, 46, 119, 97, 118, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static PATMessage PATGetAudioHeader(int pat_num, int msg_num) throws Exception {
        // Copies the cached 62-byte row, so parsing cannot change the cache; numMsg and numPreat
        // are set from the arguments.
        byte[] newBuf = new byte[62];

        for (int i = 0; i < newBuf.length; i++) {
            newBuf[i] = patmsg[pat_num][msg_num][i];
        }

        PATMessage msg = PATMessage.fromByteArray(newBuf);
        msg.numMsg = msg_num;
        msg.numPreat = pat_num;
        return msg;
    }

    public static PATMessage _PATGetAudioHeader(int pat_num, int msg_num) throws Exception {

        // Command 84 with the PAT and message numbers as its 2-byte payload.
        byte[] txBuf = new byte[4 + 2];
        System.out.printf("#PAT:pat_num:|%d|msg_num:|%d|\n", pat_num, msg_num);
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 84;
        txBuf[2] = 2;                   // 2 parameters
        txBuf[3] = 0;

        txBuf[4] = myCast.intToByte(pat_num);
        txBuf[5] = myCast.intToByte(msg_num);
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        // 66-byte reply: 4-byte header, then the 62-byte header in the same layout as a patmsg
        // row.
        byte[] rxBuf = getPacket(62 + 4);
        if (rxBuf.length != 62 + 4) {
            throw new Exception("Error length PATM rx + " + rxBuf.length);
        }

        byte[] newBuf = new byte[62];
        for (int i = 0; i < newBuf.length; i++) {
            newBuf[i] = rxBuf[4 + i];
        }

        PATMessage msg = PATMessage.fromByteArray(newBuf);
        msg.numMsg = msg_num;
        msg.numPreat = pat_num;
        return msg;
    }

    public static String getLicenseDescription(int num) throws Exception {
        // Command 73 with the license index, masked to its low byte, as its only payload.
        byte[] txBuf = new byte[4 + 1];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(73);
        txBuf[2] = 1;                               //Payload size
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(num & 0xFF);
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        final int MaxStrLen = 40;

        // Reads up to 4 + 40 + 1 bytes. The string length is whatever arrived after the header, so
        // a header-only reply gives null.
        byte[] rxBuf = getPacket(MaxStrLen + 4 + 1);
        if (rxBuf.length < 4) {
            throw new Exception("Error length rx");
        }
        int strLength = rxBuf.length - 4;
        if (strLength == 0) {
            return null;
        }
        String s = "";
        // Each byte is mapped through byteToInt to a char, one character per byte.
        for (int i = 0; i < strLength; i++) {
            s += (char) myCast.byteToInt(rxBuf[4 + i]);
        }
        return s;
    }

    public static void deleteLicense(int num) throws Exception {
        byte[] txBuf = new byte[4 + 1];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(72);
        txBuf[2] = 1;                               //Payload size
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(num & 0xFF);

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        // 8-byte reply whose 32-bit little-endian status is 0 on success; any other value throws
        // with the raw code.
        byte[] rxBuf = getPacket(4 + 4);
        if (rxBuf.length != 4 + 4) {
            throw new Exception("Error length rx");
        }
        int retval = 0;
        retval = myCast.byteToInt(rxBuf[4]);
        retval += (256 * myCast.byteToInt(rxBuf[5]));
        retval += (256 * 256 * myCast.byteToInt(rxBuf[6]));
        retval += (256 * 256 * 256 * myCast.byteToInt(rxBuf[7]));
        switch (retval) {
            case 0:
                //OK
                return;
            default:
                throw new Exception("Error desconocido: " + retval);
        }
    }

    public static void addLicense(long lic) throws Exception {
        byte[] txBuf = new byte[4 + 4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(71);
        txBuf[2] = 4;                               //Payload size
        txBuf[3] = 0;
        // License split little-endian into 4 bytes: 0x01020304 is sent as 04 03 02 01. Bits above
        // 32 are dropped.
        txBuf[4] = myCast.intToByte((int) (lic & 0xFF));
        txBuf[5] = myCast.intToByte((int) (lic >> 8 & 0xFF));
        txBuf[6] = myCast.intToByte((int) (lic >> 16 & 0xFF));
        txBuf[7] = myCast.intToByte((int) (lic >> 24 & 0xFF));

        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        byte[] rxBuf = getPacket(4 + 4);
        if (rxBuf.length != 4 + 4) {
            throw new Exception("Error length rx");
        }
        int retval = 0;
        retval = myCast.byteToInt(rxBuf[4]);
        retval += (256 * myCast.byteToInt(rxBuf[5]));
        retval += (256 * 256 * myCast.byteToInt(rxBuf[6]));
        retval += (256 * 256 * 256 * myCast.byteToInt(rxBuf[7]));
        // Status codes 10, 11 and 12 map to messages; 0 is success and anything else is reported
        // numerically.
        final int LICENSE_ERR_NOMORE = 10;
        final int LICENSE_ERR_INVALID = 11;
        final int LICENSE_ERR_EXISTS = 12;
        switch (retval) {
            case 0:
                //OK
                return;
            case LICENSE_ERR_NOMORE:
                throw new Exception("Se ha alcanzado el número máximo de licencias.");
            case LICENSE_ERR_INVALID:
                throw new Exception("Licencia no válida");
            case LICENSE_ERR_EXISTS:
                throw new Exception("Esta licencia ya se encuentra instalada en el equipo.");
            default:
                throw new Exception("Error desconocido: " + retval);
        }
    }

    public static int getMaxLicenses() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(70);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // 5-byte reply; the single payload byte gives a count from 0 to 255.
        byte[] rxBuf = getPacket(4 + 1);
        if (rxBuf.length != 4 + 1) {
            throw new Exception("Error length rx");
        }
        return myCast.byteToInt(rxBuf[4]);
    }

    public static int getMaxFatalErrors() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(111);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // Same single-byte count reply as getMaxLicenses, for command 111.
        byte[] rxBuf = getPacket(4 + 1);
        if (rxBuf.length != 4 + 1) {
            throw new Exception("Error length rx");
        }
        return myCast.byteToInt(rxBuf[4]);
    }

    public static void clearFatalErrors() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        // Command 112; the completion acknowledgement is read so it does not linger in the input.
        txBuf[1] = myCast.intToByte(112);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        waitForOK();
    }

    public static String getFatalError(int num) throws Exception {
        byte[] txBuf = new byte[4 + 1];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(110);
        txBuf[2] = 1;                               //Payload size
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(num & 0xFF);
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        // Two-phase read. First a 6-byte frame carrying the text length as 16-bit little-endian,
        // then one raw zero byte to request the text, then a frame of 4 + strlen bytes.
        byte[] rxLen = getPacket(4 + 2);
        if (rxLen.length != 4 + 2) {
            throw new Exception("Error recibiendo.");
        }
        int strlen = myCast.byteToInt(rxLen[4]) + 256 * myCast.byteToInt(rxLen[5]);

        // A zero length means no entry at this index, reported as null without sending the request
        // byte.
        if (strlen <= 0) {
            return null;
        }
        sendRaw(new byte[]{0});  // send ACK

        byte[] rxBuf = getPacket(4 + strlen);
        if (rxBuf.length != 4 + strlen) {
            throw new Exception("Error recibiendo texto.");
        }

        if (rxBuf.length < 4) {
            throw new Exception("Error length rx");
        }
        String s = "";
        for (int i = 0; i < strlen; i++) {
            s += (char) myCast.byteToInt(rxBuf[4 + i]);
        }
        return s;
    }

    public static void PATSetMode(int pat_mode) throws Exception {

        // Only values above 1 are rejected; the mode is logged, nothing is sent to the device, and
        // nothing is stored.
        if (pat_mode > 1) {
            throw new Exception("Modo no válido");
        }

        System.out.println("#PATSetMode:|" + pat_mode + "|");
    }

    public static String getPabPathDefault() {

        String pabPath = "";
        String appPath = getAppPathDefault();

        // Keeps the application path up to the end of the 8-character marker searched for, then
        // appends /pab/. If the marker is absent, indexOf gives -1 and only the first 7 characters
        // are kept.
        int idx_app = appPath.indexOf("NexoMSGH");

        pabPath = appPath.substring(0, idx_app + 8) + "/pab/";  // path
        // Every forward slash becomes a backslash, giving a Windows-style path whatever the host.
        pabPath = pabPath.replace('/', '\\');

        System.out.println("#pabPath:|" + pabPath + "|");

        return pabPath;
    }

    public static String getWavPathDefault() {

        String wavPath = "";
        String appPath = getAppPathDefault();

        // Same marker-based cut as getPabPathDefault, with /wav/ appended.
        int idx_app = appPath.indexOf("NexoMSGH");

        wavPath = appPath.substring(0, idx_app + 8) + "/wav/";  // path
        wavPath = wavPath.replace('/', '\\');

        System.out.println("#wavPath:|" + wavPath + "|");

        return wavPath;
    }

    public static String getAppPathDefault() {

        String appPath = ".";   // default path

        try {

            // regresa el path base de la aplicacion
            appPath = Device.class.getClass().getResource("/Main").toString();

            // Strips everything through "file:/" (6 characters). For a jar URL it also drops the
            // part from "!", so "jar:file:/C:/app/x.jar!/Main" becomes "C:/app/x.jar".
            int idx_beg = appPath.indexOf("file:/") + 6;
            int idx_exc = appPath.indexOf("!");

            System.out.println("#device.class:|" + appPath + "|idx_beg:" + idx_beg + "|idx_exc:" + idx_exc + "|");

            if (idx_exc > 0) {
                appPath = appPath.substring(idx_beg, idx_exc);
            } else {
                appPath = appPath.substring(idx_beg);
            }

            // Drops the last path segment: "C:/app/x.jar" becomes "C:/app", and a
            // classes-directory URL loses the trailing "/Main".
            int idx_end = appPath.lastIndexOf("/");

            appPath = appPath.substring(0, idx_end);// path
            appPath.replace('/', '\\');

        } catch (Exception ex) {

            // On failure the default "." is returned.
            System.out.println("#Error(getAppPathDefault):" + ex.getMessage());
        }

        System.out.println("#appPath:|" + appPath + "|");

        return appPath;
    }

    public static void loadProps() throws Exception {

        // configProps must already exist, so this is reached through getProperties; any failure,
        // including a missing file, is rethrown with its text.
        try (FileInputStream in = new FileInputStream(configFileName)) {

            configProps.load(in);

        } catch (Exception ex) {

            String exc_str = "#Error cargando config(loadProps):|" + ex + "|";
            System.out.println(exc_str);
            throw new Exception(exc_str);
        }

    }

    public static void saveProps() {
        // Rewrites the whole file with the given header comment; write failures are only logged,
        // so callers do not learn of them.
        try (FileOutputStream out = new FileOutputStream(configFileName)) {
            configProps.store(out, "NexoMSG.Properties");
        } catch (Exception ex) {
            System.out.println("#Error guardando config(saveProps):|" + ex + "|");
        }
    }

    // get config properties
    public static void getProperties() throws Exception {

        // Loads once. If loading fails, configProps stays non-null but empty, so later calls do
        // not retry and the getters fall back to defaults or throw.
        if (configProps == null) {
            configProps = new Properties();
            loadProps();
        }
    }

    public static String getLoadFolderDefault() {
        // Returns the stored value unchanged, file name included if one was saved; only a missing
        // or empty value falls back to ./wav/.
        String folder = configProps.getProperty("LoadFolder");

        // ruta default
        if (folder == null || folder.isEmpty()) {
            folder = "." + File.separator + "wav" + File.separator;
        }

        return folder;
    }

    public static String getBackFolderDefault() {
        String folder = configProps.getProperty("BackFolder");

        // Unlike getLoadFolderDefault, a stored value is cut back to its directory before use.
        if (folder != null && !folder.isEmpty()) {
            // A stored value with no separator yields an empty string, not the default.
            folder = folder.substring(0, folder.lastIndexOf(File.separatorChar) + 1);    // solo el directorio
        } else {
            folder = "." + File.separator + "pab" + File.separator;
        }
        return folder;
    }

    public static String getLoadFolder() throws Exception {

        String folder = null;

        try {
            folder = configProps.getProperty("LoadFolder");

            // parametro no configurado
            if (folder == null) {

                System.out.println("#Error_config: LoadFolder");
                throw new Exception("Parámetro no configurado: LoadFolder");

            }
            // A value with no separator becomes empty here and then falls back to ./wav/.
            folder = folder.substring(0, folder.lastIndexOf(File.separatorChar) + 1);    // solo el directorio

            // ruta de default
            if (folder.isEmpty()) {
                folder = "." + File.separator + "wav" + File.separator;
            }

            System.out.println("#getLoadFolder:|" + folder + "|");

        } catch (Exception ex) {

            // Every failure, including a null configProps, is reported as the same
            // missing-parameter message.
            throw new Exception("Parámetro no configurado: LoadFolder");

        }

        return folder;
    }

    public static void saveLoadFolder(String folder) throws Exception {
        // The change is written to disk immediately through saveProps.
        configProps.setProperty("LoadFolder", folder);
        saveProps();
    }

    public static void saveBackFolder(String folder) throws Exception {
        configProps.setProperty("BackFolder", folder);
        saveProps();
    }

    public static String getWavNameFromFilePath(String filePath) {
        String wavName = "";
        if (filePath != null) {
            // A path with no separator is returned whole. null gives an empty name.
            wavName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
        } else {
            System.out.println("#Error(gwnFFP)");   // ej. NULL file selection
        }

        System.out.printf("#gwnFFP:%s\n", wavName);

        return wavName;
    }

    // los mensajes secundarios se numeran a partir de 10 en el nombre de archivo
    public static String getExternalFileName(int preat, int msg) {

        // Messages 0 and 1 keep their numbers; from message 2 on, 7 is added. preat 0 with msg 0,
        // 1, 2 and 11 gives msg0101.wav, msg0102.wav, msg0110.wav and msg0119.wav.
        if (msg > 1) {
            msg += 7;
        }

        String msgFN = String.format("msg%02d%02d.wav", (preat + 1), (msg + 1));

        return msgFN;
    }

    public static String getMsgFileName(int preat, int msg) {

        // Plain 1-based numbering with no gap: preat 0, msg 2 gives msg0103.wav.
        String msgFN = String.format("msg%02d%02d.wav", (preat + 1), (msg + 1));

        return msgFN;
    }

    public static byte[] PATGetAudioDataFromFile(int preat, int msg) throws Exception {

        String fn = Device.getExternalFileName(preat, msg);

        // The folder comes from getLoadFolder, so an unconfigured LoadFolder throws before any
        // file is opened.
        String wavfile = Device.getLoadFolder() + fn;

        System.out.printf("#gadFF:%s\n", wavfile);

        byte[] ulaw = Device.PATGetAudioDataFromFilePath(wavfile);

        return ulaw;
    }

    public static byte[] PATGetAudioDataFromFilePath(String filePath) throws Exception {

        System.out.printf("#gadFFP:%s\n", filePath);

        // Reads linear PCM, normalises it, converts it to μ-law, then rounds the length with the
        // sector size before returning.
        short[] pcm = AudioConv.getLinearFromWav(filePath);
        pcm = AudioConv.normalizeLinearPCM(pcm);
        byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);
        ulaw = AudioConv.roundUlawToUpper(ulaw, Device.FLASH_SECTOR_SIZE);

        return ulaw;
    }

    public static byte[] PATGetAudioData(int preat, int msg, MyProgressListener frame_to_notify) throws Exception {

        // Keeps the listener in the shared static so usbInterface can pass it to the transfer
        // frame.
        frameToNotify = frame_to_notify;
        return PATGetAudioData(preat, msg);

    }

    public static byte[] PATGetAudioData(int preat, int msg) throws Exception {

        try {
            int num_sect = 1;   // 1 sector

            // The returned buffer is one zeroed sector. The real read happens through usbInterface
            // with operation 10, into "wav/" plus the external file name.
            byte[] data = new byte[num_sect * FLASH_SECTOR_SIZE];
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
            int p = preat + 1;
            int m = msg + 1;

            String fn = getExternalFileName(preat, msg);
            String fname = "wav/" + fn;

            usbInterface(fname, 10, p, m);

            return data;

        } finally {

            // Runs on every exit path; ProgressMonitor must be non-null or this throws a
            // NullPointerException that replaces any earlier exception.
            ProgressMonitor.close();

        }

    }

    public static byte[] _PATGetAudioData(int preat, int msg) throws Exception {

        try {

            byte[] txBuf = new byte[4 + 2];
            // Near-zero delays make the progress dialog appear at once.
            ProgressMonitor.setMillisToDecideToPopup(1);
            ProgressMonitor.setMillisToPopup(1);

            txBuf[0] = Cmd.CMD_MON_ST;
            // Command 86 with the PAT and message numbers as payload. The device then sends a raw
            // 2-byte little-endian sector count before any data.
            txBuf[1] = 86;
            txBuf[2] = 2;                               //Payload size
            txBuf[3] = 0;
            txBuf[4] = myCast.intToByte(preat);
            txBuf[5] = myCast.intToByte(msg);

            ProgressMonitor.setMaximum(20);
            ProgressMonitor.setProgress(0);
            if (sendPacket(txBuf) != 0) {
                ProgressMonitor.close();
                throw new Exception("Error enviando");
            }

            byte[] dur = new byte[2];
            try {
                if (rxRaw(dur, 0, dur.length) != dur.length) {
                    ProgressMonitor.close();
                    throw new Exception("Error duracion length");
                }
            } catch (Exception e) {

                ProgressMonitor.close();
                throw e;
            }

            int num_sect = myCast.byteToInt(dur[0]);
            num_sect += (256 * myCast.byteToInt(dur[1]));

            byte[] data = new byte[num_sect * FLASH_SECTOR_SIZE];
            ProgressMonitor.setMaximum(num_sect * FLASH_SECTOR_SIZE);

            int i;
            long lastTime = System.currentTimeMillis();
            long cadaCuanto = 20;
            int frag = maxPacketSize;
            // Each 64-byte block is requested by a raw 0xBB byte and then read directly into its
            // place in data. 3 sectors give 1536 bytes, or 24 requests.
            for (i = 0; i < (num_sect * FLASH_SECTOR_SIZE) / frag; i++) {
                ProgressMonitor.setProgress(i * frag);
                byte[] ok = new byte[1];
                ok[0] = myCast.intToByte(0xBB);
                sendRaw(ok);
                try {
                    if (rxRaw(data, i * frag, frag) != frag) {  // 64 bytes x bloque
                        ProgressMonitor.close();
                        throw new Exception("Error recibiendo bloque.");
                    }
                } catch (Exception e) {

                    ProgressMonitor.close();
                    throw e;
                }

                if ((i % cadaCuanto) == 0) {
                    long now = System.currentTimeMillis();
                    // Speed covers 20 blocks of 64 bytes since the last note, in whole KB/s: 100
                    // ms gives 1280 × 1000 / 100 = 12800 bytes/sec, shown as 12.
                    ProgressMonitor.setNote("Velocidad: " + (int) ((cadaCuanto * 1000.0 * frag) / (now - lastTime)) / 1024 + " Kbytes/sec");
                    lastTime = now;
                }
            }
            ProgressMonitor.setProgress(i * FLASH_SECTOR_SIZE);
            ProgressMonitor.close();

            return data;

        } finally {

            ProgressMonitor.close();

        }

    }

    public static void PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip, MyProgressListener frame_to_notify) throws Exception {

        // Keeps the listener in the shared static, then follows the same path as the four-argument
        // overload.
        frameToNotify = frame_to_notify;
        PATSaveAudioData(preat, m, audiodata, descrip);

    }

    public static void PATSaveAudioDataAsFile(int preat, int msg, byte[] audiodata, String descrip) throws Exception {

        String fn = getExternalFileName(preat, msg);
        // The relative "wav/" path resolves against the working directory; the conversion and
        // writing are done by mainFrame2.convertToWav.
        String wavfile = "wav/" + fn;
        System.out.printf("#PATsadaf(%d|%d):|%s|%s|\n", preat, msg, descrip, wavfile);

        mainFrame2.convertToWav(wavfile, audiodata);
    }

    public static boolean checkLimit(int pat, int msg, int dur) throws Exception {

        boolean valid = true;
        int max_dur = 0;    //max en segundos

        // mensajes principales
        if (msg < PAT_NUM_MSG_PRI) {
            max_dur = 40;   // 40s
            if (dur > max_dur) {
                valid = false;
            }
        } else { // mensajes secundarios

            max_dur = 8;    //8s
            if (dur > max_dur) {
                valid = false;
            }
        }

        System.out.println("#checkLimit:|pat:" + pat + "|msg:" + msg + "|dur:" + dur + "|valid:" + valid + "|");

        if (!valid) {

            String error_str = "Excede el tiempo máximo para este mensaje.\n"
                    + "La duración medida es " + dur + " seg.\n"
                    + "El máximo permitido es " + max_dur + " seg.\n";

            throw new Exception(error_str);
        }

        return valid;
    }

    public static void PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip) throws Exception {

        //set size & desc
        System.out.println("#PATSaveAudioData:|pat:" + preat + "|msg:" + m + "|dsc:" + descrip + "|");

        // Starts from the cached header, so fields not set here, such as the timestamp, keep their
        // cached values.
        PATMessage pmsg = PATGetAudioHeader(preat, m);  // get msg_header
        pmsg.valido = true;                             // mark as valid
        if (audiodata != null) {
            // Bytes to sectors: 163840 / 512 = 320 sectors. A null array records 0 sectors.
            pmsg.duracion = audiodata.length / FLASH_SECTOR_SIZE;
        } else {
            pmsg.duracion = 0;
        }
        pmsg.descripcion = descrip;

        // Taken as 16 sectors per second: 320 sectors are 20 s, within the primary limit but over
        // the secondary one.
        int duracion = pmsg.duracion / 16;  // sectores a segundos
        System.out.printf("#PATSaveAudioHeader:|dur:|%d|desc:|%s|\n", duracion, pmsg.descripcion);

        // validate limit time
        checkLimit(preat, m, duracion);

        PATSaveAudioHeader(preat, m, pmsg);
    }

    public static void _PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip) throws Exception {

        byte[] txBuf = new byte[10];

        ProgressMonitor.setMillisToDecideToPopup(1);
        ProgressMonitor.setMillisToPopup(1);

        System.out.println("#_PATSaveAudioData:|pat:" + preat + "|msg:" + m + "|dsc:" + descrip + "|");

        // Command 80 with PAT number, message number and the 32-bit little-endian byte length of
        // the audio as payload.
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = 80;
        txBuf[2] = 6;   // 6 bytes de payload
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(preat);
        txBuf[5] = myCast.intToByte(m);
        txBuf[6] = myCast.intToByte(audiodata.length & 0xFF);
        txBuf[7] = myCast.intToByte(audiodata.length >> 8 & 0xFF);
        txBuf[8] = myCast.intToByte(audiodata.length >> 16 & 0xFF);
        txBuf[9] = myCast.intToByte(audiodata.length >> 24 & 0xFF);
        ProgressMonitor.setMaximum(audiodata.length + 1);
        ProgressMonitor.setProgress(0);

        if (sendPacket(txBuf) != 0) {
            ProgressMonitor.close();
            throw new Exception("Error enviando");
        }

        if (waitForOK() != 0) {
            ProgressMonitor.close();
            throw new Exception("Error rx OK");
        }

        int i;
        long lastTime = System.currentTimeMillis();
        long cadaCuanto = 20;
        // Only whole sectors are sent. Each 64-byte packet is acknowledged on its own, and status
        // 3 steps j back to resend that packet with no retry limit.
        for (i = 0; i < (audiodata.length / FLASH_SECTOR_SIZE); i++) {
            ProgressMonitor.setProgress(i * FLASH_SECTOR_SIZE);
            for (int j = 0; j < 8; j++) {

                byte[] dataBuf = new byte[maxPacketSize];
                for (int k = 0; k < maxPacketSize; k++) {
                    dataBuf[k] = audiodata[(i * FLASH_SECTOR_SIZE) + (maxPacketSize * j) + k];
                }
                sendRaw(dataBuf);
                int waitOk = waitForOK();
                if (waitOk == 3) {
                    System.out.println("AGAIN");
                    j--;   // reenviar bloque
                } else if (waitOk != 0) {
                    ProgressMonitor.close();
                    throw new Exception("Error esperando confirmación paquete " + i + " " + waitOk);
                }
            }
            if ((i % cadaCuanto) == 0) {

                long now = System.currentTimeMillis();
                ProgressMonitor.setNote("Velocidad: " + ((int) (cadaCuanto * 1000.0 * FLASH_SECTOR_SIZE / (now - lastTime))) / 1024 + " Kbytes/sec");
                lastTime = now;
            }
        }

        // A last acknowledgement confirms the whole transfer before the header is updated.
        if (waitForOK() != 0) {
            ProgressMonitor.close();
            throw new Exception("Error esperando confirmación final");
        }

        ProgressMonitor.setProgress(i * FLASH_SECTOR_SIZE);
        ProgressMonitor.close();

        // The header goes through PATSaveAudioHeader, so a successful device upload also updates
        // the cache and starts the HID header save.
        PATMessage pmsg = PATGetAudioHeader(preat, m);  // get msg_header
        pmsg.valido = true;                             // mark as valid
        pmsg.duracion = audiodata.length / FLASH_SECTOR_SIZE;
        pmsg.descripcion = descrip;

        PATSaveAudioHeader(preat, m, pmsg);
    }

    public static int serviceGetCPVD() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(141);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }
        // 5-byte reply; the single payload byte is returned as 0-255.
        byte[] rxBuf = getPacket(4 + 1);
        if (rxBuf.length != 4 + 1) {
            throw new Exception("Error length rx");
        }

        return myCast.byteToInt(rxBuf[4]);
    }

    public static void serviceAnswerPort(int port) throws Exception {

        // Only values above 3 are rejected. A negative port is masked with 0xFF, so -1 goes out as
        // 255.
        if (port > 3) {
            throw new Exception("Puerto fuera de rango");
        }
        byte[] txBuf = new byte[4 + 1];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(140);
        txBuf[2] = 1;
        txBuf[3] = 0;
        txBuf[4] = myCast.intToByte(port & 0xFF);
        flushInput();
        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        waitForOK();
    }

    public static DeviceInformation getDeviceInformation() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(38);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        // 9-byte reply; DeviceInformation.fromByteArray parses the 5 payload bytes after the
        // header.
        byte[] rxBuf = getPacket(9);
        if (rxBuf.length != 9) {
            throw new Exception("Error length rx: " + rxBuf.length);
        }
        return DeviceInformation.fromByteArray(rxBuf, 4);
    }

    public static String getVersion() throws Exception {
        byte[] txBuf = new byte[4];
        txBuf[0] = Cmd.CMD_MON_ST;
        txBuf[1] = myCast.intToByte(10);
        txBuf[2] = 0;
        txBuf[3] = 0;
        flushInput();

        if (sendPacket(txBuf) != 0) {
            throw new Exception("Error enviando");
        }

        final int MaxStrLen = 45;

        // Same variable-length text reply as getLicenseDescription, up to 45 characters; a
        // header-only reply gives null.
        byte[] rxBuf = getPacket(4 + MaxStrLen + 1);
        if (rxBuf.length < 4) {
            throw new Exception("Error length rx");
        }
        int strLength = rxBuf.length - 4;
        if (strLength == 0) {
            return null;
        }
        String s = "";
        for (int i = 0; i < strLength; i++) {
            s += (char) myCast.byteToInt(rxBuf[4 + i]);
        }
        return s;
    }

    // delay en milisegundos
    public static void delay(long ms) {

        System.out.printf("#synchroD:|%d|\n", ms);

        // An interruption ends the wait early and is only logged.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            System.out.println("#Error(delay):|" + ex.getMessage() + "|");
        }
    }
}
