/*
 * Builds a modal dialog over the given frame with a one-column grid of labels for the port, vendor
 * ID and product ID, and a button row to test and to close. The IDs are read once, when the dialog
 * is built.
 */
package Main;

// Config > Puerto: nombra el puerto USB-HID del equipo y permite probar la comunicación
// (Device.usbInterface con la operación -1, que muestra el resultado del ping).

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigPanel extends JDialog {

    static final long serialVersionUID = -65532L;

    public ConfigPanel(JFrame parent) {
        super(parent, "Configuración del puerto", true);

        JPanel info = new JPanel(new GridLayout(0, 1, 4, 4));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        info.add(new JLabel("Puerto: USB-HID"));
        // %04X writes the ID as four upper-case hex digits, padded with zeros.
        info.add(new JLabel(String.format("Fabricante (VID): 0x%04X", DeviceCommUSB.idVendor)));
        info.add(new JLabel(String.format("Producto (PID): 0x%04X", mainClass.getPID())));

        JButton butTest = new JButton("Test de comunicación");
        butTest.addActionListener(e -> {
            try {
                // Any exception is only printed to standard output, so a failed test leaves the
                // dialog open.
                Device.usbInterface(null, -1, 0, 0);
            } catch (Exception ex) {
                System.out.println("#Error(usbPing):|" + ex.getMessage() + "|");
            }
        });
        JButton butClose = new JButton("Cerrar");
        butClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(butTest);
        buttons.add(butClose);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing through the window control disposes the dialog, just as the Close button does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        pack();
    }
}
