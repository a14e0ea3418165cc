/*
 * Builds the application's main window: a menu bar whose items all feed one shared ActionListener
 * that picks its branch from the item's action command string, plus a central panel holding the
 * PAForm message manager. Most branches first confirm with the user and check the connection or
 * the synchronization flags kept in static Device fields, then hand the work to PAForm, Device or
 * a dialog. Loading and saving PAB configuration files run on SwingWorker threads behind a
 * progress monitor and report the outcome in a message dialog. The constructor creates connPanel
 * before the menu and before PAForm, because PAForm receives it and several menu branches call it,
 * and it fetches the device configuration once at startup.
 */
package Main;

import PA.PAForm;

import Services.AppAbout;

import UI.CustomProgressMonitor;
import UI.DeviceControl;
import UI.Util;

import app.App;

import hid.mainFrame2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import webupdate.WebUpdateDialog;

/**
 * Main frame that owns the menu bar, the connection panel and the PAForm message manager; every
 * menu branch assumes the constructor has already set connPanel and PAForm.
 */
public class MainForm extends JFrame{

    /**
     * Each HTML_* constant holds the same HTML prompt text that the matching handler also builds
     * inline; Swing renders text that starts with <html> as HTML, so <br> gives line breaks and
     * <b> gives bold.
     */
    public static final String HTML_OPEN_PAB = "<html>Esta operación carga una nueva configuración<br>desde el archivo seleccionado<br>en el administrador de mensajes <b>NexoMSGH</b>.<br><br><font color='black'><b>Para transmitir estos cambios al equipo PRE-AT<br>para cada mensaje, debe utilizar la opción:</font><br><br><font color='gray'>Cargar archivo de audio</font></b><br><br><br></html>";
    public static final String HTML_RCV_PAT_PRG = "<html>Esta operación descarga el contenido completo<br>del equipo PRE-AT en la PC reemplazando<br>los datos que se visualizan actualmente<br>en el administrador de mensajes.<br><br>Pulse OK para comenzar<br>el proceso de descarga completa.<br><br>";
    public static final String HTML_SND_PAT_PRG = "<html>Esta operación carga el contenido completo<br>del equipo PRE-AT desde la PC y reemplaza<br>todos los mensajes cargados previamente.<br><br>Pulse OK para comenzar<br>el proceso de carga completa.<br><br>";
    public static final String HTML_BCK_PAT_PRG = "<html>Esta operación descarga el contenido completo<br>del equipo PRE-AT en la PC reemplazando<br>los datos que se visualizan actualmente.<br>Luego copia la programación completa<br>en un archivo de respaldo.<br><br>Pulse OK para comenzar<br>el proceso de descarga completa desde el PRE-AT<br>y copia de respaldo.<br><br>";
    public static final String HTML_RST_PAT_PRG = "<html>Esta operación carga el contenido completo<br>del equipo PRE-AT desde una copia de respaldo<br>y reemplaza los datos que se visualizan actualmente.<br><br>Pulse OK para comenzar<br>el proceso de restauración y carga completa<br>de la programación en el equipo PRE-AT.<br><br>";
    public static final String HTML_WAV_PAT_PRG = "<html>Utiliza los archivos WAV del backup?<br><br>[<b>SI</b>] Esto significa usar los archivos: msgPPMM.wav (desde la carpeta WAV)<br>[<b>NO</b>] En caso contrario, se usan los archivos originales (desde la carpeta WAV).<br><br>Seleccione una respuesta para comenzar el proceso.<br><br>";

    /**
     * Copied from the constructor's advMode argument.
     */
    private boolean isInAdvancedMode = false;

    /**
     * Alias for this, so anonymous listener classes can pass the frame as a dialog owner without
     * writing MainForm.this.
     */
    JFrame thisFrame = this;

    // GUI
    JPanel mainPanel;
    /**
     * Connection panel shared with PAForm; menu branches call isUSBConnection and tryConnect on it
     * before operations that need the device.
     */
    ConnPanel connPanel;

    JMenuBar menu;
    Component lastSelected;

    /**
     * The field has the same name as its type. In expressions such as PAForm.openConfigData, Java
     * resolves the simple name to this field rather than to the class, so these are instance calls
     * on the manager built in the constructor; only in new PAForm(...) does the name mean the
     * type.
     */
    PAForm PAForm;

    /**
     * Turns off edit mode in the message manager; the RestoreDevice and DeleteDevice branches
     * refuse to run while PAForm.isEditing() is true.
     */
    public void exitEditMode(){
        PAForm.setModoEdicion(false);
    }

