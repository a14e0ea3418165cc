package UI;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File choosers and confirmation dialogs used by MainForm.
 */
public class Util {

    /**
     * Returns the absolute path of the chosen file, or null on cancel.
     */
    public static String openFileDialog(String folder, String ext, String description) {
        JFileChooser jfc = new JFileChooser(folder);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new FileNameExtensionFilter(description, ext));
        if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null;
        return jfc.getSelectedFile().getAbsolutePath();
    }

    /**
     * Returns the absolute path of the chosen file, with ".ext" added when it does not end so, or
     * null on cancel.
     */
    public static String saveFileDialog(String folder, String ext, String description) {
        JFileChooser jfc = new JFileChooser(folder);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new FileNameExtensionFilter(description, ext));
        if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null;
        String path = jfc.getSelectedFile().getAbsolutePath();
        if (!path.toLowerCase().endsWith("." + ext)) path += "." + ext;
        return path;
    }

    /**
     * Warning with OK and Cancel; true only on OK.
     */
    public static boolean ConfirmWarningDialog(String msg, String title) {
        int ret = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        return ret == JOptionPane.OK_OPTION;
    }

    /**
     * Question with Yes and No; true only on Yes.
     */
    public static boolean ConfirmAnswerDialog(String msg, String title) {
        int ret = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        return ret == JOptionPane.YES_OPTION;
    }
}
