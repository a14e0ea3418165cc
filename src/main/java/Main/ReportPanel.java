/*
 * Builds a dialog over the given frame with the serial number, firmware version and error count as
 * labels at the top, and the errors in a scrolled, read-only text area below it.
 */
package Main;

// Reporte del equipo: número de serie, versión de firmware y la lista de errores registrados.

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReportPanel extends JDialog {

    static final long serialVersionUID = -65533L;

    public ReportPanel(JFrame parent, boolean modal, String[] errors, String numSerie, String fwVersion) {
        super(parent, "Reporte de errores", modal);

        JPanel info = new JPanel(new GridLayout(0, 1, 4, 4));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        info.add(new JLabel("Número de serie: " + numSerie));
        info.add(new JLabel("Versión de firmware: " + fwVersion));
        // errors must not be null; an empty array shows a count of 0 and an empty text area.
        info.add(new JLabel("Errores registrados: " + errors.length));

        // Puts one error on each line; 10 rows by 40 columns is only the preferred size, and the
        // scroll pane handles longer lists.
        JTextArea list = new JTextArea(String.join("\n", errors), 10, 40);
        list.setEditable(false);

        JButton butClose = new JButton("Cerrar");
        butClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(butClose);

        getContentPane().add(info, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
