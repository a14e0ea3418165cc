/*
 * Swing panel that shows each PAT of the connected device as a tree node with message children, a
 * property pane for the selected node, and a toolbar for sync, mode change, device info and help.
 * Transfers go through ConnUtil calls that report back through progressReady, which gives the
 * parent window back, shows results, rebuilds the tree after a config download and drives batch
 * runs. A batch download or upload walks the tree row by row using the static it_row and
 * it_row_max. processDown and processUp select a row and start one transfer, and the callbackFull
 * methods advance the row when progressReady reports that transfer, or at once when the row is not
 * a message. Mode, license, sync and selection state is shared through static fields of Device and
 * mainClass, and the backup and restore methods copy PAT configs and message headers with audio
 * between the device and a PATBackup file.
 */
package PA;

import Main.ConnPanel;
import Main.Device;
import Main.DeviceWebInterface;
import Main.PATConfig;
import Main.PATMessage;
import Main.mainClass;

import Services.PATBackup;

import UI.CustomProgressMonitor;
import UI.JPropTable;
import UI.NiceToggleButton;

import hid.mainFrame2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import dalnevex.UICore;

/**
 * The batch counters, flags and toolbar buttons are static, so every instance shares one batch run
 * and one toolbar state.
 */
public class PAForm extends JPanel implements PAInterface,MyProgressListener {
    static final long serialVersionUID = -65531;
    /**
     * Copied into Device.playAfterDownload by PrePlayerAudio before each play request starts its
     * download.
     */
    public static final boolean downloadBeforePlay=true;
    /**
     * Only logged when a batch download reaches its end.
     */
    public static boolean linkedProcess=false;
    /**
     * When false, updateTreeView does nothing, so batch download steps do not move the tree
     * selection or rebuild the pane.
     */
    public static boolean bGraphMode=true;
    /**
     * Starts false, so the first expandAll call only sets it and returns; expansion happens from
     * the second call on, across all instances.
     */
    public static boolean bAllowExpand=false;
    /**
     * True while a batch download runs; callbackFullDownload ignores every call while it is false.
     */
    static boolean it_down=false;
    /**
     * Tree row the current batch step works on; set back to 0 when a run reaches it_row_max.
     */
    static int it_row=0;
    /**
     * Number of tree rows a batch run visits, set from the mode when GetConfig completes: 14 for
     * Normal (4 on AVIU28), 27 otherwise.
     */
    public static int it_row_max=27;
    /**
     * True while a batch upload runs; callbackFullUpload ignores every call while it is false.
     */
    static boolean it_up=false;
    boolean wait_for_rsp = true;
    /**
     * One-shot flags: when false, the next DownloadWAV or UploadWAV completion skips its end
     * dialog, sets the flag back to true and hands over to the batch callback.
     */
    boolean notify_EOR = true;
    boolean notify_EOT = true;
    /**
     * While false, the next completed GetConfig rebuilds the tree, and setPATedition refuses to
     * run.
     */
    boolean hasRefreshedOnce = false;
    /**
     * Read from Device.preatMode on each GetConfig; true shows as Normal with one PAT node, false
     * as MultiEmpresa with two.
     */
    boolean PATmode=false;
    /**
     * refreshProps makes the property table read-only whenever this is false.
     */
    boolean modoEdicion = true;
    boolean preatMode = true;
    boolean refrescarAlTerminar = false;
    /**
     * Sincronizar toggle; after a sync, a selected toggle turns edit mode off.
     */
    NiceToggleButton butEditar =null;
    /**
     * Static so that the static enableCambiar can reach it; null until createToolBar runs.
     */
    static JButton butCambiar = null;
    static JButton butUSBTest = null;
    static JButton butHLPTest = null;
	static JButton butUpdated = null;
    Component parent;
    JLabel lblModoPreat;
    
    JTree tree;
    MouseListener treeHandler;
    JScrollPane treeScroll;
    DefaultTreeModel treeModel;
    DefaultMutableTreeNode rootNode;
    /**
     * Filled by agregarNodos: one PANode per PAT and, for each PAT, its message nodes indexed by
     * message number.
     */
    PANode[] nodosPA;
    MsgNode[][] nodosMsg;
    
    /**
     * Only clears the flag; the tree is rebuilt when the next GetConfig completes, not here.
     */
    public void forceRefresh()
    {
        hasRefreshedOnce=false;
    }

    JPropTable props = null;
    
    JPanel contentPane;
    ConnPanel connPanel=null;
    
    public boolean isEditing()
    {
        return modoEdicion;
    }

    /**
     * Builds a 100x36 white toolbar button that does not take keyboard focus when clicked; with a
     * null image only the text is shown.
     */
    JButton newToolButton(String text, String image, String tooltip, String actionCommand, ActionListener listener, char mnemonic){
	JButton b;
	if(image ==null) b= new JButton(text);
	else b = new JButton(text,createImageIcon(image,image));
	b.setPreferredSize(new Dimension(100, 36));
	b.setMnemonic(mnemonic);
	b.setToolTipText(tooltip);
	b.setMargin(new Insets(10,10,1,1));
        b.setBackground(Color.white);
        b.setFocusable(false);
	b.setActionCommand(actionCommand);
	b.addActionListener(listener);
	return b;
    }

    /**
     * Same as newToolButton but 40 pixels wide, used for the sync status icon.
     */
    JButton statusButton(String text, String image, String tooltip, String actionCommand, ActionListener listener, char mnemonic){
	JButton b;
	if(image ==null) b= new JButton(text);
	else b = new JButton(text,createImageIcon(image,image));
	b.setPreferredSize(new Dimension(40, 36));
	b.setMnemonic(mnemonic);
	b.setToolTipText(tooltip);
	b.setMargin(new Insets(10,10,1,1));
        b.setBackground(Color.white);
        b.setFocusable(false);
	b.setActionCommand(actionCommand);
	b.addActionListener(listener);
	return b;
    }

    /**
     * Toggle whose text and icon switch between the up and down variants; icons are loaded only
     * when imageUp is not null.
     */
    NiceToggleButton newToolPushButton(String textUp, String textDown, String imageUp, String imageDown, String tooltip, String actionCommand, ActionListener listener){
	NiceToggleButton b;
	if(imageUp == null) b=new NiceToggleButton(textUp, textDown);
	else b=new NiceToggleButton(textUp, textDown, createImageIcon(imageUp,imageUp), createImageIcon(imageDown,imageDown));
	b.setToolTipText(tooltip);
	b.setMargin(new Insets(1,10,1,1));
        b.setBackground(Color.white);
        b.setFocusable(false);
	b.setActionCommand(actionCommand);
	b.addActionListener(listener);
	return b;
    }
    
    /**
     * Turning edit mode off also unselects the Sincronizar toggle, so butEditar must exist;
     * refreshPropView rebuilds the pane so the read-only state reaches the selected node.
     */
    public void setModoEdicion(boolean active)
    {
        modoEdicion=active;
        if(modoEdicion==false) butEditar.setSelected(false);
        refreshPropView();
    }
    
    /**
     * Clearing hasRefreshedOnce first makes the coming GetConfig completion rebuild the tree.
     */
    public void getPATconfig()
    {
        System.out.println("#getPATconfig");
        
        this.hasRefreshedOnce=false;
        DescargarConfig();
    }

