/*
 * A modal progress dialog that opens a device connection on a background thread while the user
 * waits. The constructor starts a WorkerConn, which closes the connection recorded in the static
 * lastConnection, asks the ConnPanel for a new one, and stores either that connection or the
 * exception thrown. done() then disposes the dialog, which lets the caller blocked in a modal
 * setVisible(true) continue. Callers check wasCancelled() first and then call getConnection(),
 * which rethrows the saved exception. The Cancel button and the window close box both mark the
 * dialog cancelled.
 */
package Main;

import javax.swing.SwingWorker;

public class ConnDialog extends javax.swing.JDialog {

    boolean showError;
    /**
     * Set by the worker thread when opening fails; getConnection rethrows it instead of returning
     * a connection.
     */
    Exception retException = null;
    DeviceCommInterface retConnection = null;
    /**
     * Static, so it is shared by every dialog: each new attempt first closes the connection opened
     * by an earlier dialog.
     */
    static DeviceCommInterface lastConnection = null;
    ConnDialog connDialog = this;
    ConnPanel connPanel;
    /**
     * Only this flag tells the caller to ignore the outcome, because cancel(false) does not stop
     * an open that is already running.
     */
    boolean canceled = false;
    
    /**
     * Meant to be read after the dialog has closed. A saved exception takes priority. If the
     * worker stored neither an exception nor a connection, as after a cancelled failure, a generic
     * exception is thrown.
     */
    public  DeviceCommInterface getConnection() throws Exception
    {
        System.out.println("#ConnDialog.getConnection");
        if(retException!=null) throw retException;
        if(retConnection==null) throw new Exception("Error");
        return retConnection;
    }
    
    
    public boolean wasCancelled()
    {
        return canceled;
    }
    
    
    WorkerConn worker;
    class WorkerConn extends SwingWorker<String,Void> {
        
        @Override
        protected String doInBackground() throws Exception {
            // si te cancelaron, lo descartas
            // si se dio error, lo guardas para lanzarl mas tarde
            // si ve bien, lo guardas
            try
            {
                // The previous link is closed before the new one is opened, so two dialogs never
                // leave two connections open.
                if(lastConnection!=null)
                {
                    lastConnection.tryClose();
                    lastConnection = null;
                }
                // Runs off the event thread, because ConnPanel opens USB and pings the device
                // here, and both can block.
                retConnection = connPanel.getConnectionFromProgress(connDialog.showError);
                retException = null;
                lastConnection = retConnection;
            }
            catch(Exception e)
            {
                // A failure that follows a cancel is dropped and retException stays null, so
                // getConnection reports its generic error.
                if(isCancelled()) return "CANCELADO";
                retException = e;
            }
            return "OK";
        }

        /**
         * Runs on the event thread once doInBackground ends or the worker is cancelled. Disposing
         * the modal dialog unblocks the caller that is waiting in setVisible.
         */
        @Override
        public void done()
        {            
            connDialog.dispose();
        }
        
    }



    void cancel()
    {
        // Passing false means the worker thread is not interrupted, so a USB open in progress runs
        // to its end.
        worker.cancel(false);
        canceled = true;
    }
    
    /**
     * Creates new form ConnDialog
     */
    public ConnDialog(java.awt.Frame parent, boolean modal, ConnPanel _connPanel, boolean showErr) {
        super(parent, modal);
        initComponents();
        showError=showErr;
        connPanel=_connPanel;
        // The worker starts as soon as the dialog is built; ConnPanel.getConnection then shows the
        // dialog and blocks until done() disposes it.
        worker = new WorkerConn();
        worker.execute();
        
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        butCancel = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // Closing the window still goes through formWindowClosing first, which marks the dialog
        // cancelled before it is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Conectando...");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        butCancel.setText("Cancelar");
        butCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCancelActionPerformed(evt);
            }
        });

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/prog.gif"))); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(61, 61, 61)
                        .addComponent(butCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(butCancel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Disposes at once without waiting for the worker, so the caller continues while the open may
     * still be running.
     */
    private void butCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butCancelActionPerformed
        cancel();
        dispose();
    }//GEN-LAST:event_butCancelActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
    }//GEN-LAST:event_formWindowClosed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        cancel();
    }//GEN-LAST:event_formWindowClosing

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Test launcher that passes a null ConnPanel, so the worker's call fails and the
                // resulting exception is kept in retException.
                ConnDialog dialog = new ConnDialog(new javax.swing.JFrame(), true, null, false);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butCancel;
    private javax.swing.JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
}