    /**
     * Lets the user pick a .pab file, starting in the last used backup folder, and after a warning
     * confirmation loads it into the message manager on a SwingWorker thread. The method returns
     * as soon as the worker is scheduled, so the event thread is not blocked while the file is
     * read, and the result dialogs are shown from the worker thread.
     */
    public void openPAB(final JFrame frame) throws Exception {
      String folder = Device.getBackFolderDefault();

      System.out.println("#backFolder(openPAB):|"+folder+"|");

      // A null name ends the method with no change to the folder or the data.
      final String fName = Util.openFileDialog(folder, "pab",	"Configuración del PRE-AT");
      if( fName != null ) {

          // The folder is stored before the confirmation, so it is remembered even if the user
          // then declines.
          Device.saveBackFolder(fName);

          String msg="<html>Esta operación carga una nueva configuración<br>"+
                     "desde el archivo seleccionado<br>"+
                     "en el administrador de mensajes <b>NexoMSGH</b>.<br>"+
                     "<br><font color='black'><b>Para transmitir estos cambios al equipo PRE-AT<br>"+
                     "para cada mensaje, debe utilizar la opción:</font><br>"+
                     "<br><font color='gray'>Cargar archivo de audio</font></b><br><br><br></html>";

          // Declining the warning returns before any data is read.
          if (!Util.ConfirmWarningDialog(msg, "Abrir archivo de configuración")){return;}

          // doInBackground runs on a worker thread; the empty string it returns is only the
          // worker's result value.
          SwingWorker worker = new SwingWorker() {
              public String doInBackground(){
                  CustomProgressMonitor pmon = null;

                  try {
                      // The monitor uses a 0 to 100 scale and is handed, together with the file
                      // name, to openConfigData.
                      pmon = new CustomProgressMonitor(frame,
                                                       "<html><b>Lectura de datos...",
                                                       "Procesando...",
                                                       0, 100);
                      PAForm.openConfigData(pmon, fName);
                      // The monitor is closed before the success dialog appears, so it does not
                      // stay open behind the modal message.
                      pmon.close();
                      MsgInfo("Los datos de configuración\n"+
                                    "se han cargado exitosamente.\n"
                                    );
                  } catch(Exception ex){
                      pmon.close();
                      System.out.println("#Error(open_pab):|"+ex.getMessage()+"|");
                      // A failed load is logged to standard output and shown through the web error
                      // dialog with the ERROR_PAT_OPEN_CONFIG code and the exception text.
                      MsgErr(DeviceWebInterface.ERROR_PAT_OPEN_CONFIG, ex.getMessage());
                  }//_cea

                  return "";
              }//_cea
          };

          worker.execute();
      }//_fi(fNane)
    }//_openPAB

    /**
     * Follows the same steps as openPAB but uses a save dialog and asks for no confirmation: it
     * picks the target .pab file, stores its folder and writes the manager's configuration on a
     * SwingWorker thread with a progress monitor.
     */
    public void savePAB(final JFrame frame) throws Exception {
      String folder = Device.getBackFolderDefault();

      System.out.println("#backFolder(savePAB):|"+folder+"|");

      // A null name ends the method without saving.
      final String fName = Util.saveFileDialog(folder, "pab",	"Configuración del PRE-AT");
      if( fName != null ) {

          Device.saveBackFolder(fName);

          SwingWorker worker = new SwingWorker() {
              public String doInBackground(){
                  CustomProgressMonitor pmon = null;
                  try {
                      pmon = new CustomProgressMonitor(frame,
                                                       "<html><b>Generando archivo...</b></html>",
                                                       "Procesando...",
                                                       0, 100);

                      // saveConfigData receives the monitor and the target name; when it returns,
                      // the success dialog follows.
                      PAForm.saveConfigData(pmon, fName);
                      pmon.close();
                      MsgInfo("El archivo se ha guardado exitosamente.");
                    }catch (Exception ex) {
                        pmon.close();
                        System.out.println("#Error(save_pab):|"+ex.getMessage()+"|");
                        // A failed save is logged and reported with the ERROR_PAT_SAVE_CONFIG code
                        // and the exception message.
                        MsgErr(DeviceWebInterface.ERROR_PAT_SAVE_CONFIG, ex.getMessage());
                    }
                    // Reached after both the success path and the failure path, so the frame is
                    // made visible again whatever the outcome.
                    frame.setVisible(true);

                    return "";
                }//_cea
          };
          worker.execute();
      }//_fi(fNane)
    }//_savePAB

    public void _backupPAT() {
    }//_backupPAT

    public void _restorePAT() {
    }//_restorePAT