    /**
     * Shows an error and does nothing until a GetConfig has completed since hasRefreshedOnce was
     * last cleared.
     */
    public void setPATedition()
    {
        System.out.println("#setPATedition");
        
        if(this.hasRefreshedOnce==false)
        {
            this.MsgErr("Debe Actualizar contenidos antes de poder realizar operaciones sobre el preatendedor.");
            return;
        }
        setModoEdicion(true);
    }
    
    /**
     * The label and it_row_max are set later from Device.preatMode when GetConfig completes, not
     * from p_mode.
     */
    public void updatePATmode(boolean p_mode)
    {
        System.out.printf("#updatePATmode(p_mode:%b)\n",p_mode);

        this.preatMode = p_mode;
        this.hasRefreshedOnce=false;
        DescargarConfig();        
    }

    /**
     * Same label and it_row_max rule as the GetConfig branch of progressReady, which writes
     * 'MultiEmp' where this writes 'MultiEmpresa'.
     */
    public void updatePATmodeLabel(boolean pmode)
    {
        if(pmode==true)
        {
                System.out.println("#PATmodeLabel:Normal");
                lblModoPreat.setText("Normal");
                PAForm.it_row_max = 14;
                if(mainClass.isAVIU28) PAForm.it_row_max=4;
        }
        else
        {
                System.out.println("#PATmodeLabel:MultiEmpresa");
                lblModoPreat.setText("MultiEmpresa");
                PAForm.it_row_max = 27;
        }
    }
    
    /**
     * Opens the mode dialog preset to p_mode and reads userSaidOk once setVisible returns; on
     * cancel nothing changes, on OK the choice goes to Device.preatMode and the config and tree
     * are reloaded.
     */
    public void setPATmode(boolean p_mode)
    {
        System.out.printf("#setPATmode(p_mode:%b)\n",p_mode);
        
        PAMode cmodo=new PAMode((Frame) this.parent,true,p_mode);
        cmodo.setLocationRelativeTo(null);
        cmodo.setVisible(true);
        if(cmodo.userSaidOk==false) return;
        preatMode = cmodo.preatMode; 
        System.out.printf("#setPATmode(preatMode:%b)\n",preatMode);
        Device.preatMode=preatMode;
        this.hasRefreshedOnce=false;
        DescargarConfig();        
    }
    
    /**
     * On AVIU28 the device ID is read first so Device.deviceEnabled is current for the license
     * check below; both branches then read the mode from the device.
     */
    public void processPATSincro()
    {
        System.out.println("#processPATSincro");
        
        boolean pmode=true;
        if(mainClass.isAVIU28){
            Device.getDeviceID();
            pmode = Device.getPreatStatus();
        }else{
            pmode = Device.getPreatStatus();
        }
        System.out.println("_PAF.pmode:|"+pmode+"|dev.pmode:"+Device.preatMode+"|dev.sinc:"+Device.preatSincronizado+"|dev.enabled:"+Device.deviceEnabled+"|");
        
        // A disabled AVIU28 device stops here, with mode and config left untouched.
        if(mainClass.isAVIU28 && !Device.deviceEnabled)
        {
            UICore.MsgErr("Sistema de preatención deshabilitado:\n"
                    + "No contiene un código de licencia válido.\n\n"
                    + "Verificar que el código de licencia ingresado\n"
                    + "corresponde con la versión del producto\n"
                    + "que está utilizando.\n\n");
            return;
        }
        updatePATmode(pmode);
        // Sleeps 600 ms on the calling thread, which from the toolbar is the Swing event thread,
        // before the caller starts the batch download.
        delay(600);        
    }
    
    /**
     * Same as processEOFDown except that mainClass.updateStatus is told the run has not ended; the
     * mode button is enabled only when Device reports the PAT synchronized.
     */
    public void processEOFSincro()
    {
        System.out.println("#processEOFSincro");
        boolean ended=false;
        mainClass.updateStatus(Device.preatSincronizado, ended);
        updateSynchStatus();
        enableCambiar(Device.preatSincronizado);
    }
    
    public void processEOFDown()
    {
        System.out.println("#processEOFDown");
        boolean ended=true;
        mainClass.updateStatus(Device.preatSincronizado, ended);
        updateSynchStatus();
        enableCambiar(Device.preatSincronizado);
    }
    
    /**
     * Maps mainClass.syncStatus to the status button: 1 gives SINCRONIZANDO, 2 SINCRONIZADO, and 0
     * or any other value keeps the NO SINCRONIZADO defaults; needs butUpdated from createToolBar.
     */
    public void updateSynchStatus()
    {
    	int status = mainClass.syncStatus;
    	String image="/images/bred.gif";
    	String tooltip="NO SINCRONIZADO";
        switch(status)
        {
        case 1:
        	image="/images/borg.gif";
            tooltip="SINCRONIZANDO";
        	break;
        case 2:
        	image="/images/bcyan.gif";
            tooltip="SINCRONIZADO";
        	break;
        case 0:
        	image="/images/bred.gif";
            tooltip="NO SINCRONIZADO";
        	break;
        }
        butUpdated.setIcon(createImageIcon(image, image));
        butUpdated.setToolTipText(tooltip);
        System.out.println("_updateSyncStatus:|"+String.valueOf(status)+"|"+tooltip+"|");
    }
    
    /**
     * True for every device except an AVIU28 whose ID read leaves deviceEnabled false, in which
     * case the license error is shown.
     */
    public boolean validateDeviceLicense()
    {
        boolean valid=false;
        if(mainClass.isAVIU28){
            Device.getDeviceID();
            if(Device.deviceEnabled==false){
                UICore.MsgErr("Sistema de preatención deshabilitado:\n"
                    + "No contiene un código de licencia válido.\n\n"
                    + "Verificar que el código de licencia ingresado\n"
                    + "corresponde con la versión del producto\n"
                    + "que está utilizando.\n\n");
            }
            else valid=true;
        }
        else valid=true;
        return valid;
    }
    
