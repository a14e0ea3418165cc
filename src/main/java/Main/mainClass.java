package Main;

import javax.swing.UIManager;

/**
 * Start class of the message manager: loads NexoMSGH.config and opens MainForm.
 */
public class mainClass {

    /**
     * true for AVIU 2.8 boards, false for PRX/SLX boards (NexoMSGH.config, key isAVIU28).
     */
    public static boolean isAVIU28 = false;
    /**
     * 0: no sincronizado, 1: sincronizando, 2: sincronizado.
     */
    public static int syncStatus = 0;

    static final short PID = 0x0323;

    public static short getPID() {
        return PID;
    }

    public static void updateStatus(boolean sincronizado, boolean ended) {
        if (!sincronizado) {
            syncStatus = 0;
        } else if (!ended) {
            syncStatus = 1;
        } else {
            syncStatus = 2;
        }
    }

    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        Device.getProperties();
        isAVIU28 = Boolean.parseBoolean(Device.configProps.getProperty("isAVIU28", "false"));

        MainForm frame = new MainForm(false);
        frame.setTitle("NexoMSGH");
        frame.setSize(900, 640);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