    /**
     * Sets the static Device.preatWAVFromBackUp flag from the user's answer. The SND_PRG branch
     * calls it just before sending, so the choice applies to that transfer.
     */
    public void askWAVFrom(){
        String msg="<html>Utiliza los archivos WAV del backup?<br><br>"+
                   "[<b>SI</b>] Esto significa usar los archivos: msgPPMM.wav (desde la carpeta WAV)<br>"+
                   "[<b>NO</b>] En caso contrario, se usan los archivos originales (desde la carpeta WAV).<br>"+
                   "<br>Seleccione una respuesta para comenzar el proceso.<br><br>";


	// A true answer selects the backup WAV files and any other answer selects the original files;
	// the flag is overwritten on every call.
	if( Util.ConfirmAnswerDialog(msg, "Seleccionar el origen de los datos" ) ){
            Device.preatWAVFromBackUp=true;
        }
        else {
            Device.preatWAVFromBackUp=false;
        }

        System.out.println("#preatWAVFromBackUp:|"+Device.preatWAVFromBackUp+"|");
    }//_askWAVFrom


    /**
     * Builds four menus (Acción, PreAT, Config and Ayuda). Every item registers the same listener
     * al, and the branch that runs is chosen by comparing the item's action command with each
     * string in the if/else chain, so a branch runs only for an exact, case-sensitive match.
     */
    public void createMenu(){

        menu = new JMenuBar();

        // Captured so the anonymous listener can use this frame as a dialog owner and as the
        // target of the close event.
        final JFrame frame = this;

        ActionListener al = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // The selected pattern and message are read from Device at every event, so each
                // command sees the current selection; the audio branches below treat a negative
                // value as nothing selected.
                String command = e.getActionCommand();
                int pat_num = Device.selectedPAT;
                int msg_num = Device.selectedMSG;

                // Exit dispatches WINDOW_CLOSING rather than exiting directly, so the menu takes
                // the same path as the window's close button and ends in the windowClosing
                // listener's System.exit(0).
                if( command.equals("Exit") ) {
                    WindowEvent we = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
                    frame.dispatchEvent(we);
                }
                else
                //open PAB File
                if( command.equals("open_pab") ) {
                    System.out.println("#open_pab");
                    // Exceptions thrown while the open dialog is being set up are only logged;
                    // load errors inside the worker are reported by openPAB itself.
                    try {openPAB(frame);}
                    catch (Exception ex) {
                        System.out.println("Error(openPAB):|"+ex.getMessage()+"|");
                    }
                }
                else
                //save PAB File
                if( command.equals("save_pab") ) {
                    System.out.println("#save_pab");
                    try {
                    System.out.println("#isSynchronized:|"+Device.preatSincronizado+"|");
                    // Saving is only allowed once Device.preatSincronizado is true; otherwise the
                    // user is told to synchronize first and savePAB is never called.
                    if (Device.preatSincronizado){
                        savePAB(frame);
                    }
                    else {
                        MsgErr("<html>Esta operación se habilita después de realizar<br>"+
                               "una <b>sincronización</b> con el equipo.<br></html>");
                    }
                    }
                    catch (Exception ex) {
                        System.out.println("#Error(savePAB):|"+ex.getMessage()+"|");
                    }
                }

                else
                //Invocar RCV_PRG (refresh)
                if( command.equals("Refresh") ) {
                    System.out.println("_menu_refresh_");
                      // Reloads the configuration from the device through the same getPATconfig
                      // call the constructor makes.
                      PAForm.getPATconfig();
                }
                else

                //BackUP/Restore del equipo (Accion/PreAT)
                if( command.equals("BackupPAT") ) {
                    System.out.println("#usr_cmd:_bck_prg_");

                    String msg="<html>Esta operación descarga el contenido completo<br>"+
                               "del equipo PRE-AT en la PC reemplazando<br>"+
                               "los datos que se visualizan actualmente.<br>"+
                               "Luego copia la programación completa<br>"+
                               "en un archivo de respaldo.<br><br>"+
                               "Pulse OK para comenzar<br>"+
                               "el proceso de descarga completa desde el PRE-AT<br>"+
                               "y copia de respaldo.<br><br>";

                    // A return inside actionPerformed only ends the handling of this one event;
                    // the listener stays registered.
                    if (!Util.ConfirmWarningDialog(msg, "Respaldar programación completa")){return;}

                    // The full receive runs first and savePAB afterwards, so the file dialog
                    // follows the download step.
                    PAForm.iterativeProcess("rcv");
                    try{savePAB(frame);}
                    catch (Exception ex) {System.out.println("#Error(backup):|"+ex.getMessage()+"|");}
                }
                else
                if( command.equals("RestorePAT") ) {
                    System.out.println("#usr_cmd:_rst_prg_");

                    String msg="<html>Esta operación carga el contenido completo<br>"+
                               "del equipo PRE-AT desde una copia de respaldo<br>"+
                               "y reemplaza los datos que se visualizan actualmente.<br><br>"+
                               "Pulse OK para comenzar<br>"+
                               "el proceso de restauración y carga completa<br>"+
                               "de la programación en el equipo PRE-AT.<br><br>";

                    if (!Util.ConfirmWarningDialog(msg, "Restaurar programación completa")){return;}

                    // First the user picks and loads the backup file through openPAB (with its own
                    // confirmation), then iterativeProcess("snd") starts the full send to the
                    // device.
                    try{openPAB(frame);}
                    catch (Exception ex) {
                        System.out.println("Error(restore):|"+ex.getMessage()+"|");
                    }
                    PAForm.iterativeProcess("snd");
                }
                else

                // BackUP dispositivo
                if( command.equals("BackupDevice") ) {

                }
                else

                //Restore Device
                if( command.equals("RestoreDevice") ) {
                  // While the manager is in edit mode the operation is refused with an error
                  // message.
                  if (PAForm.isEditing()){
                    MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                  }
                }
                else

                //Delete CV Info
                if( command.equals("DeleteDevice") ) {
                    // The checks run in this order: USB connection, edit mode, the user's
                    // confirmation, then tryConnect. Each failing step returns before the later
                    // ones, and only when all pass is the completion message shown.
                    if (!connPanel.isUSBConnection()){
                        MsgErr("Esta operación sólo es válida mediante la conexión USB.");
                        return;
                    }

                    if( PAForm.isEditing() ) {
                      MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                      return;
                    }

                    String msg="<html><b>Si continúa se borrará toda la información correspondiente a la configuración del equipo.</b><br>"+
                               "Los datos del preatendedor quedarán intactos.<br>"+
                               "Desea continuar?";
                    if (!Util.ConfirmWarningDialog(msg, "Borrar contenidos del Correo de Voz")){return;}
                    // When tryConnect returns false the branch ends with no message of its own
                    // here.
                    if ( !connPanel.tryConnect() ) return;

                    try {
                        MsgInfo("Operación completada. El PRE-AT se está reiniciando.");
                    }catch(Exception ee){MsgErr("Error(RST):|"+ee+"|");}
                }
                else

                //Recibir Programación Completa (Acceso Directo)
                if( command.equals("RCV_PRG") ) {
                  System.out.println("#usr_cmd:_rcv_prg_");

                  String msg="<html>Esta operación descarga el contenido completo<br>"+
                             "del equipo PRE-AT en la PC reemplazando<br>"+
                             "los datos que se visualizan actualmente<br>"+
                             "en el administrador de mensajes.<br><br>"+
                             "Pulse OK para comenzar<br>"+
                             "el proceso de descarga completa.<br><br>";

                  if (!Util.ConfirmWarningDialog(msg, "Descargar programación completa")){return;}

                  // The full receive needs a valid USB check. It runs three steps in order:
                  // processPATSincro, then iterativeProcess("rcv") for the program data, then
                  // processEOFSincro to validate the result. When checkUSB is false nothing
                  // further happens in this branch.
                  boolean valid = Device.checkUSB();
                  if (valid){
                    System.out.println("#insert_sincro");

                    PAForm.processPATSincro();
                    //Program Info
                    PAForm.iterativeProcess("rcv");
                    //Validación de información
                    PAForm.processEOFSincro();
                  }//valid
                }
                else

                //Recibir todo
                if( command.equals("RCV_SINCRO") ) {
                  System.out.println("#usr_cmd:_rcv_sincro_");
                  // Runs the same full receive as invokeRCV_SINCRO, with no confirmation and no
                  // USB check.
                  PAForm.iterativeProcess("rcv");
                }
                else


                //Enviar Programación Completa (Acceso Directo)
                if( command.equals("SND_PRG") ) {
                  System.out.println("#usr_cmd:_snd_prg_");

                  //Confirmar envio
                  String msg="<html>Esta operación carga el contenido completo<br>"+
                             "del equipo PRE-AT desde la PC y reemplaza<br>"+
                             "todos los mensajes cargados previamente.<br><br>"+
                             "Pulse OK para comenzar<br>"+
                             "el proceso de carga completa.<br><br>";

                  if (!Util.ConfirmWarningDialog(msg, "Cargar programación completa")){return;}

                  // The send needs a valid USB check and a prior synchronization. Then the WAV
                  // source question is asked, the device mode is sent, and only after that does
                  // the full send start.
                  boolean valid = Device.checkUSB();
                  if (valid){
                    if (Device.preatSincronizado){
                      askWAVFrom();
                      //Cambiar el mode en el equipo
                      System.out.println("#snd_preat_mode");
                      System.out.println("_change_mode:|"+Device.preatMode+"|");
                      // The boolean mode maps to the argument of st_sendPreatModeInfo: preatMode
                      // true sends 0 and false sends 1.
                      if (Device.preatMode){mainFrame2.st_sendPreatModeInfo(0);}
                      else {mainFrame2.st_sendPreatModeInfo(1);}

                      PAForm.iterativeProcess("snd");
                    }
                    else {
                      MsgErr("<html>Esta operación se habilita después de realizar<br>"+
                             "una <b>sincronización</b> con el equipo.<br></html>");
                    }//else(sincro)
                  }//valid
                }
                else

                //Upload Audio
                if( command.equals("UPLOAD_MSG") ) {
                  System.out.println("#up_msg:|"+pat_num+"|"+msg_num+"|");
                  // Both indices must be zero or more; for example pattern 2 with message -1 shows
                  // the selection error, and nothing is uploaded.
                  if ( (pat_num >= 0) && (msg_num >=0) ) {
                    PAForm.uploadAudio(pat_num,msg_num);
                  }
                  else {
                    MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
                  }
                }
                else

                //Download Audio
                if( command.equals("DOWNLOAD_MSG") ) {
                  System.out.println("#down_msg:|"+pat_num+"|"+msg_num+"|");
                  // Uses the same selection rule as the upload: both the pattern and the message
                  // index must be zero or more before downloadAudio is called.
                  if ( (pat_num >=0) && (msg_num >=0) ){
                    PAForm.downloadAudio(pat_num,msg_num);
                  }
                  else {
                    MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
                  }
                }
                else

                //Reproducir mensaje PRE-AT
                if( command.equals("PLAY_MSG") ) {
                  System.out.println("#play_msg:|"+pat_num+"|"+msg_num+"|");
                  // Plays the message stored on the device for the current selection; when either
                  // index is negative, the selection error is shown instead.
                  if ( (pat_num >= 0) && (msg_num >=0) ){
                    System.out.println("#play_once");
                    PAForm.PrePlayerAudio(null, pat_num, msg_num);
                  }
                  else {
                    MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
                  }
                }
                else

                //Reproducir archivo de audio
                if( command.equals("PLAY_FILE") ) {
                  // Every value passed to the player is derived from the single path returned by
                  // Device.getFilePath: the WAV name, the audio bytes, a DTS string and a DTA byte
                  // array. The fixed values 10, -1, -1 and "audio" are passed as they stand,
                  // whereas PLAY_MSG uses the real selection.
                  try{

                    String filePath = Device.getFilePath();

                    System.out.println("#play_file:|filePath:"+filePath+"|");

                    String fns = "audio";
                    String argFN = Device.getWavNameFromFilePath(filePath);
                    byte ulaw[] = Device.PATGetAudioDataFromFilePath(filePath);
                    int argOP = 10;
                    byte p = -1;
                    byte m = -1;
                    String dts = Device.getDTSFromFilePath(filePath);
                    byte dta[] = Device.getDTAFromFilePath(filePath);

                    System.out.println("#reproducir2:|fn:"+argFN+"|op:"+argOP+"|pat:"+p+"|msg:"+m+"|fns:"+fns+"|dts:"+dts+"|");

                    Device.setAudioPlayer(ulaw, argFN, argOP, p, m, fns, dta);

                  }catch(Exception ex){
                      System.out.println("#Error(play_file):|"+ex.getMessage()+"|");
                      // Any failure while reading the file or starting the player is logged and
                      // shown with the ERROR_PAT_PLAY_FILE code.
                      MsgErr(DeviceWebInterface.ERROR_PAT_PLAY_FILE,ex.getMessage());
                  }
                }
                else

                //Informacion del preat
                if( command.equals("INFO_DEV") ){
                  System.out.println("#_info_dev_");
                  Device.showInfo();

                }
                else


                //Modo PreAT
                if (command.equals("PreatMode")) {
                  System.out.println("#_preat_mode_");
                  try{
                    // Reads the mode from the device and passes it to PAForm; the log line prints
                    // both the value read here and Device.preatMode for comparison.
                    boolean pmode = Device.getPreatStatus();
                    PAForm.updatePATmode(pmode);

                    System.out.println("_MF.pmode:|"+pmode+"|dev.pmode:"+Device.preatMode+"|");

                  }
                  catch(Exception ex){System.out.println("ex(1):|"+ex.getMessage()+"|");}
                }
                else

                //Parametros de configuración
                if (command.equals("Parameters")) {
                  System.out.println("#_device_parameters_");
                  try{
                    // The parameters dialog is built with true and centered on the screen, because
                    // setLocationRelativeTo(null) centers a window on the screen.
                    DeviceParameters dp= new DeviceParameters(true);
                    dp.setLocationRelativeTo(null);
                    dp.setVisible(true);
                  }catch(Exception ex){
                      System.out.println("#Error(parameters):|"+ex.getMessage()+"|");
                  }
                }
                else

                // Configuracion del puerto
                if( command.equals("Config") ) {
                  System.out.println("_pat_config_");
                  // The port dialog is owned by this frame and centered over it.
                  ConfigPanel config = new ConfigPanel(thisFrame);
                  config.setLocationRelativeTo(thisFrame);
                  config.setVisible(true);
                }
                else

                //PAT Delete
                if( command.equals("PAT") ) {
                  System.out.println("_pat_delete_");

                  // Outside a USB connection the branch stops with an error; with USB it only
                  // writes the log line above.
                  if (!connPanel.isUSBConnection()){
                      MsgErr("Esta operación sólo es válida mediante la conexión USB.");
                      return;
                  }
                }
                else

                //PAT Information Report
                if( command.equals("RepGet") ) {
                  // Opens a connection, then reads the firmware version, the serial number and a
                  // list of fatal errors sized by getMaxFatalErrors, reading indices 0 to maxerr-1
                  // (for maxerr 3: entries 0, 1 and 2). Any exception shows an error and returns,
                  // so the report panel opens only after every read has succeeded.
                  String[] s = null;
                  String fwVersion,numSerie;
                  try{
                    if( !connPanel.tryConnect() ) return;
                    fwVersion = Device.getVersion();
                    numSerie = Device.getSerialNumberString();

                    //Lista de errores
                    int maxerr = Device.getMaxFatalErrors();
                    s = new String[maxerr];
                    for (int i=0; i<maxerr; i++){
                      s[i]=Device.getFatalError(i);
                    }//for
                  }
                  catch(Exception ee ) {MsgErr("Error durante comunicación: "+ee.getMessage()); return;}
                  //Mostrar los errores
                  ReportPanel rpanel = new ReportPanel(frame, true, s, numSerie, fwVersion);
                  rpanel.setLocationRelativeTo(frame);
                  rpanel.setVisible(true);
                }//RepGet
                else
                //PAT Remove Information Report
                if( command.equals("RepDel") ) {
                  // The user must confirm and a connection must succeed before clearFatalErrors is
                  // sent; a communication failure is shown with the exception message.
                  String msg="Se borrarán todos los reportes de errores hasta el momento."+
                             "Desea continuar?";
                  if (!Util.ConfirmWarningDialog(msg, "Borrar reporte de errores")){return;}
                  if( !connPanel.tryConnect() ) return;
                  try{
                    Device.clearFatalErrors();
                    MsgInfo("Se ha borrado el historial de reportes de error.");
                  }
                  catch(Exception ee ) {
                    MsgErr("Error durante comunicación: "+ee.getMessage());
                  }
                }

                else
                // Version
                if( command.equals("Version") ) {
                     // The about box is owned by this frame.
                     AppAbout.showAboutBox(thisFrame);
                }

                else
                // Web Link
                if( command.equals("Info") ){
                  System.out.println("_nexo_wtc_");
                  DeviceWebInterface.showWEBInfo();
                }

                else
                // Web update
                if( command.equals("Update") ){
                  // The modal update dialog is given this frame as owner and a new App instance.
                  WebUpdateDialog dlg = new WebUpdateDialog(thisFrame, true,new App());
                  dlg.setLocationRelativeTo(thisFrame);
                  dlg.setVisible(true);
                }

                else
                //Fecha y hora actual
                if( command.equals("GetDateTime") ){
                  // A connection must succeed before the device date and time are read; the value
                  // is shown in bold in an HTML message.
                  if( !connPanel.tryConnect() ) return;
                  try {
                      MsgInfo("<html>Fecha en PBX-PREAT: <b>"+Device.getDateTime()+"</b>");
                  } catch(Exception ee){
                    MsgErr(ee.getMessage());
                  }//_cea

                }

                else

                //Cantidad y Lista de registros de llamadas
                if( command.equals("GetRepCount") ){

                }

                else


                //Selecciona uno de los default
                if( command.equals("ChangeDeviceDefault") ) {

                  // The option dialog shows one button per name from DeviceDefault.getNames. It
                  // returns the index of the chosen button, or JOptionPane.CLOSED_OPTION (-1) when
                  // the dialog is dismissed. That index goes to setDeviceDefault unchanged, so
                  // choosing the second name sends 1.
                  String[] options=DeviceDefault.getNames();
                  int aret = JOptionPane.showOptionDialog(frame, "Seleccionar la configuración", "Seleccionar la configuración",
                                                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                                                            options, null);

                  // A dismissed dialog gives a negative result, which ends the branch before any
                  // connection attempt.
                  if (aret < 0) return;
                  if( !connPanel.tryConnect() ) return;
                  //LLamar al SetDeviceDefault
                  try {
                    Device.setDeviceDefault(aret);
                    MsgInfo("Operación completada.");
                  }catch(Exception ex){MsgErr("Error durante comunicación: "+ex.getMessage());}

                }//if
            }
        };

        // MENU ACCION

        JMenu backup = new JMenu("Acción");
        // The Acción menu holds the PAB open and save items and Salir; the mnemonics make the
        // menus reachable with Alt plus the given letter.
        backup.setMnemonic('a');

        // createImageIcon returns null when the image resource is missing; a JMenuItem given a
        // null icon shows its text only.
        JMenuItem item = new JMenuItem("Abrir archivo PAB",
                            createImageIcon("/images/task1.gif",""));
        item.setToolTipText("Carga la programación desde un archivo PAB");
       	// The order of addActionListener and setActionCommand does not matter, because the command
       	// string is read from the event only when the item fires.
       	item.addActionListener(al);
        item.setActionCommand("open_pab");
        backup.add(item);


        item = new JMenuItem("Guardar en archivo PAB",
                            createImageIcon("/images/h019.gif",""));
        item.setToolTipText("Guarda la configuración en un archivo PAB");
       	item.addActionListener(al);
        item.setActionCommand("save_pab");
        backup.add(item);

        //Separador
        backup.add(new JSeparator());

        item = new JMenuItem("Salir", createImageIcon("/images/exit.png",""));
        item.setToolTipText("Salir de la aplicación");
        item.addActionListener(al);
        item.setActionCommand("Exit");
        item.setMnemonic('x');
        backup.add(item);

        menu.add(backup);


        // MENU PREAT
        JMenu adv = new JMenu("PreAT");
        adv.setMnemonic('P');

        // Each PreAT item's action command selects its branch in al: RCV_PRG for the full receive,
        // UPLOAD_MSG and DOWNLOAD_MSG for single messages, PLAY_MSG, PLAY_FILE and INFO_DEV.
        JMenuItem advItem = new JMenuItem("Traer programación completa", createImageIcon("/images/arrow2down.png",""));
        advItem.setToolTipText("Recibe el contenido completo del equipo");
       	advItem.addActionListener(al);
        advItem.setActionCommand("RCV_PRG");
        adv.add(advItem);

        adv.add(new JSeparator());

        advItem = new JMenuItem("Cargar archivo de audio", createImageIcon("/images/arrow1up.png",""));
        advItem.setToolTipText("Envia el audio de un mensaje individual al PRE-AT");
       	advItem.addActionListener(al);
        advItem.setActionCommand("UPLOAD_MSG");
        adv.add(advItem);

        advItem = new JMenuItem("Descargar archivo de audio", createImageIcon("/images/arrow1down.png",""));
        advItem.setToolTipText("Recibe el audio de un mensaje individual desde el PRE-AT");
       	advItem.addActionListener(al);
        advItem.setActionCommand("DOWNLOAD_MSG");
        adv.add(advItem);

        adv.add(new JSeparator());

        advItem = new JMenuItem("Reproducir mensaje", createImageIcon("/images/PLAY.GIF",""));
        advItem.setToolTipText("Reproduce el mensaje guardado en el equipo");
       	advItem.addActionListener(al);
        advItem.setActionCommand("PLAY_MSG");
        adv.add(advItem);

        advItem = new JMenuItem("Reproducir archivo de audio", createImageIcon("/images/ARROW1.GIF",""));
        advItem.setToolTipText("Reproduce el audio contenido en un archivo");
       	advItem.addActionListener(al);
        advItem.setActionCommand("PLAY_FILE");
        adv.add(advItem);

        adv.add(new JSeparator());

        advItem = new JMenuItem("Información PREAT", createImageIcon("/images/usb.png",""));
        advItem.setToolTipText("Presenta la información del preat");
       	advItem.addActionListener(al);
        advItem.setActionCommand("INFO_DEV");
        adv.add(advItem);





        menu.add(adv);


        // MENU DE CONFIG
        JMenu cfg_menu = new JMenu("Config");
        // The Config menu opens the parameters dialog and the port configuration panel.
        cfg_menu.setMnemonic('C');

        //Parameters
        JMenuItem cfgItem = new JMenuItem("Parámetros",
                            createImageIcon("/images/task4.gif",""));
        cfgItem.setToolTipText("Muestra los parámetros de configuración");
       	cfgItem.addActionListener(al);
        cfgItem.setActionCommand("Parameters");
        cfg_menu.add(cfgItem);


        //Separador
        cfg_menu.add(new JSeparator());

        //Port
        cfgItem = new JMenuItem("Puerto",createImageIcon("/images/tools.png",""));
        cfgItem.setToolTipText("Permite verificar la comunicación con el equipo");
       	cfgItem.addActionListener(al);
        cfgItem.setActionCommand("Config");
        cfg_menu.add(cfgItem);

        menu.add(cfg_menu);

        // Ayuda
        JMenu ayuda = new JMenu("Ayuda");
        // The Ayuda menu holds the version box, the update dialog and the online information link.
        ayuda.setMnemonic('y');

        JMenuItem ayudaItem= new JMenuItem("Versión",	createImageIcon("/images/version.gif",""));
        ayudaItem.setToolTipText("Muestra la versión de software");
       	ayudaItem.addActionListener(al);
        ayudaItem.setActionCommand("Version");
        ayuda.add(ayudaItem);

        ayudaItem= new JMenuItem("Actualizar", createImageIcon("/images/update.png",""));
        ayudaItem.setToolTipText("Permite actualizar la aplicación");
       	ayudaItem.addActionListener(al);
        ayudaItem.setActionCommand("Update");
        ayuda.add(ayudaItem);

        ayudaItem= new JMenuItem("Info on-line", createImageIcon("/images/info.gif",""));
        ayudaItem.setToolTipText("Accede a la información publicada en la web");
       	ayudaItem.addActionListener(al);
        ayudaItem.setActionCommand("Info");
        ayuda.add(ayudaItem);

        menu.add(ayuda);


        // PUT MENU
        this.setJMenuBar(menu);
    }//_createMenu


    /** Add listener to exit application when main window is closed */
    private void addWindowCloseListener() {
        // Closing the main window ends the whole JVM through System.exit(0), which also stops any
        // SwingWorker that is still running; the Exit menu item reaches this listener through the
        // dispatched WINDOW_CLOSING event.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);  // app cerrada desde ventana principal
            }
        });

        // Without DO_NOTHING_ON_CLOSE the JFrame default, HIDE_ON_CLOSE, would also act on close;
        // with it, the listener above alone decides what happens.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // escuchamos nostros
    }

    /**
     * Public entry point for the same full receive that the RCV_SINCRO command starts.
     */
    public void invokeRCV_SINCRO() {
      PAForm.iterativeProcess("rcv");
    }//_invokeRCV_SINCRO



    /**
     * Registers the frame with DeviceControl, sets up closing and the window icon, then creates
     * connPanel, the menu and PAForm. PAForm must come after connPanel because it receives that
     * panel. After PAForm is created, the configuration is fetched once and the panel is placed in
     * the frame's center. Exceptions from these steps propagate to the caller.
     */
    public MainForm(boolean advMode) throws Exception {

        System.out.println("_mainform:started");
        DeviceControl.setMainForm(this);

        // set
        isInAdvancedMode = advMode;

        // window close and icon
		addWindowCloseListener();
        // The tray icon resource must be on the classpath, because getImage is called directly on
        // the value createImageIcon returns.
        setIconImage( createImageIcon("/images/tray0.gif", "pat").getImage());

        // Connection
		connPanel = new ConnPanel();

        // Menu
        createMenu();

        // create mainPanel
        mainPanel = new JPanel();
        // Keeps the panel's current font family but sets it to bold at 12 points.
        mainPanel.setFont(new Font(mainPanel.getFont().getFontName(),Font.BOLD,12));
        

        // The manager gets this frame and the shared connection panel, and its configuration is
        // loaded immediately afterwards.
        PAForm = new PAForm(this,connPanel);
        PAForm.getPATconfig();

        // A JPanel uses FlowLayout by default, and FlowLayout ignores the name string given to
        // add(String, Component), so the manager is simply added as the panel's only child.
        mainPanel.add("Preatendedor", PAForm);

        // JFrame.add places the panel in the content pane, whose default layout is BorderLayout.
        add(mainPanel,BorderLayout.CENTER);

    }//_MainForm


    // Returns an ImageIcon, or null if the path was invalid.
    protected ImageIcon createImageIcon(String path,
    									String description) {
        // The leading slash makes getResource resolve the path from the classpath root rather than
        // from this class's package.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Error display variant that passes a numeric code and the message text to
     * DeviceWebInterface.showErrorDialog.
     */
    private void MsgErr(int web_code, String err){
      DeviceWebInterface.showErrorDialog(web_code, err);
    }//_MsgError

    /**
     * A plain modal error dialog; the null parent centers it on the screen rather than on this
     * frame.
     */
    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(null,
                err,
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }//MsgError

    /**
     * A modal information dialog, also centered on the screen because of the null parent.
     */
    private void MsgInfo(String err) {
        JOptionPane.showMessageDialog(null,
                                            err,
                                            "Información",
                                            JOptionPane.INFORMATION_MESSAGE );
    }//MsgInfo

    /**
     * Gets the support page address from DeviceWebInterface and shows it in an information dialog
     * titled NexoMSGH.
     */
    public void MsgErrWeb(String err) {
      String url=DeviceWebInterface.getHTMLSupportInfo();

      DeviceWebInterface.showURLInfoDialog(url,
                                           "NexoMSGH",
                                           JOptionPane.INFORMATION_MESSAGE);
    }//_MsgErrWeb


}//_Class