	/**
	 * One listener serves all toolbar buttons and picks the action by command string; the status
	 * button's 'D' only logs.
	 */
	JToolBar createToolBar(){
		JToolBar t = new JToolBar();
		ActionListener listener = new ActionListener(){ public void actionPerformed(ActionEvent e){
            if( e.getActionCommand().equals("D") ){
                System.out.println("_pat_refresh_");
            }
            else if ( e.getActionCommand().equals("IVR") ){
                System.out.println("_change_mode_");
                // On cancel setPATmode leaves Device.preatMode as it was; the current mode is sent
                // either way, 0 for Normal (true) and 1 otherwise.
                setPATmode(Device.preatMode);
                System.out.println("_change_mode:|"+Device.preatMode+"|");
                if(Device.preatMode==true) mainFrame2.st_sendPreatModeInfo(0);
                else mainFrame2.st_sendPreatModeInfo(1);
            }
            else if ( e.getActionCommand().equals("INFO_DEVICE") ){
                System.out.println("#info_device");
                Device.showInfo();
            }
            else if ( e.getActionCommand().equals("HELP_INFO") ){
                System.out.println("#help_info");
                DeviceWebInterface.showHLPInfo();
            }
            else if ( e.getActionCommand().equals("Sincro") ){
            	System.out.println("_pat_sincro_");
                // Without a USB device the sync is skipped, but edit mode is still set from the
                // toggle below.
                boolean valid=Device.checkUSB();
                if(valid)
                {
                    processPATSincro();
                    // Called in this order: mode read and config reload, start of the batch
                    // download from it_row, then the sync status update.
                    iterativeProcess("rcv");
                    processEOFSincro();
                }
            	// A selected toggle means edit mode off.
            	setModoEdicion(!butEditar.isSelected());
            }
            }
        };	
        t.add(new JLabel("    "));
		// Assigned before updateSynchStatus, which sets its icon and tooltip.
		butUpdated = statusButton("", "/images/bred.gif", "NO SINCRONIZADO", "D", listener, '-');
		updateSynchStatus();
	    t.add(butUpdated);
        t.add(new JLabel("    "));
        butEditar = newToolPushButton("Sincronizar", "Sincronizar", "/images/refresh.png", "/images/refresh.png",
                "Sincroniza el modo de preatención con el equipo",
                "Sincro", listener);
        t.add(butEditar);
        t.add(new JLabel("            "));
        t.add(new JLabel("Modo preat: "));
        lblModoPreat= new JLabel("Normal");
        lblModoPreat.setFont(new Font(lblModoPreat.getFont().getFamily(),Font.BOLD, lblModoPreat.getFont().getSize()));
        t.add(lblModoPreat);
        t.add(new JLabel("    "));
		// Starts disabled; processEOFSincro and processEOFDown enable it when the device reports
		// the PAT synchronized.
		butCambiar = newToolButton("(Cambiar)", "", "Permite cambiar entre modo Normal y MultiEmpresa",
               "IVR", listener, '-');
        enableCambiar(false);
		t.add(butCambiar);
		t.add(new JLabel("            "));
		butUSBTest = newToolButton("Información PREAT", "/images/usb.png", "Muestra los parámetros del PREAT",
               "INFO_DEVICE", listener, '-');
		butUSBTest.setPreferredSize(new Dimension(150, 36));
		t.add(butUSBTest);
		t.add(new JLabel("            "));
		butHLPTest = newToolButton("Ayuda rápida", "/images/info.gif", "Ayuda rápida para operación",
               "HELP_INFO", listener, '-');
		butHLPTest.setPreferredSize(new Dimension(150, 36));
		t.add(butHLPTest);
         
		t.setFloatable(true);
		t.setBorder(BorderFactory.createEtchedBorder());
		t.setBackground(Color.white);
		return t;
	}

        /**
         * When Device.preatOneCH is true the mode button stays disabled whatever enabled says;
         * butCambiar must already exist.
         */
        public static void enableCambiar(boolean enabled)
        {
            System.out.println("#enableCambiar|preatOneCH:"+Device.preatOneCH+"|");
            if(Device.preatOneCH==false) butCambiar.setEnabled(enabled);
            else butCambiar.setEnabled(false);
        }

        private void DescargarConfig()
        {
            try
            {
                // The parent stays disabled until progressReady. If GetConfig throws here, it is
                // enabled again and the error is shown.
                parent.setEnabled(false);
                ConnUtil.GetConfig(parent,pat_configs,messages,this);
            }catch(Exception ex){
                parent.setEnabled(true);
                MsgErr("Error(DescargarConfig):|"+ex.getMessage()+"|");
            }
        }

        /**
         * Variant of DescargarConfig that first calls connPanel.tryConnect() and returns with no
         * message when it fails.
         */
        private void _DescargarConfig()
        {
            if(this.connPanel.tryConnect()==false) return;
            try{
                parent.setEnabled(false);
                ConnUtil.GetConfig(parent,pat_configs,messages,this);
            }catch(Exception ex){
                parent.setEnabled(true);
                MsgErr("Error(DescargarConfig):|"+ex.getMessage()+"|");
            }
        }

    /**
     * Sends pat_configs and messages through ConnUtil.UploadConfig; the parent stays disabled
     * until progressReady, or is enabled again here when the call throws.
     */
    private void sendConfig()
    {
        try
        {
            parent.setEnabled(false);
            ConnUtil.UploadConfig(parent,pat_configs,messages,this);
        }catch(Exception ex){
            parent.setEnabled(true);
            MsgErr("Error(sendConfig):|"+ex.getMessage()+"|");
        }

    }

	/**
	 * Entry with no action event; PrePlayerAudio does the work.
	 */
	public void PlayerAudio(int pat,int msg){ System.out.println("#PlayerAudio");
		PrePlayerAudio(null, pat, msg);
	}
        
	/**
	 * Starts a batch run from the current it_row: 'rcv' downloads, 'snd' uploads, and any other
	 * string does nothing; each step continues through callbackFullDownload or callbackFullUpload.
	 */
	public void  iterativeProcess(String proc)
    {
        System.out.println("#it_proc:|"+proc+"|");
        if(proc.equals("rcv"))
        {
        	it_down=true;
        	processDown();
        }
        if(proc.equals("snd"))
        {
        	it_up=true;
        	processUp();
        }
    }

	/**
	 * One batch upload step: select row it_row, show its pane, expand it when it is a PAT node,
	 * then upload its message; UploadAudio skips non-message rows through callbackFullUpload,
	 * which bumps it_row and calls back here.
	 */
	public void processUp()
	{
		System.out.printf("#processUp(%d|%d)\n",it_row,it_row_max);
                // The run ends once it_row reaches it_row_max, and it_row goes back to 0 for the
                // next run.
                if(it_row>=it_row_max)
                {
                        MsgInfo("Proceso finalizado\n(carga completa)\n");
                        it_row=0;
                        return;
                }
            tree.setSelectionRow(it_row);
            TreePath treePath = tree.getSelectionPath();
            this.onTreeLeftClick(treePath);
            int categ=treePath.getPathCount();
            if(categ==2) tree.expandPath(treePath);
            ActionEvent ev = new ActionEvent(new Object(),0,"FullUpload");
            UploadAudio(ev,-1,-1);
	}
	
	/**
	 * One batch download step; non-message rows advance at once through callbackFullDownload,
	 * message rows advance when progressReady reports their DownloadWAV result.
	 */
	public void processDown()
	{
		System.out.printf("#processDown(%d|%d)\n",it_row,it_row_max);
                // At the end the rows are refreshed again, the end status is published and it_down
                // is cleared so later callbacks are ignored.
                if(it_row>=it_row_max)
                {
                        updateTreeStatus();
                        processEOFDown();
                        MsgInfo("Proceso finalizado\n(descarga completa)\n");
                        it_row=0;
                        it_down=false;
                        if(linkedProcess)
                        {
                            System.out.println("#linkedProcess");
                        }
                        return;
                }
                updateTreeView();
                ActionEvent ev = new ActionEvent(new Object(),0,"FullDownload");
                this.DownloadAudio(ev);
	}
        
    /**
     * Refreshes rows from it_row_max-1 down to 1, with row 0 replaced by row 2; with it_row_max 4
     * the rows visited are 3, 2, 1, 2, and it_row is left on the last one, so processDown resets
     * it afterwards.
     */
    public void updateTreeStatus()
    {
    	System.out.println("#updateTreeStatus");
    	// Recorrer las filas desde el final
        for(int i=0;i<it_row_max;i++)
        {
        	it_row = (it_row_max-1)-i;
        	if(it_row<1) it_row=2;
        	updateTreeView();
        }
    }
        
