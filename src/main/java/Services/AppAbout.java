/*
 * Shows one modal information dialog over the parent, titled with the application name, giving
 * that name with the coreVersion and coreUpdated values read from _Main.
 */
package Services;

// Ayuda > Versión: nombre de la aplicación y versión instalada.

import Main.DeviceWebInterface;

import hid._Main;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AppAbout {

    public static void showAboutBox(JFrame parent) {
        JOptionPane.showMessageDialog(parent,
                DeviceWebInterface.AppInfo.appName + "\n\n"
                + "Versión: " + _Main.coreVersion + "\n"
                + "Actualizada: " + _Main.coreUpdated,
                "Acerca de " + DeviceWebInterface.AppInfo.appName,
                JOptionPane.INFORMATION_MESSAGE);
    }
}
