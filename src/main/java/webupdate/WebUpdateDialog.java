/*
 * Shows the installed application's name, version, date and update notice address, and checks on
 * request for a newer release. checkUpdate reads the notice as a properties text and takes its
 * version and download keys. It compares the versions with isNewer, then reports either that the
 * program is current or that there is a new version. In the second case it opens the download
 * address in the browser. Any failure along the way goes to DeviceWebInterface.showErrorDialog
 * with a code that names the last step reached.
 */
package webupdate;

// Ayuda > Actualizar: muestra la versión instalada y, a pedido, lee el aviso de actualización
// (texto de propiedades con las claves version y download) para decir si hay una versión más
// nueva; en ese caso abre la dirección de descarga en el navegador.

import Main.DeviceWebInterface;

import app.App;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WebUpdateDialog extends JDialog {

    static final long serialVersionUID = -65534L;
    private final App app;

    public WebUpdateDialog(JFrame parent, boolean modal, App app) {
        super(parent, "Actualizar " + app.getName(), modal);
        this.app = app;

        JPanel info = new JPanel(new GridLayout(0, 1, 4, 4));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        info.add(new JLabel("Aplicación: " + app.getName()));
        info.add(new JLabel("Versión instalada: " + app.getVersion() + " (" + app.getUpdated() + ")"));
        info.add(new JLabel("Aviso de actualización: " + app.getUpdateURL()));

        JButton butCheck = new JButton("Buscar actualización");
        butCheck.addActionListener(e -> checkUpdate());
        JButton butClose = new JButton("Cerrar");
        butClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(butCheck);
        buttons.add(butClose);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        pack();
    }

    private void checkUpdate() {
        // code follows the step reached: bad address (25), no connection (24), bad read (26).
        int code = DeviceWebInterface.ERROR_REMOTE_CONNECTION_INVALID_URL;
        String version;
        URL download;
        boolean newer;
        try {
            // A malformed address throws here while code still holds the invalid-address value.
            URL url = new URL(app.getUpdateURL());
            // code is advanced just before each step, so the catch reports the stage that failed
            // rather than the first one.
            code = DeviceWebInterface.ERROR_REMOTE_CONNECTION_ABORTED;
            InputStream in = url.openStream();
            code = DeviceWebInterface.ERROR_REMOTE_CONNECTION_READING;
            Properties notice = new Properties();
            // The inner finally closes the stream even when load throws.
            try {
                notice.load(in);
            } finally {
                in.close();
            }
            version = notice.getProperty("version");
            // A notice without a version key is handled like a failed read.
            if (version == null) {
                throw new IOException("El aviso no indica la versión");
            }
            // A missing download key makes the URL constructor throw, which is also reported with
            // the reading code.
            download = new URL(notice.getProperty("download"));
            // A version part that holds no digits makes isNewer throw; that error is caught below
            // as well.
            newer = isNewer(version, app.getVersion());
        } catch (Exception ex) {
            System.out.println("#Error(update):|" + code + "|" + ex + "|");
            DeviceWebInterface.showErrorDialog(code, "Aviso de actualización: " + app.getUpdateURL() + "\n" + ex.getMessage());
            return;
        }

        // Equal versions, or an installed version ahead of the notice, end here.
        if (!newer) {
            JOptionPane.showMessageDialog(this,
                    "La aplicación está actualizada.\n\n"
                    + "Versión instalada: " + app.getVersion() + "\n"
                    + "Última versión: " + version,
                    app.getName(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this,
                "Hay una nueva versión disponible: " + version + "\n\n"
                + "Versión instalada: " + app.getVersion() + "\n\n"
                + "Se abrirá la página de descarga en el navegador:\n" + download,
                app.getName(), JOptionPane.INFORMATION_MESSAGE);
        // The browser opens only after the user closes the modal message above.
        DeviceWebInterface.openWebpage(download);
    }

    // Compares the numbers of each version, ignoring letters: "v5.10" is newer than "v5.9".
    static boolean isNewer(String latest, String installed) {
        // Removing everything except digits and dots turns "v5.10" into the parts 5 and 10. They
        // are compared as numbers, so 10 beats 9, where a text comparison would not.
        String[] a = latest.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = installed.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "5.1" and "5.1.0" compare equal. An empty part, from
            // a string with no digits or from two dots in a row, makes parseInt throw
            // NumberFormatException.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Identical versions are not newer.
        return false;
    }
}