    /**
     * Selects row it_row, rebuilds the pane for it through onTreeLeftClick, and expands it when
     * the path has length 2, a PAT node.
     */
    public void updateTreeView()
    {
            if(PAForm.bGraphMode==false) return;
            tree.setSelectionRow(it_row);
            TreePath treePath = tree.getSelectionPath();
            this.onTreeLeftClick(treePath);
            System.out.println("#updateTreeView:expand_tree");
            int categ=treePath.getPathCount();
            if(categ==2) tree.expandPath(treePath);
    }
    
	/**
	 * Play request: marks Device.playAfterDownload and downloads the message with the end dialog
	 * suppressed; the header is read only for logging, and errors are logged, not shown.
	 */
	public void PrePlayerAudio(ActionEvent e,int pat, int msg)
	{
            try
            {
                Device.playAfterDownload = PAForm.downloadBeforePlay;
                PATMessage pmsg=Device.PATGetAudioHeader(pat,msg);
                String fns = pmsg.descripcion;
                String dts = pmsg.dts;
                System.out.println("#pre_player_audio:|pat:"+pat+"|msg:"+msg+"|fns:"+fns+"|dts:"+dts+"|downloadBeforePlay:"+PAForm.downloadBeforePlay+"|");
                // progressReady then skips the end-of-download dialog, and outside a batch run its
                // call to callbackFullDownload returns without doing anything.
                notify_EOR=false;
                ConnUtil.DownloadWAV(pat,msg,null,this);
            }catch(Exception ex){
                System.out.println("#Error(PrePlayerAudio):"+ex.getMessage());
            }
	}

	public void uploadAudio(int pat,int msg)
	{
		System.out.printf("#uploadAudio(%d|%d)",pat,msg);
		UploadAudio(null,pat,msg);
	}

    /**
     * Uploads one message's WAV: with an event the message comes from the tree selection and
     * 'FullUpload' picks the file automatically, with a null event pat and msg are used and a file
     * chooser is shown.
     */
    private void UploadAudio(ActionEvent e,int pat,int msg)
    {
        int pat_num = 0;
        int msg_num = 0;
        boolean chooseFile = true;
        String absolutePath=null;
        
        System.out.printf("#UploadAudioEvent(%d|%d|ev_valid:%b)\n",pat,msg,e!=null);
        
        if(Device.checkUSB()==false) return;
        
        if(e != null) {
            // En la carga completa el archivo se toma automaticamente
            if(e.getActionCommand().equals("FullUpload")) {
                notify_EOT = false;
                chooseFile = false;
                System.out.println("#chooseFile:|"+chooseFile+"|");
            }           
            TreePath path = tree.getSelectionPath();
            // Anything but a message node (path length 3) is skipped: a batch run moves on, and
            // outside a run nothing happens.
            if( path.getPathCount()!=3) {
                // No hay ningún mensaje seleccionado
                System.out.println("#UploadAudio:no_message");
                callbackFullUpload(e.getActionCommand());
                return;
            }
            pat_num = getNumPATFromMsg(path);
            msg_num = getNumMsgFromMsg(path);
        }
        else {
            pat_num = pat;
            msg_num = msg;
        }
        try{
            String folder = Device.getLoadFolderDefault();
            if(chooseFile==true)
            {
                JFileChooser jfc = new JFileChooser(folder);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setFileFilter( new FileNameExtensionFilter("Archivos WAV", "wav"));
                int retval = jfc.showOpenDialog(null);
                // Cancelling the chooser ends the upload with no transfer.
                if(retval != JFileChooser.APPROVE_OPTION) return;
                absolutePath = jfc.getSelectedFile().getAbsolutePath();
                // The chosen file's path becomes the next default folder.
                Device.saveLoadFolder(absolutePath);
            }
            else
            {
                PATMessage pmsg = Device.PATGetAudioHeader(pat_num, msg_num);
                String wavFileName = Device.getExternalFileName(pat_num, msg_num);
                // Keeps the folder up to and including its last separator. With no separator the
                // folder becomes empty.
                folder = folder.substring(0, folder.lastIndexOf(java.io.File.separatorChar)+1);
                // Example: default '/home/u/wav/old.wav' and descripcion 'hola.wav' give
                // '/home/u/wav/hola.wav'; an empty descripcion leaves absolutePath null unless the
                // backup flag below applies.
                if(pmsg.descripcion.isEmpty() == false)
                {
                    absolutePath = folder+pmsg.descripcion;
                }
                // The backup flag takes priority over the description, using the name from
                // Device.getExternalFileName.
                if(Device.preatWAVFromBackUp==true)
                {
                    absolutePath=folder+wavFileName;   
                }
                System.out.printf("#_autoPath(%d|%d):|%s|%s|%s|\n",pat_num,msg_num,pmsg.descripcion,wavFileName,absolutePath);
            }

            System.out.println("#absolutePath:|"+absolutePath+"|");
            ConnUtil.UploadWAV(PATmode,parent,pat_num,msg_num,absolutePath,this);
            refrescarAlTerminar=true;
        }catch(Exception ex) {
            // Restores the parent window in case it was disabled before the failure.
            parent.setEnabled(true); 
            parent.setVisible(true);
            MsgErr("Error(UploadAudio):|"+ex.getMessage()+"|");
        }
    }
    
    /**
     * Direct download by indices, with no batch run and the end dialog left on; errors are only
     * logged.
     */
    public void downloadAudio(int pat,int msg){
	Device.playAfterDownload=false;
        String fileName=null;
        try{
        	ConnUtil.DownloadWAV(pat,msg,fileName,this);
        }catch(Exception ex){
            System.out.println("#Error(dA):"+ex.getMessage());
        }
	}
    
    /**
     * Downloads the selected message; a 'FullDownload' event suppresses the end dialog so
     * progressReady continues the batch instead.
     */
    private void DownloadAudio(ActionEvent e)
    {
        if(Device.checkUSB()==false) return;
        if(e != null)
        {
            System.out.println("#DA:ActionEvent:|"+e.getActionCommand()+"|");
            if(e.getActionCommand().equals("FullDownload"))
            {
                notify_EOR=false;
                System.out.println("#_next_step_");
            }
        }
        TreePath path = tree.getSelectionPath();
        // A non-message row goes straight to callbackFullDownload, which bumps it_row and calls
        // processDown again on the same call stack.
        if ( path.getPathCount()!=3) {
            System.out.println("#DownloadAudio:_no_message_:|"+e.getActionCommand()+"|");
            callbackFullDownload(e.getActionCommand());
             return;
         }
        try{
            Device.playAfterDownload=false;
            String fileName=null;
            ConnUtil.DownloadWAV(getNumPATFromMsg(path),getNumMsgFromMsg(path),fileName,this);
        }catch(Exception ex){
            parent.setEnabled(true); parent.setVisible(true);
            MsgErr("Error(DownloadAudio):|"+ex.getMessage()+"|");
        }        
    }
        
