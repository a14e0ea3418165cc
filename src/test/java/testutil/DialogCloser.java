package testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Test helper: closes every modal dialog the code under test opens (the program shows its
 * results in JOptionPane dialogs), keeping the text each one showed. A dialog that has a button
 * labelled {@code press} gets that button clicked instead of being closed.
 */
public final class DialogCloser implements AutoCloseable {

    private final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean running = true;
    private volatile String press;

    public DialogCloser() {
        this(null);
    }

    public DialogCloser(String press) {
        this.press = press;
        Thread t = new Thread(this::loop, "dialog-closer");
        t.setDaemon(true);
        t.start();
    }

    public void press(String buttonText) {
        press = buttonText;
    }

    /** The texts of the dialogs closed so far, one entry per dialog. */
    public List<String> texts() {
        synchronized (texts) {
            return new ArrayList<String>(texts);
        }
    }

    /** All dialog texts joined, for contains-checks. */
    public String all() {
        return String.join("\n", texts());
    }

    private void loop() {
        while (running) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    final JDialog d = (JDialog) w;
                    StringBuilder sb = new StringBuilder();
                    collect(d.getContentPane(), sb);
                    texts.add(d.getTitle() + ": " + sb.toString().trim());
                    SwingUtilities.invokeLater(() -> {
                        AbstractButton b = press == null ? null : button(d.getContentPane(), press);
                        if (b != null) {
                            b.doClick();
                        } else {
                            d.dispose();
                        }
                    });
                }
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void collect(Component c, StringBuilder sb) {
        if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof Component) {
            collect((Component) ((JOptionPane) c).getMessage(), sb);
        } else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() != null) {
            sb.append(((JOptionPane) c).getMessage()).append(' ');
        } else if (c instanceof JLabel && ((JLabel) c).getText() != null) {
            sb.append(((JLabel) c).getText()).append(' ');
        } else if (c instanceof JTextComponent) {
            // the shown text, also for HTML panes (DeviceWebInterface's dialogs)
            Document doc = ((JTextComponent) c).getDocument();
            try {
                sb.append(doc.getText(0, doc.getLength())).append(' ');
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (c instanceof Container && !(c instanceof JOptionPane)) {
            for (Component k : ((Container) c).getComponents()) {
                collect(k, sb);
            }
        }
    }

    /** Waits up to 10 s for a closed dialog that showed text; returns all texts. */
    public String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !all().contains(text); i++) {
            Thread.sleep(100);
        }
        return all();
    }

    /** The button labelled text inside c, or null. */
    public static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                AbstractButton b = button(k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Every component of the given type inside c, c included. */
    public static <T> List<T> components(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                found.addAll(components(k, type));
            }
        }
        return found;
    }

    @Override
    public void close() {
        running = false;
    }
}
