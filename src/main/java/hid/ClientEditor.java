/*
 * Shows a form that edits a Client through Beans Binding. The license text field and the large
 * title label are both bound to the client's license, and the first combo box to its component
 * string, so edits flow into the Client and back out to the form. One BindingGroup holds every
 * binding and is bound once at the end of initComponents. The constructor then adds a listener
 * that receives binding events along with the red message label. Aplicar asks the Client to show
 * its license information, and main places the form in a window.
 */
package hid;

import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A form panel that shows the bean properties 
 */
public class ClientEditor extends JPanel {

    /**
     * Starts as Client.createTestClient's object, so the bindings have a source before setClient
     * is ever called.
     */
    private Client client = Client.createTestClient();
    /**
     * Holds every binding. It is created in initComponents, so anything that uses it must run
     * after that call.
     */
    private BindingGroup bindingGroup;
    private JLabel clientInfoLabel;
    private JLabel componentCodeLabel;
    private JComboBox<String> componentComboBox;
    private JComboBox<String> componentComboBox1;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel licenseLabel;
    private JTextField licenseTextField;
    private RequiredStringValidator requiredStringValidator;
    private JLabel usernameLabel;
    private JLabel validationMsgLabel;

    /**
     * Creates a new ClientEditor
     */
    public ClientEditor() {
        initComponents();
        // Added after initComponents because bindingGroup is null until then; the listener is
        // handed validationMsgLabel.
        bindingGroup.addBindingListener(new LoggingBindingListener(validationMsgLabel));
    }

    public Client getClient() {
        return client;
    }

    /**
     * Firing "client" lets the bindings, whose paths all start at client, switch to the new object
     * and refresh the form. No event fires when old and new are both non-null and equal.
     */
    public void setClient(Client client) {
        Client oldClient = this.client;
        this.client = client;
        firePropertyChange("client", oldClient, client);
    }
    
    // This method is called from within the constructor to
    // initialize the form.
    
    private void initComponents() {
        // The group must exist before the bindings below are added to it.
        bindingGroup = new BindingGroup();
        requiredStringValidator = new RequiredStringValidator();

        usernameLabel = new JLabel();
        clientInfoLabel = new JLabel();
        validationMsgLabel = new JLabel();
        licenseLabel = new JLabel();
        licenseTextField = new JTextField();
        componentCodeLabel = new JLabel();
        componentComboBox = new JComboBox<>();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        componentComboBox1 = new JComboBox<>();

        // Style 1 is bold, so the title shows the license in 24-point bold.
        usernameLabel.setFont(new java.awt.Font("Dialog", 1, 24)); // NOI18N
        // The title label's text follows client.license, so it shows the same license the text
        // field edits.
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${client.license}"), usernameLabel, BeanProperty.create("text"), "displayNameTitle");
        bindingGroup.addBinding(binding);

        clientInfoLabel.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
        clientInfoLabel.setText("Licencia: ");

        validationMsgLabel.setFont(new java.awt.Font("Dialog", 1, 11)); // NOI18N
        // Bold red text for the bottom label that the binding listener is given.
        validationMsgLabel.setForeground(new java.awt.Color(255, 0, 0));

        licenseLabel.setText("Código licencia:");

        // Editing the text field writes client.license, and the title label, bound to the same
        // path, shows the change.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${client.license}"), licenseTextField, BeanProperty.create("text"), "license");
        bindingGroup.addBinding(binding);

        componentCodeLabel.setText("Componente:");

        // One component, "PREAT", is offered; the binding below keeps the selection and
        // client.componentString in step.
        componentComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "PREAT" }));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${client.componentString}"), componentComboBox, BeanProperty.create("selectedItem"), "componentString");
        bindingGroup.addBinding(binding);

        // Wired to jButton1ActionPerformed; the bindings, not this button, carry edits into the
        // client.
        jButton1.setText("Aplicar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("Sistema:");

        // A single fixed system entry, with no binding and no listener.
        componentComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Nexo 4.12" }));

        // Labels sit in one column and inputs in another, 23 pixels from the left edge; the title
        // pair is at the top, and the validation label stretches across the bottom.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(validationMsgLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(23, 23, 23)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(componentCodeLabel)
                                    .add(licenseLabel)
                                    .add(jLabel1))
                                .add(27, 27, 27)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(componentComboBox1, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                    .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                                        .add(layout.createSequentialGroup()
                                            .add(componentComboBox, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .add(jButton1))
                                        .add(GroupLayout.LEADING, licenseTextField, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE))))
                            .add(clientInfoLabel))
                        .add(0, 23, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(124, 124, 124)
                        .add(usernameLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(clientInfoLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .add(usernameLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .add(35, 35, 35)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(licenseTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(licenseLabel))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(componentComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(componentCodeLabel)
                    .add(jButton1))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(componentComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addPreferredGap(LayoutStyle.RELATED, 29, Short.MAX_VALUE)
                .add(validationMsgLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // bind() comes after every addBinding, so each binding starts by copying values from
        // client into its component.
        bindingGroup.bind();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Edits are already in client through the bindings, so this only asks it to show its
        // license information.
        client.showLicInfo();
    }

    private void componentComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes the selected index: 0 for "PREAT", or -1 when nothing is selected.
        client.setComponentCode(componentComboBox.getSelectedIndex());
    }

    /**
     * Main method launches the app.
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The window is built and shown on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                JFrame frame = new JFrame("Nexo Administrador de Licencias");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(new ClientEditor());
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
