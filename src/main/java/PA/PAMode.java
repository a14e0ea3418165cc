/*
 * Dialog that lets the user choose between the NORMAL and MULTIEMPRESA entries and records the
 * answer in two public fields. Pressing OK sets preatMode to whether the first entry, NORMAL, is
 * selected, and sets userSaidOk. Both buttons only hide the dialog, so a caller that showed it
 * modally can read the fields after setVisible(true) returns.
 */
package PA;

import java.awt.EventQueue;

public class PAMode extends javax.swing.JDialog {
     
  static final long serialVersionUID = -65526L;
  /**
   * Stays false unless OK is pressed, since only the OK handler sets it to true; Cancel and the
   * title-bar close both leave it false.
   */
  public boolean userSaidOk = false;
  public boolean preatMode=false;
        
  private javax.swing.JButton butCancelar;
  private javax.swing.JButton butOK2;
  private javax.swing.JComboBox comboModo;
  private javax.swing.JLabel jLabel3;
        
  /**
   * initComponents has to run first because it creates comboModo. p_mode true preselects NORMAL
   * (index 0), and false preselects MULTIEMPRESA (index 1).
   */
  public PAMode(java.awt.Frame parent, boolean modal,boolean p_mode) 
  {
    super(parent, modal);
    initComponents();
    preatMode=p_mode;
    if(p_mode)
      setComboBoxIndex(0);
    else
      setComboBoxIndex(1);
  }
  
  /**
   * Keeps preatMode in step with the combo, so until OK is pressed the field reflects the initial
   * selection. Cancel leaves it at that value even if the user changed the combo.
   */
  private void setComboBoxIndex(int idx)
  {
    comboModo.setSelectedIndex(idx);
		
    if(getComboBoxIndex()==0)
      preatMode=true;
    else
      preatMode=false;
  }
  
  public int getComboBoxIndex()
  {
    return(comboModo.getSelectedIndex());        
  }
        
  private void initComponents() 
  {
    butOK2 = new javax.swing.JButton();
    butCancelar = new javax.swing.JButton();
    comboModo = new javax.swing.JComboBox<>();
    jLabel3 = new javax.swing.JLabel();

    // DISPOSE_ON_CLOSE makes the title-bar close release the dialog without touching userSaidOk,
    // so the caller sees it as a cancel.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Modo de preatención");
    setResizable(false);

    butOK2.setText("OK");
    butOK2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        butOK2ActionPerformed(evt);
      }
    });

    butCancelar.setText("Cancelar");
    butCancelar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        butCancelarActionPerformed(evt);
      }
    });

    // The entry order matters: index 0 is the one preatMode treats as true.
    comboModo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "NORMAL","MULTIEMPRESA" }));

    jLabel3.setText("Modo de preatención");
    jLabel3.setToolTipText("");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    // Horizontally, the label stretches beside a combo fixed at 117 pixels, and the two 92-pixel
    // buttons sit at opposite edges with a flexible gap between them.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
          .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)
          .addGap(18, 18, 18)
          .addComponent(comboModo, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE))
          .addGroup(layout.createSequentialGroup()
          .addComponent(butOK2, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(butCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)))
        .addGap(21, 21, 21))
    );
    // Vertically, the label and the combo share a baseline, then comes a gap that prefers 35
    // pixels and may grow, then the button row.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel3)
          .addComponent(comboModo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(
          javax.swing.LayoutStyle.ComponentPlacement.RELATED, 35,
          Short.MAX_VALUE)
        .addGroup(
          layout
          .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(butOK2)
          .addComponent(butCancelar))
        .addContainerGap())
    );

    pack();
  }

  private void butOK2ActionPerformed(java.awt.event.ActionEvent evt) 
  {
    userSaidOk=true;
    if(getComboBoxIndex()==0)
      preatMode=true;
    else
      preatMode=false;
    this.setVisible(false);
  }

  private void butCancelarActionPerformed(java.awt.event.ActionEvent evt) 
  {
    userSaidOk=false;
    this.setVisible(false);
  }
  
  /**
   * Standalone preview: shows the dialog modally on the event thread with a throwaway frame, and
   * ends the JVM when the window is closed.
   */
  public static void main(String args[]) 
  {
    EventQueue.invokeLater(new Runnable() 
    {
      public void run() 
      {
        boolean p_mode=false;
        PAMode dialog = new PAMode(new javax.swing.JFrame(), true, p_mode);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() 
        {
          @Override
          public void windowClosing(java.awt.event.WindowEvent e) 
          {
            System.exit(0);
          }
        });
        dialog.setVisible(true);
      }
    });
  }
}
