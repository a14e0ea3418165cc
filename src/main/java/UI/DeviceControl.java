package UI;

import Main.MainForm;

/**
 * Holds the application's main window, which MainForm registers when it is built.
 */
public class DeviceControl {

    public static MainForm mainForm;

    public static void setMainForm(MainForm form) {
        mainForm = form;
    }
}
