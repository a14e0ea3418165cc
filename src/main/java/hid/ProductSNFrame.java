// Serial-number tool (licensemanager 99): programs the board's serial number.
package hid;

import java.awt.EventQueue;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Sends the typed number to the board as the 14-byte serial record of ActivationFrame, writeInfo
 * operation 5. The board takes a serial only once.
 */
public class ProductSNFrame extends javax.swing.JFrame {
    private JButton jButton1;
    private JLabel jLabel1;
    private JTextField jTextField1;

    public ProductSNFrame() {
        initComponents();
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("NexoPRE Número de serie");

        jLabel1.setText("Número de serie:");

        jButton1.setText("Programar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addGap(37, 37, 37)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButton1)
                .addContainerGap(37, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addGap(40, 40, 40)
        );

        pack();
    }

    /**
     * The record holds eight BCD digits, so only 0 to 99,999,999 can be sent. The result (the
     * number written, or the board's refusal) is shown by mainFrame2.txInfoAction.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        int prod_sn = -1;
        try {
            prod_sn = Integer.parseInt(jTextField1.getText());
        } catch (NumberFormatException ex) {
            System.out.println("_prod_sn:|" + jTextField1.getText() + "|" + ex.getMessage());
        }
        if (prod_sn < 0 || prod_sn > 99999999) {
            UICore.MsgErr("Número de serie no válido:\n" +
                          "Ingrese un número entre 0 y 99999999.\n");
            return;
        }
        ActivationFrame.invokeService(prod_sn, ActivationFrame.getDataStream(prod_sn));
    }

    /**
     * @param args the command line arguments (not used)
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                ProductSNFrame frame = new ProductSNFrame();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
