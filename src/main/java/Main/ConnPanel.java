/*
 * Opens the USB link to the device and wraps the attempt in the ConnDialog progress dialog.
 * getConnection(showError) shows the modal dialog, whose worker calls back into
 * getConnectionFromProgress. That method drops any earlier link, opens a new DeviceCommUSB,
 * registers it with Device and pings, and closes the link again if either step fails. tryConnect
 * turns the whole outcome into a boolean and also registers the resulting link with Device.
 */
package Main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JFrame;

public class ConnPanel extends javax.swing.JPanel
{

    /**
     * Static. It is only set and printed by the ping helpers, while isUSBConnection answers true
     * regardless of its value.
     */
    public static boolean isUSB = true;

    private Object connEth = null;
    private DeviceCommUSB connUSB = null;

    /**
     * A relative name, so the file is resolved against the process working directory.
     */
    static final String configFileName = "DalneVex.config";
    Properties configProps = new Properties();

    public static void main(String args[]) {
        JFrame jf = new JFrame();
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ConnPanel connPanel = new ConnPanel();
        jf.add(connPanel);
        jf.pack();
        jf.setSize(400, 140);
        jf.setVisible(true);
    }

    /**
     * Returns false instead of throwing when the file is missing or unreadable.
     */
    private boolean loadProps() {
        try {
            configProps.load(new FileInputStream(configFileName));
        } catch (Exception ex) {
            System.out.println("#Error cargando config(ConnPanel):|" + ex + "|");
            return false;
        }
        return true;
    }

    private void saveProps() {
        try {
            // "PAC" becomes the header comment written at the top of the properties file.
            configProps.store(new FileOutputStream(configFileName), "PAC");
        } catch (Exception e) {
            System.out.println("error guardando config: " + e);
        }

    }

    public boolean isUSBConnection() {
        return true;
    }

    public DeviceCommInterface getConnection() throws Exception {
        return getConnection(true);
    }

    public DeviceCommInterface getConnectionThroughProgress() throws Exception {
        return getConnection(true);
    }

    /**
     * Blocks until the dialog closes. A cancel throws an exception with an empty message and shows
     * nothing, even when showError is set. A failed connect shows the USB error message, because
     * isUSBConnection is always true, and then rethrows the original exception.
     */
    public DeviceCommInterface getConnection(boolean showError) throws Exception {
        ConnDialog cd = new ConnDialog(null, true, this, showError);
        cd.setLocationRelativeTo(null);
        cd.setVisible(true);
        if (cd.wasCancelled()) {
            throw new java.lang.Exception("");
        } else {
            System.out.println("#isUSB:|" + isUSB + "|");
            try {
                DeviceCommInterface ci = cd.getConnection();
                return ci;
            } catch (Exception e) {
                if (showError) {
                    if (isUSBConnection()) {
                        DeviceWebInterface.msgErr(DeviceWebInterface.ERROR_USB_CONNECTION);
                    } else {
                        DeviceWebInterface.msgErr(DeviceWebInterface.ERROR_TCP_CONNECTION);

                    }
                }
                throw e;
            }

        }

    }

    // --------- get connection NORMALES ---------
    public DeviceCommInterface getConnectionFromProgress(boolean showError) throws Exception {
        // Called on the ConnDialog worker thread. The earlier USB link is closed first, because
        // DeviceCommUSB keeps a single static device handle.
        if (connUSB != null) {
            connUSB.closeUSB();
            connUSB = null;
        }
        if (connEth != null) {
            connEth = null;
        }

        System.out.println("#set:USB");
        // This only changes the in-memory properties; nothing in this method saves them.
        configProps.setProperty("connType", "USB");
        connUSB = new DeviceCommUSB();
        try {
            connUSB.openUSB();
        } catch (Exception ex) {
            System.out.println("ERROR3:|" + ex.getMessage() + "|");
            // Closing after a failed open resets the shared handle before the exception is passed
            // up.
            connUSB.closeUSB();
            connUSB = null;
            throw ex;
        }

        // The link is registered with Device before Device.ping() is called. A failed ping closes
        // the link and rethrows the exception.
        Device.setCommInterface(connUSB);
        // realizar el PING
        try {
            Device.ping();
        } catch (Exception ex) {
            System.out.println("ERROR4:|" + ex.getMessage() + "|");
            connUSB.closeUSB();
            connUSB = null;
            throw ex;
        }

        return connUSB;
    }

    
    public boolean tryConnect()
    {
        return tryConnect(true);
    }
    
    /**
     * Any exception, including a user cancel, becomes false. An error message appears only if
     * showError lets getConnection show one.
     */
    public boolean tryConnect(boolean showError) {
        try {
            Device.setCommInterface(getConnection(showError));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates new form ConnPanel
     */
    public ConnPanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        setMaximumSize(new java.awt.Dimension(214, 128));
        setLayout(new java.awt.BorderLayout());
    }// </editor-fold>//GEN-END:initComponents

    private void MsgErr(String err) {
        javax.swing.JOptionPane.showMessageDialog(null, err, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    private void MsgInfo(String text) {
        javax.swing.JOptionPane.showMessageDialog(null, text, "Error", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Setting isUSB to false changes only the log line, because the connection is still opened
     * over USB.
     */
    private void testEthPing() {
        try {
            isUSB = false;
            System.out.println("#ping:ETH|isUSB:" + isUSB);
            getConnection();
            javax.swing.JOptionPane.showMessageDialog(null, "Conexión OK");
        } catch (Exception e) {
        }
    }

    /**
     * Failures are swallowed here; getConnection has already shown an error for any connect
     * failure, but not for a cancel.
     */
    public void pingUSB() {
        try {
            isUSB = true;
            System.out.println("#ping:USB|isUSB:" + isUSB);
            getConnection();
            javax.swing.JOptionPane.showMessageDialog(null, "Conexión OK");
        } catch (Exception e) {
        }
    }
}
