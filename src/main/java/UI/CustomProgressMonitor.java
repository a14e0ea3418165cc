package UI;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * The progress monitor of the transfers; ProgressMonitor already does all the work.
 */
public class CustomProgressMonitor extends ProgressMonitor {

    public CustomProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
        super(parentComponent, message, note, min, max);
    }
}
