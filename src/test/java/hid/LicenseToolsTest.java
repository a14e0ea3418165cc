package hid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Main.Device;
import Main.PATMessage;
import testutil.DialogCloser;

/**
 * The serial-number tool (licensemanager 99) and the licence administrator (licensemanager N),
 * on the stand-in board kept in a temporary file.
 */
public class LicenseToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serialIsProgrammedOnceAndShownByActivationFrame() throws Exception {
        File dir = Files.createTempDirectory("preat").toFile();
        File board = new File(dir, "board.dat");
        String boardProperty = System.getProperty("preat.board");
        PATMessage header = Device.PATGetAudioHeader(0, 0);
        String fns = mainFrame2.fns;
        String dts = mainFrame2.dts;
        System.setProperty("preat.board", board.getPath());
        ProductSNFrame.main(null);
        // The empty task returns only after every event queued before it has run, so a frame that
        // main queued on the event thread is built and shown by the time the loop below looks for
        // it.
        SwingUtilities.invokeAndWait(() -> { });
        ProductSNFrame frame = null;
        // If several showing ProductSNFrame windows exist, the last one listed is the one used.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ProductSNFrame && f.isShowing()) {
                frame = (ProductSNFrame) f;
            }
        }
        // The first text field in component order is taken as the serial input.
        JTextField field = DialogCloser.components(frame, JTextField.class).get(0);
        // without a browser the program's error dialogs only reach the console
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Every byte printed goes to the real console and is also kept in log, so the console
        // output can be searched afterwards; the stream flushes on each println.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try (DialogCloser dc = new DialogCloser()) {
            // nine digits do not fit the record: nothing is sent
            program(frame, field, "123456789");
            waitFor(dc, "no válido");
            assertFalse(board.exists());

            // the tools write with no message slot: no audio header, no "Error enviando archivo"
            mainFrame2.prenum = 0;
            mainFrame2.msgnum = 0;
            // Eight digits fit the record and are accepted; the dialog echoes the stored serial.
            program(frame, field, "12345678");
            waitFor(dc, "Número de serie: 12345678");
            assertFalse(log.toString().contains("Error enviando archivo"));

            // after a message transfer a refused write leaves that message's header as it was
            Device.PATUpdateAudioHeader(0, 0, "saludo.wav", 8192, "20240101120000");
            mainFrame2.prenum = 1;
            mainFrame2.msgnum = 1;
            mainFrame2.fns = "otro";
            mainFrame2.dts = "20240202120000";
            program(frame, field, "87654321");
            waitFor(dc, "El equipo ya tiene programado el número de serie");
            assertFalse(dc.all().contains("87654321"));
            // The header stored under 0, 0 must keep the description set above, even though fns
            // and dts now hold other values.
            assertEquals("saludo.wav", Device.PATGetAudioHeader(0, 0).descripcion);

            ActivationFrame activation = new ActivationFrame();
            // The click runs its listeners on the event thread before invokeAndWait returns, so
            // the fields can be read right after.
            SwingUtilities.invokeAndWait(() -> DialogCloser.button(activation, "Actualizar").doClick());
            List<String> shown = new ArrayList<String>();
            for (JTextField t : DialogCloser.components(activation, JTextField.class)) {
                shown.add(t.getText());
            }
            // The list of field texts is the failure message, showing what the frame displayed
            // instead.
            assertTrue(shown.toString(), shown.contains("12345678"));
            activation.dispose();
        } finally {
            System.setOut(out);
            // A property that was absent before is cleared, because System.setProperty rejects a
            // null value.
            if (boardProperty == null) {
                System.clearProperty("preat.board");
            } else {
                System.setProperty("preat.board", boardProperty);
            }
            // Puts back the header captured before the test, undoing PATUpdateAudioHeader.
            Device.PATSetAudioHeader(0, 0, header);
            mainFrame2.prenum = 0;
            mainFrame2.msgnum = 0;
            mainFrame2.fns = fns;
            mainFrame2.dts = dts;
            frame.dispose();
            board.delete();
            dir.delete();
        }
    }

    @Test
    public void activationWritesOnlyAnEightCharacterCode() throws Exception {
        // This board file lives in the TemporaryFolder rule, which JUnit deletes after the test.
        File board = new File(tmp.getRoot(), "board.dat");
        String boardProperty = System.getProperty("preat.board");
        System.setProperty("preat.board", board.getPath());
        ActivationFrame activation = new ActivationFrame();
        try (DialogCloser dc = new DialogCloser()) {
            // seven characters: the licence error, nothing sent
            SwingUtilities.invokeAndWait(() -> {
                // Every editable field receives the seven characters, and Aceptar is clicked in
                // the same event-thread task, so no other event runs between typing and clicking.
                DialogCloser.components(activation, JTextField.class).stream().filter(JTextField::isEditable)
                        .forEach(t -> t.setText("2049113"));
                DialogCloser.button(activation, "Aceptar").doClick();
            });
            waitFor(dc, "El código ingresado no es válido");
            assertFalse(board.exists());
        } finally {
            activation.dispose();
            if (boardProperty == null) {
                System.clearProperty("preat.board");
            } else {
                System.setProperty("preat.board", boardProperty);
            }
        }
        // eight digits end the process (status 10), so they are typed in a child JVM; they land
        // two to a byte in the NETPRO licence record
        BoardTest.runMain(board, 10, "ActivationFrame", "20491137");
        // Example: the code 20491137 splits into 20 49 11 37, and each pair of digits becomes one
        // byte written as those two hex digits, giving 0x20 0x49 0x11 0x37; the other 60 bytes of
        // the 64-byte record stay zero.
        assertArrayEquals(Arrays.copyOf(new byte[]{0x20, 0x49, 0x11, 0x37}, 64), BoardTest.record(board, 2));
    }

    @Test
    public void administratorTitleFollowsTypedCode() throws Exception {
        ClientEditor editor = new ClientEditor();
        // The assertion below expects the edited text to have reached the client by the time
        // invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> DialogCloser.components(editor, JTextField.class).get(0).setText("20491137"));
        assertEquals("20491137", editor.getClient().getLicense());
        boolean title = false;
        // Passes if any label in the editor shows exactly the typed code.
        for (JLabel l : DialogCloser.components(editor, JLabel.class)) {
            title |= "20491137".equals(l.getText());
        }
        assertTrue(title);
    }

    @Test
    public void requiredValidatorRefusesEmptyCodeAndListenerReportsIt() throws Exception {
        Client client = Client.createTestClient();
        JTextField field = new JTextField();
        JLabel msg = new JLabel();
        // READ_WRITE keeps the client's license and the field's text in step both ways; each
        // setText below goes through the validator before the value reaches the client.
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE,
                client, BeanProperty.create("license"), field, BeanProperty.create("text"));
        binding.setValidator(new RequiredStringValidator());
        BindingGroup group = new BindingGroup();
        group.addBinding(binding);
        group.addBindingListener(new LoggingBindingListener(msg));
        group.bind();

        field.setText("20491137");
        assertEquals("20491137", client.getLicense());
        assertEquals("", msg.getText());
        // The validator refuses an empty string: the client keeps its last valid value, and the
        // listener puts a message in msg.
        field.setText("");
        assertEquals("20491137", client.getLicense());
        assertNotEquals("", msg.getText());
        // A non-empty value of any length passes, here four characters, and the message is cleared
        // again.
        field.setText("2049");
        assertEquals("2049", client.getLicense());
        assertEquals("", msg.getText());
    }

    /**
     * Typing and clicking happen in one event-thread task; doClick runs the button's listeners
     * before it returns.
     */
    private static void program(ProductSNFrame frame, JTextField field, String sn) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(sn);
            DialogCloser.button(frame, "Programar").doClick();
        });
    }

    /**
     * The closer's thread polls windows every 150 ms, so a dialog is recorded some time after it
     * appears. The check fails if the text does not show up within DialogCloser's wait of about 10
     * s, and the failure message is all the recorded texts.
     */
    private static void waitFor(DialogCloser dc, String text) throws InterruptedException {
        assertTrue(dc.all(), dc.waitFor(text).contains(text));
    }
}