    /**
     * Context menu for a message row: a title item, then upload, download and play; the clicked
     * row is selected first so upload and download act on it.
     */
    private void onTreeRightClick( int selRow, TreePath selPath, MouseEvent e )
    {
        int tree_pc=selPath.getPathCount();
        System.out.println("#on_tree_pc:|"+tree_pc+"|selRow:"+selRow+"|modoEdicion:"+this.modoEdicion+"|");
        if ((tree_pc == 3) || (tree_pc == 1)) {
           if(selRow != 0 ) {
                // Captured for the play action; upload and download read the tree selection again
                // when chosen.
                final int msg = getNumMsgFromMsg(selPath);
                final int pat = getNumPATFromMsg(selPath);
                tree.setSelectionInterval(selRow, selRow);
                JPopupMenu popup = new JPopupMenu("contextual_menu");
                popup.setInvoker(this);
                popup.setLocation(e.getXOnScreen(),e.getYOnScreen());
                ActionListener listener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                // Clearing both batch flags makes a single menu action finish
                                // without advancing any run.
                                it_down=false;
                                it_up=false;

                                // The menu items set no action command, so Swing uses each item's
                                // text, which these comparisons match.
                                if(e.getActionCommand().equals("Cargar archivo de audio")) UploadAudio(e,-1,-1);
                                else if(e.getActionCommand().equals("Descargar archivo de audio")) DownloadAudio(e);
                                else if(e.getActionCommand().equals("Reproducir mensaje"))PrePlayerAudio(e, pat, msg);
                        }
                };
                JMenuItem item;
                MsgNode m = (MsgNode)selPath.getLastPathComponent();
                // Example: pat 0 and node 'Mensaje 02' give the title 'P1: Mensaje 02'.
                String pn = "P" + String.valueOf(pat+1) + ": ";
                String h_context = pn + m.toString();
                boolean msg_enabled = false;
                try{
                	PATMessage pmsg=Device.PATGetAudioHeader(pat,msg);
                	msg_enabled = pmsg.valido;
                }catch(Exception ex) { System.out.println("#Error:"+ex.getMessage()); }
                popup.add( item = new JMenuItem(h_context));
                popup.add( new JSeparator() );
                // modoEdicion and then msg_enabled are set true just before their checks, so the
                // upload item is always added and active whatever the header said.
                this.modoEdicion=true;
                if(this.modoEdicion) {
                    popup.add(item = new JMenuItem("Cargar archivo de audio",createImageIcon("/images/arrow1up.png", "up")));
                    item.setHorizontalTextPosition(SwingConstants.LEFT);
                    msg_enabled = true;
                    if(msg_enabled) item.addActionListener(listener);
                    else item.setEnabled(false);
                }
				popup.add(item = new JMenuItem("Descargar archivo de audio",createImageIcon("/images/arrow1down.png", "down")));
				item.setHorizontalTextPosition(SwingConstants.LEFT);
				item.addActionListener(listener);                	
                popup.add(new JSeparator());
                popup.add(item = new JMenuItem("Reproducir mensaje", createImageIcon("/images/PLAY.GIF", "down")));
                item.setHorizontalTextPosition(SwingConstants.LEFT);
                item.addActionListener(listener);
                popup.setVisible(true);
           }
        }
    }

	/**
	 * Swaps the right-hand pane: the old table is removed before the new one is added at grid
	 * column 1 with 70% of the spare width, and its read-only state follows modoEdicion.
	 */
	private void refreshProps(JPropTable new_props)
	{
		GridBagConstraints c = new GridBagConstraints();
		if(this.props!=null) contentPane.remove(this.props);
		props = new_props;
		c.anchor = GridBagConstraints.PAGE_START;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0.7;
		c.weighty = 1.0;
		c.insets =new Insets(10,5,10,5);
		c.gridheight = 1;
		c.fill=GridBagConstraints.BOTH;
         contentPane.add(props, c);
         props.setReadOnly(!this.modoEdicion);
         props.updateUI();
	}

    /**
     * Both helpers cast the last path component to MsgNode, so the path must end at a message
     * node.
     */
    private int getNumPATFromMsg(TreePath selPath)
    {
    	MsgNode m = (MsgNode)selPath.getLastPathComponent();
    	return m.getPAT();
    }

    private int getNumMsgFromMsg(TreePath selPath)
    {
    	MsgNode m = (MsgNode)selPath.getLastPathComponent();
    	return m.getMsg();
    }

	/**
	 * Chooses the pane by path length: 1 (root) does nothing, 2 (a PAT node) shows its config, 3
	 * (a message) records the selection in Device and shows the message pane; null paths are
	 * ignored.
	 */
	private void onTreeLeftClick(TreePath selPath)
	{
		if (selPath == null) return;
                
		switch (selPath.getPathCount())
		{
		case 1:
			break;
		case 2:
			{
				int pat_num = ((PANode)selPath.getLastPathComponent()).getPAT();
				refreshProps(new PAConfigPane(selPath.toString(), this, pat_num));
			}
			break;
		case 3:
			{
				int pat_num = getNumPATFromMsg(selPath);
				int msg_num = getNumMsgFromMsg(selPath);
                                Device.selectedPAT=pat_num;
                                Device.selectedMSG=msg_num;
				refreshProps(new PAMsgPane(selPath.toString(), this, this, pat_num, msg_num));
			}
			break;
		default:
			System.out.println("Error(onTreeLeftClick)");
		}
	}

	/**
	 * Expands the first two rows, which once the root is open is the first PAT node; the very
	 * first call only sets bAllowExpand.
	 */
	private void expandAll(JTree tree) {
        if(bAllowExpand==false)
        {
            bAllowExpand=true;
            return;
        }
        // Expand
        for(int row=0; row < 2; row++)
        {
            tree.expandRow(row);
        }
	}

	/**
	 * The JTree object is kept across rebuilds by prepareTree, so registering on every rebuild
	 * would stack mouse handlers.
	 */
	private void registerTreeHandler()
	{
		// The tree is reused across rebuilds, so its mouse handler is added only once.
		if(treeHandler!=null) return;
		class myListener implements TreeSelectionListener
                {
                    @Override
			public void valueChanged(TreeSelectionEvent e)
			{
				onTreeLeftClick(e.getPath());
			}
		}
		MouseListener ml = new MouseAdapter()				// Manejador del mouse
                {
                    @Override
                    public void mousePressed(MouseEvent e) {
                                int selRow = -1;
                                TreePath selPath = null;
                                // Probes eight x positions across the tree width at the click
                                // height so clicks right of a row's label still find it; with
                                // width 400 it tests x = 0, 50, ..., 350.
                                for(int i=0;i<8;i++){	// Probar en varios puntos a lo ancho de la fila
                                            selRow = tree.getRowForLocation(tree.getWidth()*i/8,e.getY());
                                            if(selRow>=0) break;
                                        }

                        if(selRow>=0) selPath = tree.getPathForRow(selRow);
                        if(selRow != -1) {
                                if(e.getButton() == MouseEvent.BUTTON1) {         // Click izquierdo
                                        // Only single left clicks change the pane.
                                        if(e.getClickCount() == 1) onTreeLeftClick(selPath);
                                }
                                else if(e.getButton() == MouseEvent.BUTTON3) onTreeRightClick( selRow, selPath, e);	// Click derecho
                        }
                    }
		};
		treeHandler=ml;
		tree.addMouseListener(ml);
        }

    /**
     * Makes a new root and model; an existing JTree gets the new model, so its scroll pane and
     * mouse handler stay attached.
     */
    private void prepareTree()
    {
        rootNode = new DefaultMutableTreeNode("                         Preatendedores                         ");
        treeModel = new DefaultTreeModel(rootNode);
        if(tree==null) tree = new JTree(treeModel);
        else tree.setModel(treeModel);
        tree.setRowHeight(22);
        tree.setCellRenderer(new TreeRenderer(this));
        tree.setToolTipText("Configuración preatendedor");
        tree.setSelectionRow(1);    
    }

    private void removeNodos()
    {
        // borrar nodos viejos
        prepareTree();
    }
    
    /**
     * Adds one PAT node in Normal mode or two otherwise, each with 2 + Device.PAT_NUM_MSG_SEC
     * message nodes numbered from 0.
     */
    private void agregarNodos() {
        int num_pa=2;
        boolean isAVIU28 = mainClass.isAVIU28;
    	
    	if(PATmode==true) num_pa=1;
        nodosPA = new PANode[num_pa];
        nodosMsg = new MsgNode[num_pa][];
        for (int i=0; i<(num_pa); i++) 
        {
            String nameNode="Preatendedor ";
            // Names: 'Preatendedor N' per PAT, 'Preatendedor N-2' in Normal mode, plain
            // 'Preatendedor ' when preatOneCH is set; on AVIU28 it is always 'Preatendedor N'.
            if(Device.preatOneCH==false)
            {
                nameNode = "Preatendedor "+String.valueOf(i+1);
                if(PATmode){
                    nameNode = "Preatendedor "+String.valueOf(i+1)+"-"+String.valueOf(2);
                }
            }
            if(isAVIU28) 
            {
            	nameNode = "Preatendedor "+String.valueOf(i+1);
            	// Sets the shared Device.PAT_NUM_MSG_SEC to 0, so on AVIU28 each PAT has two
            	// messages here and in the backup methods below, which read the same field.
            	Device.PAT_NUM_MSG_SEC=0;
            }
            PANode root = new PANode(nameNode);
            root.setPAT(i);
            nodosMsg[i] = new MsgNode[2+Device.PAT_NUM_MSG_SEC];            
            int j=0;
            for (j=0; j<2; j++) 
            {
                MsgNode child = new MsgNode("Mensaje 0"+(j+1));
                child.setMsg(i,j);
                root.add(child);
                nodosMsg[i][j] = child;
            }
            // Secondary messages are labelled 'Mensaje 1' plus j and use indices from 2 on; with
            // PAT_NUM_MSG_SEC 3 a PAT holds 'Mensaje 01', '02', '10', '11', '12' as indices 0 to
            // 4.
            for (j=0; j<Device.PAT_NUM_MSG_SEC; j++) {
                MsgNode child = new MsgNode( "Mensaje 1"+(j));
                child.setMsg(i,j+2);
                root.add(child);
                nodosMsg[i][2+j] = child;
            }
            rootNode.add(root);
            nodosPA[i] = root;
        }    
    }

	/**
	 * Sets up the device layer before any UI, fills pat_configs and messages with fresh objects,
	 * then builds the toolbar, the tree on the left and a placeholder table on the right; the tree
	 * stays empty until the first GetConfig completes.
	 */
	public PAForm(Component parent,ConnPanel conn) throws Exception
	{
		connPanel=conn;
		this.parent=parent;
            
        Device.ProgressMonitor=new CustomProgressMonitor(parent,null,"Esperando..",0,100);
		Device.PATInit();
                Device.getProperties();
		
		for(int i=0;i<pat_configs.length;i++) {
			pat_configs[i]=new PATConfig();
			// Replaces each row with a new array of the same length so every slot gets its own
			// PATMessage.
			messages[i]=new PATMessage[messages[i].length];
			for(int j=0;j<messages[i].length;j++) messages[i][j] = new PATMessage(); 
		}

		prepareTree();
		treeScroll=new JScrollPane(tree);
		props = new JPropTable("Mensaje 01");
	    	
        this.setLayout(new BorderLayout());
        GridBagLayout gbl = new GridBagLayout();
        contentPane = new JPanel(gbl);
		GridBagConstraints c = new GridBagConstraints();
		this.add(createToolBar(),BorderLayout.NORTH);

		// List with tree
		c.anchor = GridBagConstraints.PAGE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0.3;
		c.weighty = 1.0;
		c.insets =new Insets(10,5,10,5);
		c.gridheight = 1;
		c.fill=GridBagConstraints.BOTH;
        this.contentPane.add(treeScroll, c);
        // Runs after contentPane exists, since refreshProps adds the table to it.
        refreshProps(props);
        this.add(contentPane);
        contentPane.setBackground(new Color(240,240,240));
        props.setForeground(Color.white);
	}
	
	/**
	 * Rebuilds the pane for whatever the tree has selected.
	 */
	void refreshPropView()
	{
		onTreeLeftClick(tree.getSelectionPath() );
	}
    
    /**
     * Error dialog that carries the device error code, used when a transfer fails outside a batch
     * run.
     */
    private void MsgErr(int web_code, String err)
    {
            DeviceWebInterface.showErrorDialog(web_code,err);
    }

    private void MsgErr(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void MsgInfo(String info)
    {
        JOptionPane.showMessageDialog(null, info, "Información",JOptionPane.INFORMATION_MESSAGE);
    }
    
    // Returns an ImageIcon, or null if the path was invalid.
    protected ImageIcon createImageIcon(String path,String description) {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

	@SuppressWarnings("unused")
	private void updateDataOnForm()
    {
    }
    
    /**
     * Advances a batch download by one row; calls for other actions, or with no download run
     * active, do nothing.
     */
    public void callbackFullDownload(String action)
    {
        System.out.println("#callbackFullDownload:|"+action+"|it_down:|"+it_down+"|");
        if(it_down==false) return;
        if((action.equals("FullDownload")) ||
           (action.equals("DownloadWAV")))
        {
        	it_row++;
        	processDown();
        }
    }
    
    public void callbackFullUpload(String action)
    {
        System.out.println("#callbackFullUpload:|"+action+"|it_up:|"+it_up+"|");
        if(it_up==false) return;
        if((action.equals("FullUpload")) ||
           (action.equals("UploadWAV")))
        {
        	it_row++;
        	processUp();
        }
    }
	
    /**
     * Blocks the calling thread; an interrupt is logged and ends the wait early.
     */
    public void delay(long ms)
    {
        try{
            Thread.sleep(ms);
        }catch(InterruptedException ex){
            System.out.println("#Error(dalay):|"+ex.getMessage()+"|");
        }
    }

    /**
     * Completion callback for every ConnUtil transfer: it first gives the parent window back, then
     * handles success per action, or on error sets the one-shot flag back and either reports or
     * moves the batch on.
     */
    @Override
    public void progressReady(String description,String action,Exception error,int error_code)
    {
        System.out.println("#process(progressReady):|"+description+"|action:|"+action+"|");
        parent.setEnabled(true);
        parent.setVisible(true);
        parent.requestFocus();
        if(parent instanceof JFrame)
        {
            ((JFrame)parent).toFront();
        }
         
        if(error==null) {
            if(action.equals("UploadWAV")) {
                    // notify_EOT false marks a batch step: the flag is set back and the run moves
                    // to the next row.
                    if(notify_EOT) {
                        refreshPropView();
                        MsgInfo("El proceso de carga ha finalizado.");
                    }
                    else {
                        notify_EOT = true;
                        callbackFullUpload(action);
                    }
                    refreshPropView();
                }
            if(action.equals("DownloadWAV")) {
                    if(notify_EOR) {
                        refreshPropView();
                        MsgInfo("El proceso de descarga ha finalizado.");
                    }
                    else {
                        notify_EOR = true;
                        callbackFullDownload(action);
                        if(Device.playAfterDownload==true) 
                        {
                            System.out.println("#reproducir2");
                        }
                    }
                }
            if(action.equals("GetConfig"))
            {
                // PATmode and it_row_max are updated on every GetConfig, even when the tree is not
                // rebuilt.
                PATmode=Device.preatMode;
                if(PATmode==true){
                    System.out.println("#PATmode:Normal");
                    lblModoPreat.setText("Normal");
                    it_row_max=14;
                	if(mainClass.isAVIU28) it_row_max=4;
                }
                else{
                    System.out.println("#PATmode:MultiEmpresa");
                    lblModoPreat.setText("MultiEmp");
                    it_row_max=27;
                }
                System.out.println("#it_row_max:|"+String.valueOf(it_row_max)+"|");
                // Refresh once per session
                if(hasRefreshedOnce==false){
                    System.out.println("#refreshOnce(getConfig)");
                    // Rebuild order: new model, nodes, expansion, then the mouse handler, which is
                    // added only the first time.
                    removeNodos();
                    agregarNodos();
                    expandAll(tree);
                    registerTreeHandler();
                }
                hasRefreshedOnce=true;
                refrescarAlTerminar=false;
            }
        }
        if(error !=null)
        {
        	String error_desc="ActionError("+action+")\n";
        	error_desc += error.getMessage()+"\n";
                System.out.println("#Error(progressReady):"+error_desc);
                // A failed transfer ends with this notice alone, so its one-time flag is set back here.
                if(action.equals("UploadWAV")) notify_EOT = true;
                if(action.equals("DownloadWAV")) notify_EOR = true;
                // Outside a batch run the error is shown; inside one, the failed row is skipped
                // after 600 ms so one bad message does not stop the run.
                if((it_down==false) && (it_up==false))
                {
                    MsgErr(error_code,error_desc);
                }
                else
                {
                    delay(600);
                    if(it_up) callbackFullUpload(action);
                    if(it_down) callbackFullDownload(action);
                }
                return;
        }
        refrescarAlTerminar=false;
        if(refrescarAlTerminar) {
                DescargarConfig();
                refrescarAlTerminar=false;
        }
        refreshPropView();
    }

    /**
     * Repaints the tree and sends that PAT's edited config to the device; failures show an error
     * dialog.
     */
    @Override
    public void PATChanged(int pat) {
        System.out.println("#PATChanged("+pat+")");
        tree.repaint();
        try {
            ConnUtil.UploadPATConfig(pat_configs[pat]);
        } catch (Exception e) {
           this.MsgErr("Error(PATChanged):"+e.getMessage());
        }
    }
    

    /**
     * Writes a backup file with the mode, two PAT configs and every message header, adding audio
     * only for valid messages; any read failure throws before PATBackup.backupData, so no file is
     * written.
     */
    public void saveConfigData(CustomProgressMonitor pmon, String fname)throws Exception
    {
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        Thread.sleep(10);
        pmon.setProgress(progress++);

        PATBackup backup = new PATBackup();
        
        pmon.setNote("Obteniendo modo...");
        try
        {
                Device.PATGetConfig(0);
                backup.PATmode=Device.preatMode;
        }catch(Exception ex){
                throw new Exception("Error obteniendo modo PAT:"+ex.getMessage());
        }
        // Always two PATs here, unlike BackupData, which backs up one in Normal mode.
        int num_pats=2;

        // Download PAT configs
        pmon.setNote("Obteniendo configuraciones...");
        // Only sets the bar; progress itself stays at 2 for the message loop.
        pmon.setProgress(progress+num_pats+2);
        backup.patConfigs = new PATConfig[num_pats];
        for(int i=0;i<num_pats;i++){
                try
                {
                        backup.patConfigs[i]=Device.PATGetConfig(i);
                }catch(Exception ex){
                        throw new Exception("Error obteniendo PA("+i+"):"+ex.getMessage());
                }
        }
        int msgs_per_pat=2 + Device.PAT_NUM_MSG_SEC;
        // Messages are stored flat at p*msgs_per_pat + m; with 4 messages per PAT, PAT 1 message 2
        // lands at index 6.
        backup.patMessages = new PATMessage[num_pats*msgs_per_pat];

        pmon.setNote("Obteniendo mensajes...");
        // Maximum is 2 + message count + 2; with 8 messages it is 12 while the loop reports 2 to
        // 9.
        pmon.setMaximum(progress+backup.patMessages.length+2);
        // Download PAT messages
        for(int p=0;p<num_pats;p++)
            for(int m=0;m<msgs_per_pat;m++)
            {
                    pmon.setProgress(progress++);
                    try{
                            backup.patMessages[p*msgs_per_pat + m] = Device.PATGetAudioHeader(p, m);
                    }catch(Exception e){
                            throw new Exception("Error obteniendo aheader: "+e.getMessage());
                    }
                    System.out.printf("#sCD(%d|%d):msg_valid:%b\n",p,m,backup.patMessages[p*msgs_per_pat + m].valido);
                    if(backup.patMessages[p*msgs_per_pat + m].valido==true){
                            try
                            {
                                    // Audio comes from PATGetAudioDataFromFile here, where
                                    // BackupData uses PATGetAudioData.
                                    backup.patMessages[p*msgs_per_pat + m].rawAudioData = Device.PATGetAudioDataFromFile(p, m);
                            }catch(Exception ex){
                                    throw new Exception("Error obteniendo audio: "+ex.getMessage());
                            }
                    }
                    else
                    {
                            backup.patMessages[p*msgs_per_pat + m].rawAudioData = null;
                    }
            }
        PATBackup.backupData(backup,fname);
    }

    
    /**
     * Connected variant of saveConfigData: it connects first, takes the mode from
     * PATConfig.enableIMR, backs up one PAT when that is true and two otherwise, and reads audio
     * with PATGetAudioData.
     */
    public void BackupData(CustomProgressMonitor pmon, String fname)throws Exception
    {
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        Thread.sleep(10);
        pmon.setProgress(progress++);
        if(connPanel.tryConnect(false)==false) throw new Exception("Error conectando con el equipo.");

        PATBackup backup = new PATBackup();

        
        pmon.setNote("Obteniendo modo...");
        try
        {
        	Device.PATGetConfig(0);
        	backup.PATmode=PATConfig.enableIMR;
        }catch(Exception ex){
        	throw new Exception("Error obteniendo modo PAT:"+ex.getMessage());
        }
        int num_pats=2;
        if(backup.PATmode==true) num_pats=1;

        // Download PAT configs
        pmon.setNote("Obteniendo configuraciones...");
        pmon.setProgress(progress+num_pats+2);
        backup.patConfigs = new PATConfig[num_pats];
        for(int i=0;i<num_pats;i++)
        {
            try
            {
            	backup.patConfigs[i]=Device.PATGetConfig(i);
            }catch(Exception e){
            	throw new Exception("Error obteniendo PA "+i);
            }
        }
        int msgs_per_pat=2 + Device.PAT_NUM_MSG_SEC;
        backup.patMessages = new PATMessage[num_pats*msgs_per_pat];

        pmon.setNote("Obteniendo mensajes...");
        pmon.setMaximum(progress+backup.patMessages.length+2);
        // Download PAT messages
        for(int p=0;p<num_pats;p++)
            for(int m=0;m<msgs_per_pat;m++)
            {
                pmon.setProgress(progress++);
                try{
                        backup.patMessages[p*msgs_per_pat + m] = Device.PATGetAudioHeader(p, m);
                }catch(Exception e){
                        throw new Exception("Error obteniendo aheader: "+e.getMessage());
                }
                    if(backup.patMessages[p*msgs_per_pat + m].valido==true){
                try
                {
                        backup.patMessages[p*msgs_per_pat + m].rawAudioData = Device.PATGetAudioData(p, m);
                }catch(Exception e){
                        throw new Exception("Error obteniendo audio: "+e.getMessage());
                }
                    }
                    else
                    {
                        backup.patMessages[p*msgs_per_pat + m].rawAudioData = null;
                    }
            }

        PATBackup.backupData(backup,fname);
    }

    
    /**
     * Restores a backup: sets the mode (1 for Normal, 0 otherwise), saves one or two PAT configs,
     * writes each header and, for valid messages, its audio, then reloads the config; a config
     * error shows a dialog and returns without the reload, a message error throws.
     */
    public void openConfigData(CustomProgressMonitor pmon, String fname)throws Exception
    {
        PATBackup backup = PATBackup.restoreData(fname);
        pmon.setNote("Procesando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        Thread.sleep(10);
        pmon.setProgress(progress++);

        // Establecer modo
        pmon.setProgress(progress++);
        pmon.setNote("Estableciendo Modo...");
        System.out.println("#openConfigData:PATmode:|"+ backup.PATmode+"|");
        Device.preatMode=backup.PATmode;
        try
        {
        	if(backup.PATmode==true) Device.PATSetMode(1);
        	else Device.PATSetMode(0);
        }catch(Exception ex){
        	throw new Exception("Error estableciendo modo de preatención: "+ex.getMessage());
        }
        
        // Enviar preatendedores
        pmon.setProgress(progress++);
        pmon.setNote("Cargando preatendedores...");
        int numpreat=2;
        if(backup.PATmode==true) numpreat=1;
        for(int i=0;i<numpreat;i++)
        {
            try
            {
                    Device.PATSaveConfig(backup.patConfigs[i]);
                    System.out.println("#Cargando PAT("+i+") Enabled:|"+backup.patConfigs[i].PATenable+"|");
                    pmon.setProgress(progress++);
            }catch(Exception ex){
                    MsgErr("Error cargando PAT("+i+"):"+ex.getMessage());
                    return;
            }
        }
        // Enviar mensajes
        pmon.setNote("Cargando mensajes...");
        pmon.setProgress(progress + numpreat * (2 + Device.PAT_NUM_MSG_SEC));
        // Each message goes to the PAT and slot in its own numPreat and numMsg, not to its
        // position in the array.
        for(int i=0;i<backup.patMessages.length;i++)
        {
            try
            {
                    Device.PATSetAudioHeader(backup.patMessages[i].numPreat, backup.patMessages[i].numMsg, backup.patMessages[i]);	// SIN AUDIO
                    if(backup.patMessages[i].valido==true)
                    {
                        Device.PATSaveAudioDataAsFile(backup.patMessages[i].numPreat, backup.patMessages[i].numMsg,backup.patMessages[i].rawAudioData,backup.patMessages[i].descripcion);	// CON AUDIO
                    }
                    pmon.setProgress(progress++);
            }catch(Exception ex){
                    String exc_str = "Error cargando Mensaje("+i+"): "+ex.getMessage();
                    throw new Exception(exc_str);

            }
        }
		this.getPATconfig();
    }

	
    /**
     * Connected variant of openConfigData using PATSaveAudioHeader and PATSaveAudioData; it does
     * not set Device.preatMode or reload afterwards, and config or message errors show a dialog
     * and return instead of throwing.
     */
    public void RestoreData(CustomProgressMonitor pmon, String fname)throws Exception
    {
        PATBackup backup = PATBackup.restoreData(fname);
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        Thread.sleep(10);
        pmon.setProgress(progress++);
        if(connPanel.tryConnect(false)==false) throw new Exception("No se pudo conectar con el equipo");
        // Establecer modo
        pmon.setProgress(progress++);
        pmon.setNote("Estableciendo Modo...");
        try
        {
        	if(backup.PATmode==true) Device.PATSetMode(1);
        	else Device.PATSetMode(0);
        }catch(Exception ex){
        	throw new Exception("Error estableciendo modo preatención:"+ex.getMessage());
        }
        // Enviar preatendedores
        pmon.setProgress(progress++);
        pmon.setNote("Enviando preatendedores...");
        int numpreat=2;
        if(backup.PATmode==true) numpreat=1;
        for(int i=0;i<numpreat;i++)
        {
            try
            {
                    Device.PATSaveConfig(backup.patConfigs[i]);
                    System.out.println("#Enviando PA "+i+" Enabled: "+backup.patConfigs[i].PATenable);
                    pmon.setProgress(progress++);
            }catch(Exception e){
                    MsgErr("Error enviando PAT "+i);
                    return;
            }
        }
        // Enviar mensajes
        pmon.setNote("Enviando mensajes...");
        pmon.setProgress(progress + numpreat * (2 + Device.PAT_NUM_MSG_SEC));
        for(int i=0;i<backup.patMessages.length;i++)
        {
            try
            {
                    Device.PATSaveAudioHeader(backup.patMessages[i].numPreat, backup.patMessages[i].numMsg, backup.patMessages[i]);	// SIN AUDIO
                    if(backup.patMessages[i].valido==true) Device.PATSaveAudioData(backup.patMessages[i].numPreat, backup.patMessages[i].numMsg,backup.patMessages[i].rawAudioData,backup.patMessages[i].descripcion);	// CON AUDIO
                    pmon.setProgress(progress++);
            }catch(Exception e){
                    MsgErr("Error enviando Mensaje "+i);
                    return;
            }
        }
    }

	/**
	 * Records validity in the local messages array, then MsgChanged sends it to the device.
	 */
	public void updateMsgStatus(int pat,int msg,boolean valid){
		messages[pat][msg].valido=valid;
		MsgChanged(pat, msg);
    }

    /**
     * Bad indices and device errors are only logged.
     */
    @Override
    public void MsgChanged(int pat,int msg){
    	try
    	{
    		boolean enabled=messages[pat][msg].valido;
    		System.out.printf("#MsgChanged:|pat:%d|msg:%d|valido:%b|\n",pat,msg,enabled);
    		Device.PATUpdateMsgInfo(pat, msg, enabled);
    		tree.repaint();
    	}catch(Exception ex){
    		System.out.println("#Error(MsgChanged):|"+ex.getMessage()+"|");
    	}
    }
}
