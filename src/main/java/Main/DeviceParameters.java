/*
 * Builds a dialog with no owner frame, modal or not as the caller asks. It reads the current
 * settings from Device and mainClass once, at construction, and shows each one as a label beside a
 * non-editable text field in a two-column grid. A new dialog must be built to show later changes.
 */
package Main;

// Config > Parámetros: lista, sólo para lectura, los parámetros de configuración con los que
// trabaja el programa.

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DeviceParameters extends JDialog {

    static final long serialVersionUID = -65531L;

    public DeviceParameters(boolean modal) {
        super((Frame) null, "Parámetros de configuración", modal);

        JPanel grid = new JPanel(new GridLayout(0, 2, 8, 4));
        grid.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        String wav = Device.getLoadFolderDefault();
        // Keeps only the folder part, up to and including the last separator: dir/sub/a.wav gives
        // dir/sub/ where the separator is '/'. A path with no separator gives an empty string,
        // since lastIndexOf returns -1 and the substring ends at 0.
        addRow(grid, "Carpeta de audio (WAV):", wav.substring(0, wav.lastIndexOf(File.separatorChar) + 1));
        addRow(grid, "Carpeta de respaldo (PAB):", Device.getBackFolderDefault());
        addRow(grid, "Equipo:", mainClass.isAVIU28 ? "Nexo AVIU 2.8" : "Nexo PRX SLX/AVIU");
        addRow(grid, "Modo de preatención:", Device.preatMode ? "Normal" : "MultiEmpresa");
        addRow(grid, "Canales:", Device.preatOneCH ? "1 canal" : "2 canales");
        // Shows the sum of the primary and secondary message counts, not either count alone.
        addRow(grid, "Mensajes por preatendedor:", String.valueOf(Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC));
        addRow(grid, "Sincronizado con el equipo:", Device.preatSincronizado ? "Sí" : "No");

        JButton butClose = new JButton("Cerrar");
        butClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(butClose);

        getContentPane().add(grid, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        pack();
    }

    private static void addRow(JPanel grid, String name, String value) {
        JTextField field = new JTextField(value, 16);
        field.setEditable(false);
        grid.add(new JLabel(name));
        grid.add(field);
    }
}
