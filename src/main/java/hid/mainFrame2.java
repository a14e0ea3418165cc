/*
 * A Swing frame that runs one transfer with a USB-attached device and reports the result in
 * dialogs. A constructor checks for the USB library, stores the slot numbers and file path in
 * static fields, builds the form, and lets setDataOnComponents start the operation chosen by
 * _Main.argOperation. Every exchange starts with a one-byte command, and most exchanges continue
 * in 64-byte chunks with a one-byte OK (0) handshake. The static protocol routines
 * (EscribirMensaje, LeerMensaje, writeInfo and the others) run on SwingWorker threads and fill
 * shared static state (prenum, msgnum, fns, dts, dta, wdata_len). FinEscribir and FinLeer then
 * read that state to update Device, save files and re-enable the frame, and many paths end the
 * process with System.exit.
 */
package hid;

import Main.AudioConv;
import Main.Device;
import Main.DeviceWebInterface;
import Main.myCast;

import PA.MyProgressListener;
import UI.CustomProgressMonitor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

/// clase para la comunicacion con la placa por USB
public class mainFrame2 extends JFrame {
	
      static final long serialVersionUID = -65524L;
      ///////////////////// argumentos de la linea de comando: init
      public static MyProgressListener  frameToNotify;
      /**
       * Path of the audio or data file. getAudioName and convertAudioData read it, FinLeer passes
       * it to the audio player, and getIDFromExtension chooses the read length from its extension.
       */
      public static String  argFilename = "";
      /**
       * Operation code, checked by FinEscribir (11) and FinLeer (10) to decide whether Device's
       * audio header is updated.
       */
      public static int     argOperation = 0;
      /**
       * Slot numbers sent in the info and header chunks of message transfers; Device entries are
       * addressed with each value minus one.
       */
      public static byte    prenum=0;
      public static byte    msgnum=0;
      ////// informacion del audio
      public static byte[]  dta = new byte[14];
      /**
       * Text form of the date/time, set by getDateTimeArray on write and by processHeader on read.
       */
      public static String  dts;
      /**
       * Up to 16 bytes of the audio name read from a downloaded header; processHeader replaces it
       * with a fresh zeroed array each time.
       */
      public static byte[]  fna = new byte[16];
      /**
       * Audio name without extension. It is set from the file name on write and from the header on
       * read, and FinEscribir/FinLeer append ".wav" when they update Device.
       */
      public static String  fns;
      /**
       * Length of the converted μ-law data last sent by EscribirMensaje. FinEscribir uses it, and
       * the failure path resets it to 0.
       */
      public static int     wdata_len = 0;
      public              String licenseString;
      public              int    componentCode;

      /**
       * Set to true by waitForRsp when the device answers 2 or 3; nothing in this class clears it.
       */
      public static boolean errorCondition = false;
      /**
       * System.nanoTime() mark taken by sync(0); getElapsedTime measures from it.
       */
      public static long beg_time = 0;
      /**
       * Returns false instead of throwing when the port cannot be opened. The error text matches
       * the one getWebCode looks for, so the dialog carries web code 452.
       */
      boolean openUSB(){
        try{    
       	USBConn.openUSB();
       	    return true;
        }catch(Exception ex){
            MsgErr("Error de comunicación:\n" +
              "No se puede abrir el puerto USB.\n\n" +
              "Asegúrese que el cable de comunicación\n" +
              "USB está conectado y que el equipo\n" +
              "está encendido.\n");          
           return false;
        }
        
      }

      
    /** Creates new form mainFrame */
    public mainFrame2(  String fname,     int op,     int pre, int msg, MyProgressListener frame_to_notify)  throws Exception {
 	       // If the library check fails, the process exits with status 1 before any field is set.
 	       // Any later exception, including one from the operation started by setDataOnComponents,
 	       // is rethrown with the prefix "#Error3_USB:". Note that op is stored in argOperation,
 	       // but the dispatch reads _Main.argOperation.
 	       try{    
              if(!USBConn.libraryFound()){
                  MsgErr("Error de configuración:\nNo se encontró en el directorio de la aplicación\n" +
                             "o no es un módulo Win32 válido: biblioteca de\n" +
                             "enlace dinámico para comunicación USB.\n" +
                             "[Archivo: LibusbJava.dll]\n\n" +
                             "Consultar la documentación de referencia\n" +
                             "o de ayuda para corregir este error.\n");
                 System.exit(1);
              }     
	        frameToNotify = frame_to_notify;
	        argFilename = fname;     argOperation = op;  
	        prenum = (byte)pre; msgnum = (byte)msg;   
	        System.out.println("_beforeFull:"+"|fn:"+argFilename+"|op:"+argOperation+"|pre:"+prenum+"|msg:"+msgnum+"|");
	        // Must come before setDataOnComponents, which sets text and visibility on the
	        // components created here and may start a transfer right away.
	        initComponents();
	        setDataOnComponents();
           }catch(Exception ex){
               String error_str =  "#Error3_USB:"+ex.getMessage();
               System.out.println(error_str);
               throw new Exception(error_str);                
           }
    }  
    
    ///////
    /** Creates new form mainFrame */
    public mainFrame2(   int  pre, int msg){
    	// Takes the file path and operation from _Main instead of from parameters. Exceptions are
    	// only printed, so a failed start still returns a constructed frame.
    	try{    
            if(!USBConn.libraryFound()){
                MsgErr("Error de configuración:\nNo se encontró en el directorio de la aplicación\n" +
                           "o no es un módulo Win32 válido: biblioteca de\n" +
                           "enlace dinámico para comunicación USB.\n" +
                           "[Archivo: LibusbJava.dll]\n\n" +
                           "Consultar la documentación de referencia\n" +
                           "o de ayuda para corregir este error.\n");
               System.exit(1);
            }    	    
	 	   // Copied into the static fields so that FinEscribir, FinLeer and the audio helpers see
	 	   // the same values the dispatch uses.
	 	   String  fname = _Main.argFilename;
          int       op = _Main.argOperation;
          argFilename = fname;     argOperation = op;  
          prenum = (byte)pre; msgnum = (byte)msg;   
          System.out.println("_beforeInit:"+"|pre:"+prenum+"|msg:"+msgnum+"|");
          initComponents();
          setDataOnComponents();
     }catch(Exception e){
               System.out.println ("Error3:"+e.getMessage());
     }
    }
    /** Creates the module without a form, only checking the USB library */
    public mainFrame2(boolean isSNumberManager){
    	// Only checks for the USB library and builds no form components. st_sendPreatModeInfo uses
    	// this form, so its methods must not touch the text fields or buttons.
    	try{
            if(!USBConn.libraryFound()){
                MsgErr("Error de configuración:\nNo se encontró en el directorio de la aplicación\n" +
                           "o no es un módulo Win32 válido: biblioteca de\n" +
                           "enlace dinámico para comunicación USB.\n" +
                           "[Archivo: LibusbJava.dll]\n\n" +
                           "Consultar la documentación de referencia\n" +
                           "o de ayuda para corregir este error.\n");
               System.exit(1);
            }     	    
	 	   System.out.println("_beforeInitAsProcess");
     }catch(Exception e){
    	 System.out.println("Error3:"+e.getMessage());
     }
    }
    
    /** Configures the components and starts the operation selected by _Main.argOperation. */
    private void setDataOnComponents() throws Exception{
        // Each operation block hides the field and button it does not need and starts its transfer
        // immediately. The codes are tested one by one, so a single block runs, and an unlisted
        // code leaves the plain form. The codes are: -1 ping, 0 configuration read, 10 message
        // read, 1 configuration write, 11 message write, 2 info read, 3/5/7/9 info writes, 19
        // license, and 99 license editor.
        setTitle("Módulo de Comunicación USB-HID");
        butPing.setText("Test de Comunicación");
        //////////
        if( _Main.argOperation == -1 ) {
            txtSaveProg.setVisible(false); 
            butRxProg.setVisible(false); 
            txtLoadProg.setVisible(false);
            butSendProg.setVisible(false); 
            // The ping handler exits the process itself after its dialog (0 on success, 5 on
            // failure).
            butPingActionPerformed(null);   
        }
        if( _Main.argOperation == 0 ) {
           txtSaveProg.setText( _Main.argFilename );
           txtSaveProg.setEditable(false);
           txtLoadProg.setVisible(false); 
           butSendProg.setVisible(false); 
           butRxProgActionPerformed(null);
        }
        if( _Main.argOperation == 10 ) {    /// rx-Mensaje
           txtSaveProg.setText( _Main.argFilename );
           txtSaveProg.setEditable(false);
           txtLoadProg.setVisible(false); 
           butSendProg.setVisible(false); 
        	// Unlike the button handlers, the message operations run without a stored event;
        	// receiveMsgAction saves to the path placed in txtSaveProg just above.
        	receiveMsgAction(); 
        }  
        /////////
        if( _Main.argOperation == 1 ){ 
           txtLoadProg.setText( _Main.argFilename );
           txtLoadProg.setEditable(false);
           txtSaveProg.setVisible(false); 
           butRxProg.setVisible(false);  
           butSendProgActionPerformed(null); 
        }
        if( _Main.argOperation == 11 ){      //// tx-Mensaje
            txtLoadProg.setText( _Main.argFilename );
            txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); 
            butRxProg.setVisible(false);  
            // sendMsgAction throws when USB cannot be opened, and the exception propagates through
            // this method to the calling constructor.
            sendMsgAction(); 
        }        
        ///////////
        if( _Main.argOperation == 2 ){ 
        	  txtSaveProg.setText( _Main.argFilename ); 
            txtSaveProg.setEditable(false);
            txtLoadProg.setVisible(false); 
            butSendProg.setVisible(false);  
         	butRxInfoActionPerformed(null);
        }        
        if( _Main.argOperation == 3 ){ 
           txtLoadProg.setText( _Main.argFilename );
           txtLoadProg.setEditable(false);
           txtSaveProg.setVisible(false); 
           butRxProg.setVisible(false);  
           butTxInfoActionPerformed(null,3); 
        }
        if( _Main.argOperation == 5 || _Main.argOperation == 7 || _Main.argOperation == 9){ 
            txtLoadProg.setText( _Main.argFilename );  
            txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); 
            butRxProg.setVisible(false);  
        	int op_code = _Main.argOperation;
            // The operation code goes straight to writeInfo as id_cmd, which picks SETSERIALNUMBER
            // (5), SETCIDLICENSE (7) or SETNETPROLICENSE (9).
            butTxInfoActionPerformed(null,op_code);   //// tx-codigo: numero serie      
        }
        if( _Main.argOperation == 19 ){ 
           txtLoadProg.setText( _Main.argFilename );  
           txtLoadProg.setEditable(false);
           txtSaveProg.setVisible(false); 
           butRxProg.setVisible(false);  
           int     op_code = 9;
           String  lic = _Main.licenseStr;
           // Sends the license string from _Main through writeInfo id 9; a malformed string ends
           // the process with status 6.
           sendLicenseInfo(lic);            ///// tx-codigo: licencia
        }
        if( _Main.argOperation == 99 ){ 
            txtLoadProg.setText( _Main.argFilename );  
            txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); 
            butRxProg.setVisible(false); 
            MsgInfo("Administrador de Licencias");
            ClientEditor.main(null);
            System.out.println("license:|"+licenseString+"|"+componentCode+"|");
            // Ends the process right after the editor call returns and the values are printed.
            System.exit(0);
        }     
    }
    
    /**
     * Single-byte command codes. One is written as the first byte of each exchange, and the device
     * acknowledges with USBCMD_OK, whose value 0 is also what waitForOk expects.
     */
    final static public byte USBCMD_OK = myCast.intToByte(0);
    //// comandos USB test    
    final static public byte USBCMD_PING = myCast.intToByte(0xa);
    final static byte USBCMD_WRITECONFIG = myCast.intToByte(0xb);
    final static byte USBCMD_READCONFIG = myCast.intToByte(0xc);
    /// comandos informacion
    final static public byte USBCMD_GETINFO = myCast.intToByte(0x14);
    final static byte USBCMD_SETDATETIME = myCast.intToByte(0x15);
    final static byte USBCMD_SETSERIALNUMBER = (byte)myCast.intToByte(0x16);
    /// modo de configuracion inicial
    final static byte USBCMD_GETPREATMODE = myCast.intToByte(0x1f);
    final static byte USBCMD_SETPREATMODE = myCast.intToByte(0x20);    
    //////// codigo de CIDlicencia
    final static byte USBCMD_SETCIDLICENSE = (byte)myCast.intToByte(0x28);
    final static byte USBCMD_GETCIDLICENSE = (byte)myCast.intToByte(0x29);    
    final static byte USBCMD_SETNETPROLICENSE = (byte)myCast.intToByte(0x2a);
    final static byte USBCMD_GETNETPROLICENSE = (byte)myCast.intToByte(0x2b);    
    ////// reinicio del equipo
    final static byte USBCMD_RESTART_PBX = myCast.intToByte(0x32);
    /////// mensajes grabados
    final static byte USBCMD_WRITEMSG = myCast.intToByte(0x3c);
    final static byte USBCMD_READMSG = myCast.intToByte(0x3d);
    
    /**
     * Upper bound (65536 bytes) checked before a configuration or info read is started.
     */
    final static int flashSize = 1024*64;
    /**
     * Size of every data block on the link. Transfers send length/64 full chunks plus one shorter
     * chunk for any remainder.
     */
    final static int chunkSize = 64;
    
    /**
     * Passed as the timeout argument of every USBConn write (TxTimeout) and read (RxTimeout);
     * waitForOk reads with TxTimeout.
     */
    final static int TxTimeout = 20000;
    final static int RxTimeout = 20000;
    
    public static boolean gErrorFlag = false;

    /**
     * Reads exactly one byte. A short read or any value other than 0 throws, which aborts the
     * running transfer, since callers do not catch around it.
     */
    public static void waitForOk() throws Exception
    {	
		byte[] data = new byte[1];
    	if(USBConn.readBytes(data, 1, 0, TxTimeout) != 1)
    		throw new Exception("Error recibiendo OK");
    	if(data[0] != USBCMD_OK)
    		throw new Exception("OK incorrecto");
    }

    /**
     * Same check as waitForOk, followed by a pause through Device.delay only when the OK was
     * valid.
     */
    public static void waitForOkAndDelay(long ms) throws Exception
    {	
		byte[] data = new byte[1];
    	if(USBConn.readBytes(data, 1, 0, TxTimeout) != 1)
    		throw new Exception("Error recibiendo OK");
    	if(data[0] != USBCMD_OK)
    		throw new Exception("OK incorrecto");
    	Device.delay(ms);
    }

    // retorna un valor de resultado segun los errores que se producen en display
    public static int waitForRsp() throws Exception
    {	
    	int retValue = 0;
		byte[] data = new byte[1];
    	if(USBConn.readBytes(data, 1, 0, TxTimeout) != 1)
    		throw new Exception("Error recibiendo RSP");
    	retValue = data[0];
    	System.out.printf("RSP:|%X|\n" , retValue);
    	if( retValue == (int)0x03){
    		  errorCondition = true;
    		  System.out.println("El equipo ya tiene programado el número de serie");            
    	      UICore.MsgErr("El equipo ya tiene programado el número de serie");    		  
    	}
    	if( retValue == (int)0x02){
  		  errorCondition = true;
  		  System.out.println("El equipo no está inicializado");            
  	      UICore.MsgErr("El equipo no está inicializado");  
    	}       	
    	return retValue;
    }
    
    //// Test de enlace
    public void usbPing(){
        if(!openUSB()) return;
    	System.out.println("_usbtest");
       try{
    	  Ping();
       }catch(Exception e){
    	 System.out.println("_usbtest:failed");
         MsgErr("Operación terminada: Verificación del enlace de datos.\n\n" +
  			    "Test de comunicación: falla\n\n" +     
                e.getMessage() );
         return;
        }   
       System.out.println("_usbtest:ok");
       MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n" +
 			    "Test de comunicación: OK\n\n" );        	    
    }
    /**
     * Reports a result obtained earlier, for example from getPingResponse. On false it always
     * shows the cannot-open-port text, whatever the cause was.
     */
    public void showPingResponse(boolean ping_rsp, Exception ex){
    	if( ping_rsp == true ){
        	System.out.println("_usbtest:ok");
        	MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n" +
     			    "Test de comunicación: OK\n\n" );
    	}else{
    		System.out.println("_usbtest:failed");
            MsgErr("Error de comunicación:\n" +
                  "No se puede abrir el puerto USB.\n\n" +
                  "Asegúrese que el cable de comunicación\n" +
                  "USB está conectado y que el equipo\n" +
                  "está encendido.\n");
    	}
    }
    /**
     * Gives a ping result without a result dialog: true only if the port opened and the OK
     * arrived. A failure to open still shows openUSB's error dialog.
     */
    public boolean getPingResponse(){
    	boolean ping_rsp = false;
        if(!openUSB()) return ping_rsp;
        try{
      	   Ping(); 
      	   ping_rsp = true;
         }catch(Exception ex){
   	      System.out.println("_getPingRSP:failed");
   	      return ping_rsp;
       }   
       System.out.println("_getPingRSP:ok");
       return ping_rsp;
    }
    
    /**
     * The smallest complete exchange: one command byte, then waitForOk throws if the reply is
     * missing or not 0.
     */
    public static void Ping() throws Exception
    {
    	byte[] data = new byte[1];
    	data[0] = USBCMD_PING;
    	USBConn.writeBytes(data, data.length, 0, TxTimeout);
    	waitForOk();		
    }
    //////////////////////// misceláneos
    public static void setCurrentTime(){
    	  beg_time = System.nanoTime();
    }
    /**
     * Returns whole milliseconds since setCurrentTime; for example, 2,500,000,000 ns elapsed gives
     * "2500".
     */
    private static String getElapsedTime(){
  	      long end_time = System.nanoTime();
  	      String ct = String.format("%d",(end_time-beg_time)/1000000);
  	      return ct;
    }
    /**
     * Formats the current local time as 2+2+4+2+2+2 = 14 digits, so the default-charset bytes are
     * 14 long, matching header bytes 48–61. It also stores the text in dts.
     */
    private static byte[] getDateTimeArray(){
    	  DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
          Date date = new Date();
          dts = dateFormat.format(date);
          System.out.println("dts:<"+dts+">");
          byte[] dta = dts.getBytes();
          return dta;
    }
    /////////////////// conversión de datos de audios
    public static String getAudioName(){ 	  
    	 String a_name="";
  	     int idx_slash=    argFilename.lastIndexOf("/");
  	     int idx_point =   argFilename.lastIndexOf(".");
  	     a_name = argFilename.substring(idx_slash+1,idx_point); 
  	     System.out.println("#getAudioName:|"+argFilename+"|"+a_name+"|");
  	     return a_name;
    }
    
    ///// procesa el archivo wave a uLaw
    public static byte[] convertAudioData() throws Exception{
         short[] pcm = AudioConv.getLinearFromWav(argFilename); //lee de archivo
         pcm = AudioConv.normalizeLinearPCM(pcm); 
         byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);
         ulaw = AudioConv.roundUlawToUpper(ulaw,Device.FLASH_SECTOR_SIZE);
         System.out.println("#convertAudioData:|"+
         argFilename+
                                          "|pcm:"+pcm.length+
                                         "|ulaw:"+ulaw.length+
       					                   "|");          
        // Also writes the converted data to wav/audio_ulaw.wav on every call; a failure here
        // throws and aborts the upload.
        AudioConv.saveULawToFile("wav/audio_ulaw.wav", ulaw);  ///// test
        return ulaw;
    }
    //////////////////////// relojes y pausas
    public static void delay(long ms){
       try { Thread.sleep(ms); } 
       catch (InterruptedException ex) {
    	   System.out.println("#Error(delay):|"+ex.getMessage()+"|");
       }          	
    }
    /**
     * Step hook for the message upload. Index 0 starts the timer, and every other index prints the
     * elapsed milliseconds. Index 2 also sleeps 3000 ms, which gives the device time after the
     * info chunk before the next OK is read. Indexes above 9 (the per-chunk 10+i and the final
     * 1000) only print.
     */
    public static void sync(int idx){
    	if(idx==0){
    	   setCurrentTime();
    	   return;
    	}   	
      System.out.println("__sync:|"+ idx+"|"+getElapsedTime()+"|"); 
      if(idx>9) return;
      if(idx==2){
    	  delay(3000);
          return;
      }
      if(idx==3){
          //// dummy synch
    	  return;
      }
    }
    //////////////// transferencia de mensaje
    public static void EscribirMensaje(byte[] data , CustomProgressMonitor pm) throws Exception
    {   
    	int i=0;
    	int j=0;
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        ////// info msg
        byte[] info = new byte[chunkSize];
        byte[] empty = new byte[chunkSize];
        byte[] header1 = new byte[chunkSize];
        /////
        cmd[0] = USBCMD_WRITEMSG;
        ///////////// audio file: conversion
        data = convertAudioData(); //// convierte datos
        // Kept in a static field so FinEscribir can record the length in Device after the
        // transfer.
        wdata_len = data.length;
        //////// 
        int tsize = data.length + 256;
        // size[] holds tsize least significant byte first; for 8448 that is 00 21 00 00. The info
        // and header chunks copy it in reverse (big-endian).
        size[0] = myCast.intToByte((tsize >> 0) & 0xff);
        size[1] = myCast.intToByte((tsize >> 8) & 0xff);
        size[2] = myCast.intToByte((tsize >> 16) & 0xff);
        size[3] = myCast.intToByte((tsize >> 24) & 0xff);
        // The progress maximum counts full chunks only. A residual chunk can therefore set
        // progress one step past the loop count, still within the five spare steps.
        pm.setMaximum(5 + (data.length / chunkSize));  
        pm.setProgress(1);
        sync(0);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();  
        ///
        sync(1);
        pm.setProgress(2);
        System.out.printf("_wrtMSG:|pre:%02X|msg:%02X|len:%d|\n",prenum,msgnum,tsize); 
       // wrt:info[0-8]
        info[0] = 0x55;
        info[1] = (byte)(0xaa);
        info[2] = (byte)(0xa0);
        info[3] = prenum;
        info[4] = msgnum;        
        info[5] = size[3];
        info[6] = size[2];
        info[7] = size[1];
        info[8] = size[0];  
        for(j=9; j<chunkSize; j++) info[j] = 0;
        for(j=0; j<chunkSize; j++) empty[j] = 0;     
        USBConn.writeBytes(info, info.length, 0, TxTimeout);
        pm.setNote("Procesando datos...");
        //// audio file: data msg header
        sync(2);
        pm.setNote("Configurando enlace...");
        waitForOk();
       // Header chunk layout: "PRESLXMSG" in bytes 0–8, prenum and msgnum in 16–17, the big-endian
       // size in 18–21, the name in 32–47 and the date/time in 48–61. processHeader reads the same
       // offsets on download.
       for(j=0; j<chunkSize; j++) header1[j] = 0;
	   header1[0]  = 'P';     
	   header1[1]  = 'R';
	   header1[2]  = 'E';    header1[3]  = 'S';
	   header1[4]  = 'L';    header1[5]  = 'X';
	   header1[6]  = 'M';    header1[7]  = 'S';
	   header1[8]  = 'G';        
	   header1[16] = prenum;
	   header1[17] = msgnum;
	   header1[18] = size[3];
	   header1[19] = size[2];
	   header1[20] = size[1];
	   header1[21] = size[0];	   
       String an = getAudioName();
       System.out.printf("#_wrtMSG:|pre:%02X|msg:%02X|len:%d|fn:%s|an:%s|\n",prenum,msgnum,tsize,argFilename,an); 
	   byte[] fn = an.getBytes();      	   
	   ///// nombre del audio: 32-47
	   for(j=0; j<16; j++){
		  if(j < fn.length)
			 header1[32+j] = fn[j];
		  else
		     header1[32+j] = 0;
	   }
	   // Stored for FinEscribir, which records the name plus ".wav" in Device for operation 11.
	   fns = an;
	   ///////////////// DATETIME 48-61
	   dta = getDateTimeArray();
	   header1[48] = dta[0]; header1[49] = dta[1]; header1[50] = dta[2];		 
	   header1[51] = dta[3];header1[52] = dta[4]; header1[53] = dta[5];		 
	   header1[54] = dta[6];header1[55] = dta[7]; header1[56] = dta[8];		 
	   header1[57] = dta[9];header1[58] = dta[10]; 
	   header1[59] = dta[11]; header1[60] = dta[12]; header1[61] = dta[13];
	   //////// wrt:header1
       USBConn.writeBytes(header1, header1.length, 0, TxTimeout);
       pm.setNote("Enviando...");
       sync(3);
       waitForOk();     
       ////// wrt: empty0
       USBConn.writeBytes(empty, empty.length, 0, TxTimeout);   
       sync(4);
       waitForOk();     
       ////// wrt: empty1
       USBConn.writeBytes(empty, empty.length, 0, TxTimeout);
       sync(5);
       waitForOk();
       ////// wrt: empty2
       USBConn.writeBytes(empty, empty.length, 0, TxTimeout);
       //////////////////////////// tx: data envio
       for(i=0; i<data.length / chunkSize; i++){
	       	sync(10+i);
	        waitForOk();
	        pm.setProgress(3+i);
	        USBConn.writeBytes(data, chunkSize, i * chunkSize, TxTimeout);
	    	System.out.println("_txdataMSG|i:"+i + 
				                "|size:" + chunkSize + "|:OK");        	
       }
       if(data.length % chunkSize != 0){
	        waitForOk();
	        pm.setProgress(3+i);
	        USBConn.writeBytes(data, data.length % chunkSize, i * chunkSize, TxTimeout);
	    	System.out.println("_txdataMSG|i:"+i + 
        			           "|size:" + data.length % chunkSize + "|:OK");        	
       }	 
	   // Index 1000 only prints the total elapsed time; the following OK confirms the device
	   // accepted the whole message.
	   sync(1000);    ///////////////// sync final
       waitForOk();
    }    
    
    //////////////// transferencia de configuración
    public static void EscribirConfiguracion(byte[] data , CustomProgressMonitor pm) throws Exception
    {  
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        
        cmd[0] = USBCMD_WRITECONFIG;
        size[0] = myCast.intToByte((data.length >> 0) & 0xff);
        size[1] = myCast.intToByte((data.length >> 8) & 0xff);
        size[2] = myCast.intToByte((data.length >> 16) & 0xff);
        size[3] = myCast.intToByte((data.length >> 24) & 0xff);
        
        pm.setMaximum(5 + (data.length / chunkSize));  
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();        
        pm.setProgress(2);
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
    
        int i;
        for(i=0; i<data.length / chunkSize; i++)
        {
        	waitForOk();                  
            pm.setProgress(3+i);
            USBConn.writeBytes(data, chunkSize, i * chunkSize, TxTimeout);
        	System.out.println("_txdataCFG|i:"+i + 
        			           "|size:" + chunkSize + "|:OK");        	
        }
        // The residual chunk gets its own preceding OK, so the device acknowledges every block,
        // including the length block.
        if(data.length % chunkSize != 0){
        	waitForOk();                  
            pm.setProgress(3+i);
            USBConn.writeBytes(data, data.length % chunkSize, i * chunkSize, TxTimeout);
        	System.out.println("_txdataCFG|i:"+i + 
        			           "|size:" + data.length % chunkSize + "|:OK");        	
        }
        waitForOk();
    }
    
    /**
     * Prints each byte as two hex digits separated by '|' and ends the line; used after info
     * writes.
     */
    public static void showDataSent(byte[] data){
    	  for (int i = 0; i < data.length; i++) { System.out.printf("%02X|" , data[i]); }
    	  System.out.println();
    }

    /**
     * Writes one info command chosen by id_cmd: 3 date/time, 5 serial number, 7 and 9 licenses, 11
     * restart, 15 preat mode. Any other id leaves cmd[0] at 0, the same value as USBCMD_OK. Id 5
     * uses waitForRsp and returns its first nonzero reply without sending data; the other ids
     * throw if an OK is missing. After the payload, id 5's second reply is read but not returned.
     */
    public static int writeInfo(byte[] data , CustomProgressMonitor pm,int id_cmd) throws Exception
    {    
    	int retValue = 0;
        byte[] cmd = new byte[1];
        
        if(id_cmd==3) cmd[0] = USBCMD_SETDATETIME;
        if(id_cmd==5) cmd[0] = USBCMD_SETSERIALNUMBER;
        if(id_cmd==7) cmd[0] = USBCMD_SETCIDLICENSE;
        if(id_cmd==9) cmd[0] = USBCMD_SETNETPROLICENSE;
        if(id_cmd==11) cmd[0] = USBCMD_RESTART_PBX;
        if(id_cmd==15) cmd[0] = USBCMD_SETPREATMODE;
        // el reinicio (id_cmd 11) se envia sin datos
        pm.setMaximum(5 + (data == null ? 0 : (int)(data.length / chunkSize)));  
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        ///
        if(id_cmd==5){  
        	retValue = waitForRsp();
        	if(retValue!=0) return retValue;
        }
        else{
           waitForOk();
        }
        // Id 11 ends after the command's OK, which is why restartPBX can pass null. Any other id
        // reads data.length and needs a non-null array.
        if(id_cmd==11) return retValue;
        pm.setProgress(2);
        // An empty payload skips the data write, but the second reply is still awaited.
        if(data.length > 0){
            pm.setProgress(3+0);
            USBConn.writeBytes(data, data.length, 0, TxTimeout);
        	System.out.println("writeInfo|_txinfo|id_cmd:"+id_cmd+"|" + data.length + "|:OK"); 
        	showDataSent(data);
        }           
        if(id_cmd==5){
        	waitForRsp();
        }else{
            waitForOk();
        } 
        return retValue;
    }
    
    ///////// extrae las fecha-hora
    public static String getDateTimeString(byte[] chunkZ)
    { 
	   int i=0;
	   String dt  = "";
	   for(i=0;i<14;i++) { if(chunkZ[i]!=0) dt+=(char)chunkZ[i]; else break; }
       System.out.printf("#getDTS:|%s|\n",dt);
       return dt;       
    }
    /////////  abstraccion de la informacion del audio en memoria
    public static void processHeader(byte[] chunkZ)
    {
       int i=0;  
       String dt=""; String fn="";
       int offset  = 0;
       offset = 32;  //// header_msg
       fna = new byte[16];
       for(i=0;i<16;i++){
      	   if(chunkZ[offset+i]!=0) { fn+=(char)chunkZ[offset+i]; fna[i] = chunkZ[offset+i]; }
      	   else break;
       }
       offset = 48; //// header_msg:fecha_hora
       for(i=0;i<14;i++){
      	   if(chunkZ[offset+i]!=0) { dt+=(char)chunkZ[offset+i];  dta[i] = chunkZ[offset+i]; }
      	   else break;
       }
       fns = fn;
       dts = dt;
       System.out.printf("#procHeader:|%s|%s|\n",fns,dts);
    } 
    
    /**
     * Message download. The numBytes argument is replaced with the length the device reports.
     * After READMSG and its OK, the host sends an info chunk with a zero size, reads a 4-byte
     * big-endian length and answers OK. It then reads the chunks and answers OK after each one.
     */
    public static byte[] LeerMensaje(int numBytes , CustomProgressMonitor pm) throws Exception
    {   
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        /////////////// break stream
        byte[] info = new byte[chunkSize];
        byte[] empty = new byte[chunkSize];
        //
        cmd[0] = USBCMD_READMSG;        
        ///
        pm.setNote("Recibiendo...");
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();        
        pm.setProgress(2);
        System.out.printf("_wrt:pre:|%02X|msg:|%02X|\n",prenum,msgnum);
       // wrt:info[0-8]
        info[0] = 0x55;
        info[1] = (byte)(0xaa);
        info[2] = (byte)(0xa0);
        info[3] = prenum;
        info[4] = msgnum;        
        // The size field is zero on download; the device supplies the real length in the reply
        // read next.
        info[5] = 0;
        info[6] = 0;
        info[7] = 0;
        info[8] = 0;  
        int j; 

        for(j=9; j<chunkSize; j++) info[j] = 0;
        for(j=0; j<chunkSize; j++) empty[j] = 0;
        
        USBConn.writeBytes(info, info.length, 0, TxTimeout);
        /////// recibir tamaño
        if(USBConn.readBytes(size, 4, 0, RxTimeout) != 4)
    	  throw new Exception("Error recibiendo longitud");
        // obtenemos cantidad de bytes de 'size'
        long lnb = 0;
        // size[0] is the most significant byte, matching the big-endian size in the upload chunks:
        // 00 00 21 00 gives 8448.
        lnb += (myCast.byteToInt(size[3]));
        lnb += (myCast.byteToInt(size[2])  * 256);
        lnb += (myCast.byteToInt(size[1])  * 256 * 256);
        lnb += (myCast.byteToInt(size[0])  * 256 * 256 * 256);
        numBytes=((int)lnb);
        System.out.printf("#rcv_len:|%02X|%02X|%02X|%02X|<%d>\n",size[0],size[1],size[2],size[3],numBytes);
        // A first length byte of 2 is taken as no data: numBytes becomes 0 and the empty array is
        // returned after the OK below.
        if(size[0]==2){
             numBytes = 0; //// cero bytes: sin datos
          	System.out.println("#numBytes:zero");
        }    	
        byte[] rxData = new byte[numBytes];
        byte[] chunkZ = new byte[chunkSize];
        // The host acknowledges the length with an OK both when data follows and when it does not.
        cmd[0] = USBCMD_OK;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        if(size[0]==2) {
        	System.out.println("#rxData:null_size"); 
        	return rxData;  /// NULL_SIZE
        }    	
        System.out.println("#setMaximum:|"+(numBytes/chunkSize)+6+"|");
        /////////////// data usando numBytes
        pm.setMaximum(6 + (numBytes/chunkSize));
        pm.setProgress(1);
        //////// rx chunks
        int i; 
    	for(i=0; i<numBytes / chunkSize; i++)
    	{   
    		// Chunk 0 is the header and only feeds processHeader, and chunks 1–3 go to a scratch
    		// buffer. Only chunks 4 and later are stored, at offset i*64, so the first 256 bytes
    		// of the result stay zero. For 8448 bytes that leaves 132 chunks and 8192 stored audio
    		// bytes.
    		if(i==0){
                if(USBConn.readBytes(chunkZ, chunkSize, 0, RxTimeout) != chunkSize)
                  	throw new Exception("Error recibiendo chunk "+i);
                processHeader(chunkZ); ///
    		}else{
    			//// chunks 1-3 se descartan
    			if( i==1||i==2||i==3 ){
    	             if(USBConn.readBytes(empty, chunkSize, 0, RxTimeout) != chunkSize)
                         throw new Exception("Error recibiendo chunk "+i);
    			}else{
    	             if(USBConn.readBytes(rxData, chunkSize, i * chunkSize, RxTimeout) != chunkSize)
                         throw new Exception("Error recibiendo chunk "+i);
    			}
    		}
    		pm.setProgress(3+i);
    		System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK"); /// local
        	// The host answers OK after every chunk, which the device must receive before it sends
        	// the next one.
        	cmd[0] = USBCMD_OK;
        	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);    		
    	}
        //////// rx: residual chunck
       	if(numBytes % chunkSize != 0){
            // The remainder lands right after the last full chunk; for 100 bytes, 36 bytes at
            // offset 64.
            if(USBConn.readBytes(rxData, numBytes % chunkSize, i * chunkSize, RxTimeout) != numBytes % chunkSize)
          	throw new Exception("Error recibiendo chunk "+i);
        	pm.setProgress(3+i);
            System.out.println("_rxdata|" +i+ "|" +numBytes % chunkSize+ "|:OK");  /// local
            ///// sync transfer
          	cmd[0] = USBCMD_OK;
          	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        	
        }
        return rxData;
	}      
    
    /**
     * Configuration download of a length the caller chooses. The host sends READCONFIG, waits for
     * OK, sends the 4-byte length least significant byte first, then reads full chunks and a
     * residual chunk, answering OK after each. Unlike the upload, no final OK comes from the
     * device.
     */
    public static byte[] LeerConfiguracion(int numBytes , CustomProgressMonitor pm) throws Exception
    {
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        
        cmd[0] = USBCMD_READCONFIG;
        size[0] = myCast.intToByte((numBytes >> 0) & 0xff);
        size[1] = myCast.intToByte((numBytes >> 8) & 0xff);
        size[2] = myCast.intToByte((numBytes >> 16) & 0xff);
        size[3] = myCast.intToByte((numBytes >> 24) & 0xff);
         
        pm.setNote("Recibiendo...");
        pm.setMaximum(6 + (numBytes / chunkSize));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
    
        int i; 
    	for(i=0; i<numBytes / chunkSize; i++)
    	{   
            if(USBConn.readBytes(rxData, chunkSize, i * chunkSize, RxTimeout) != chunkSize)
          	  throw new Exception("Error recibiendo chunk "+i);
    		
    		pm.setProgress(3+i);
    		System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK");
        	cmd[0] = USBCMD_OK;
        	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
    	}
       	if(numBytes % chunkSize != 0){
            if(USBConn.readBytes(rxData, numBytes % chunkSize, i * chunkSize, RxTimeout) != numBytes % chunkSize)
          	   throw new Exception("Error recibiendo chunk "+i);
        	pm.setProgress(3+i);
            System.out.println("_rxdata|" +i+ "|" +numBytes % chunkSize+ "|:OK");
          	cmd[0] = USBCMD_OK;
          	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
	}
    
    /**
     * Sends GETPREATMODE and reads numBytes bytes without waiting for an OK first, then answers
     * OK. With numBytes 0 only the command is sent and an empty array is returned.
     */
    public static byte[] readPreatModeInfo(int numBytes) throws Exception
    {
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        
        cmd[0] = USBCMD_GETPREATMODE;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
  
        if(numBytes > 0){
            if(USBConn.readBytes(rxData, numBytes, 0, RxTimeout) != numBytes)
          	  throw new Exception("Error recibiendo info");
    		System.out.println("_rxinfo|"+numBytes+"|:OK");
        	cmd[0] = USBCMD_OK;
        	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
    }
    
    /////// numero de serie
    public static byte[] readInfo(int numBytes) throws Exception
    {
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        
        cmd[0] = USBCMD_GETINFO;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
  
        if(numBytes > 0){
            if(USBConn.readBytes(rxData, numBytes, 0, RxTimeout) != numBytes)
          	  throw new Exception("Error recibiendo info");
    		System.out.println("_rxinfo|"+numBytes+"|:OK");
        	cmd[0] = USBCMD_OK;
        	USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
    }    
    
    /**
     * Runs after message and configuration writes, not after writeInfo. A message write (op 11)
     * updates the Device entry at prenum - 1, msgnum - 1, so slot numbers here are one higher than
     * the Device index.
     */
    void FinEscribir(boolean ok , String datafilename){
 	      // This failure path runs for every caller, including configuration uploads. It clears
 	      // fns, wdata_len and dts and writes those empty values, plus a false message flag, to
 	      // the Device entry for the current slots.
 	      if(ok==false){
 	      	System.out.println("_end_of_writing_");
 	        MsgErr("Comunicación interrumpida: transmisión de datos.\n\n" +
 	               "Se produjo un error durante la transmisión\n" +
 	               "de los datos de configuración.\n\n");
 	        ///////// rollback de la informacion del mensaje
 	        try{
 		    	fns = ""; 		    	
 	            wdata_len = 0; dts = "";  
 		        Device.PATUpdateAudioHeader(prenum - 1,msgnum - 1, fns, wdata_len, dts);
 		        Device.PATUpdateMsgInfo(prenum - 1,msgnum - 1,false);
 		        System.out.println("#ERROR(EndOfWriting):|"+
 		           "fns:"+fns+  "|"+
 		           "playAfterDownload:"+Device.playAfterDownload+"|"+
 		           "dts:"+dts+"|");   
 	          }catch(Exception ex){  System.out.println("Excep(EndOfWriting)"); }        				  
 	      }
 	      else 
 	      {
 	         try{
    		    ////// actualizar informacion de mensajes
 	           int durac = wdata_len / 8000;
   	           System.out.println("#_txd_file:|"+
   	              datafilename+
   	              "|durac:|"+durac+
   	              "|wdata_len:|"+wdata_len+
   	              "|");
  		       // Only a message upload changes Device; a configuration upload keeps the existing
  		       // entry.
  		       if(argOperation == 11) Device.PATUpdateAudioHeader(prenum - 1,msgnum - 1,fns+".wav",wdata_len,dts);
  		       //////////
  		       System.out.println("#EndOfWriting:|"+
  		                                            "fns:"+fns+"|"+
  		                         "playAfterDownload:"+Device.playAfterDownload+"|"+
  		                                        "durac:"+durac+"|"+
  		                                          "dts:"+dts+"|");   			 
 	         }catch(Exception ex){ 	            
 	            MsgErr("Error enviando archivo:\n" +
 	                    datafilename + "\n" + ex.getMessage());
  	            // Returns before re-enabling the frame, so after this error the frame stays
  	            // disabled.
  	            return; 
 	          } 
 	      }
 	      // Undoes the setEnabled(false) done by the worker before the transfer began.
 	      setEnabled(true);
 		  toFront(); 		 
    } 
    
    /**
     * Decodes μ-law bytes to linear PCM and writes them as a WAV file at the given path.
     */
    public static void convertToWav(String wavfile, byte[] ulaw) throws Exception{
            System.out.printf("#convertToWAV:|%s|\n",wavfile);
            short[] pcmAudioData = AudioConv.convertUlawToLinear(ulaw);
            AudioConv.saveLinearToWav(wavfile, pcmAudioData);
    }
    
    //// tratamiento del audio procesado desde el PBX
    void FinLeer(byte[] data , boolean ok){
    	  String dataFilename="";
 	      if(ok==false){ 	    	  
 	    	System.out.println("#Error(FL):|3|"); 
 	     }else{
 	        try{
  		       System.out.println("#ending:|"+
 		                         "datalen:"+data.length+"|"+
	 		                           "dts:"+dts+"|"+
	 		                           "fns:"+fns+"|");   
 	    	 // The path was set by setDataOnComponents from _Main.argFilename for the read
 	    	 // operations.
 	    	 dataFilename = txtSaveProg.getText();
             FileOutputStream ff = new FileOutputStream(dataFilename);
             ff.write(data);
             ff.close();
             int durac = data.length / 8000;
             // A zero-length result, or a read that is not a message, leaves the Device audio
             // header untouched.
             if(data.length > 0 && argOperation == 10){
	  	       Device.PATUpdateAudioHeader(prenum - 1,msgnum - 1,fns+".wav",
	 	    		                       data.length,dts);
             }
             /////
             System.out.println("#EndOfReading:"+
                "fns:|"+fns+"|"+     
                "playAfterDownload:"+Device.playAfterDownload+"|"+
                "durac:"+durac+"|"+
                "dts:"+dts+"|");   
	         /////////////////////// reproducir audio_download
  	         if(Device.playAfterDownload == true){
                 System.out.println("#reproducir1:|"+
                  "fn:"+argFilename+"|"+
                  "op:"+argOperation+"|"+            
                  "pat:"+prenum+"|msg:"+msgnum+"|"+
                  "fns:"+fns+"|"+
                  "dts:"+dts+"|");   			
	        	// Plays the still-encoded μ-law data, together with the slot numbers, name and
	        	// date/time taken from the header.
	        	Device.setAudioPlayer(data,   // ulaw_data
	        			              argFilename, argOperation,
	        			              prenum, msgnum,
	        			              fns, dta);
	         } //// fin: reproducir audio_download
 	    	 // convertToWav gets the same path that just received the raw bytes; butRxProg and
 	    	 // butRxInfo reads keep their raw bytes.
 	    	 if(argOperation == 10) convertToWav(dataFilename, data);
 	       }catch(Exception ex){ 	            
 		      // An exception while saving returns without re-enabling the frame.
 		      MsgErr("Error guardando archivo:\n" +
 		    		  dataFilename + "\n" + ex.getMessage());
 	          return; 
 	       } 	         
  		   System.out.println("#_rxd_file:|"+
  			                   dataFilename+"|"); 
 	      }
 	      //////////
 	      setEnabled(true);
 		  toFront();        	
    }
    
    /**
     * Returns 452 only for the exact cannot-open-port text produced by openUSB and
     * showPingResponse; every other message maps to 451.
     */
    private int getWebCode(String err){
    	   int web_code = 451; /// por defecto
    	   if(err.equals("Error de comunicación:\n" +
               "No se puede abrir el puerto USB.\n\n" +
               "Asegúrese que el cable de comunicación\n" +
               "USB está conectado y que el equipo\n" +
               "está encendido.\n")){
    		      web_code = 452;
    	   }
    	   return web_code;
    }
    /**
     * Errors go through DeviceWebInterface with the web code from getWebCode instead of a local
     * dialog.
     */
    private void MsgErr(String err){
    	int web_code = getWebCode(err); 
        DeviceWebInterface.showErrorDialog(web_code, err);
    }
    /**
     * A modal dialog owned by this frame; the calling thread waits until the user closes it.
     */
    private void MsgInfo(String msg){
    	 JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB",JOptionPane.INFORMATION_MESSAGE);        	    
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        // The form has two path fields and three buttons. setDataOnComponents later hides the pair
        // it does not need and replaces the default texts.
        butSendProg = new JButton();
        butRxProg = new JButton();
        txtLoadProg = new JTextField();
        txtSaveProg = new JTextField();
        butPing = new JButton();

        // Closing the window ends the whole process.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Test de programación");
        setResizable(false);

        butSendProg.setText("Enviar");
        butSendProg.setActionCommand("Enviar datos");
        butSendProg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butSendProgActionPerformed(evt);
            }
        });

        butRxProg.setText("Recibir");
        butRxProg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butRxProgActionPerformed(evt);
            }
        });

        txtLoadProg.setText("tx.824");

        txtSaveProg.setText("rx.824");

        butPing.setText("Ping");
        butPing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butPingActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSaveProg, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(butPing, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(butRxProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(butSendProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(43, 43, 43))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butSendProg, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSaveProg, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butRxProg, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(butPing, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * On success it exits with status 0 after the OK dialog closes, and on a ping failure with
     * status 5. If the port cannot be opened, it returns and the process keeps running.
     */
    private void butPingActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butPingActionPerformed
        if(!openUSB()) return;
    	System.out.println("_usbtest");
       try{
    	  Ping();
       }catch(Exception e){
    	 System.out.println("_usbtest:failed");
         MsgErr("Operación terminada: Verificación del enlace de datos.\n\n" +
  			    "Test de comunicación: falla\n\n" +     
                e.getMessage() );
         System.exit(5);
         return;
        }   
       System.out.println("_usbtest:ok");
       MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n" +
 			    "Test de comunicación: OK\n\n" );        	    
       System.exit(0);
    }//GEN-LAST:event_butPingActionPerformed
     
    /**
     * Waits 500 ms, then sends the restart command through txInfoAction with id 11.
     */
    private void restartPBX(){
        try {
        	////USBCMD_RESTART_PBX
            Thread.sleep(500);
            System.out.println("_restartPBX");
            int        id_cmd = 11;
            byte[]       data = null;                  
            int        prod_sn = 0;
            // id 11 with null data: writeInfo returns right after the command's OK, so the null
            // array is never read. Called from a worker, txInfoAction returns when its own is done.
            txInfoAction( id_cmd, data, prod_sn);
         } catch (InterruptedException ex) {
        	System.out.println("error("+"restartPBX"+"):"+ex.getMessage());    	   
       }          	
    }
    
    ////// programacion de modo de configuracion
    public static void writePreatModeInfo(int mode) throws Exception
    {   
        byte[] cmd = new byte[1];
        byte[] lc = new byte[4];
        cmd[0] = USBCMD_SETPREATMODE;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();          	  
        ////// procesa modo
        if(mode==0){
          lc[0] = (byte)0xff;
          lc[1] = (byte)0xff;
          lc[2] = (byte)0xff;
          lc[3] = (byte)0xff;
        }
        if(mode==1){
            lc[0] = 0x12;
            lc[1] = 0x34;
            lc[2] = 0x56;
            lc[3] = 0x78;
        }        
        byte[]  data = new byte[4];
        data[0] = lc[0];
        data[1] = lc[1];
        data[2] = lc[2];
        data[3] = lc[3];
        USBConn.writeBytes(data, data.length, 0, TxTimeout);        
        // The printed id_cmd is the command byte itself, not a writeInfo id.
        System.out.println("writeInfo|_txinfo|id_cmd:"+cmd[0]+"|"  + data.length + "|:OK");  
        showDataSent(data);
        waitForOk();
    }    
    
    /**
     * Builds a formless instance, which only checks the library, and sends the mode through the
     * worker path.
     */
    public static void st_sendPreatModeInfo(int mode) {    
        mainFrame2 mf = new mainFrame2(false);
        mf.sendPreatModeInfo(mode);  
    }    
    /**
     * Builds the same four mode bytes as writePreatModeInfo, but sends them through txInfoAction
     * id 15, which handles the command and OK exchange in writeInfo. Errors inside the worker are
     * reported there. An exception thrown in this method leads to the validation dialog and exit
     * status 7.
     */
    public void sendPreatModeInfo(int mode) {
    	 try{      	 
     	    byte[] lc = new byte[4];
     	    ////// procesa modo
     	    if(mode==0){
     	      lc[0] = (byte)0xff;
     	      lc[1] = (byte)0xff;
     	      lc[2] = (byte)0xff;
     	      lc[3] = (byte)0xff;
     	    }
     	    if(mode==1){
     	        lc[0] = 0x12;
     	        lc[1] = 0x34;
     	        lc[2] = 0x56;
     	        lc[3] = 0x78;
     	    }     	    
     	    System.out.printf("_sendPreatModeInfo:|mode:%d|%02X|%02X|%02X|%02X|\n",mode,lc[0],lc[1],lc[2],lc[3]);
            byte[]       data = new byte[4];
            data[0] = lc[0]; // 0       
            data[1] = lc[1];// 1
            data[2] = lc[2];// 2
            data[3] = lc[3]; // 3
            // id 15 maps to SETPREATMODE.
            int        id_cmd = 15;        
          	int      prod_sn = 0;
            txInfoAction( id_cmd, data, prod_sn);
         }catch(Exception ex){
         	System.out.println("ex("+"sendPreatModeInfo"+"):"+ex.getMessage());    	   
       		MsgErr("Error de validación:\n" +
               "El código ingresado no es válido.\n\n");
            System.exit(7);  /// error
          }          	     
    }
            
    /**
     * Reads the first eight characters of the license as single decimal digits. Characters 0/1,
     * 2/3, 4/5 and 6/7 are paired into one byte each as 16 × first + second. For example,
     * "90817263" gives 90 81 72 63. A non-digit or a string shorter than eight characters throws,
     * which shows the validation error and exits with status 6.
     */
    public void sendLicenseInfo(String lic) {
      try
      {   
    	int[] lc = new int[8];
    	lc[0] = Integer.valueOf(lic.substring(0,1)).intValue();
    	lc[1] = Integer.valueOf(lic.substring(2,3)).intValue();
    	lc[2] = Integer.valueOf(lic.substring(4,5)).intValue();
    	lc[3] = Integer.valueOf(lic.substring(6,7)).intValue();         
    	lc[4] = Integer.valueOf(lic.substring(1,2)).intValue();
    	lc[5] = Integer.valueOf(lic.substring(3,4)).intValue();
    	lc[6] = Integer.valueOf(lic.substring(5,6)).intValue();
    	lc[7] = Integer.valueOf(lic.substring(7,8)).intValue(); 	
    	////// combina cada par de digitos en un byte: 16*primero + segundo
        lc[0] = lc[4]+16*lc[0];
        lc[1] = lc[5]+16*lc[1];
        lc[2] = lc[6]+16*lc[2];
        lc[3] = lc[7]+16*lc[3];
    	System.out.printf("_sendLicenseInfo:|%s|%02X|%02X|%02X|%02X|",lic,lc[0],lc[1],lc[2],lc[3]);
        byte[]       data = new byte[4];
        data[0] = (byte)  lc[0];
        data[1] = (byte)  lc[1];
        data[2] = (byte)  lc[2];
        data[3] = (byte)  lc[3];        
        int        id_cmd = 9;        
      	int      prod_sn = 0;
        txInfoAction( id_cmd, data, prod_sn);
     }catch(Exception ex){
     	System.out.println("error("+"sendLicenseInfo"+"):"+ex.getMessage());    	   
   		MsgErr("Error de validación:\n" +
           "El código ingresado no es válido.\n\n" +
           "Asegúrese que el código de licencia\n" +
           "corresponde con el producto y\n" +
           "el sistema seleccionado.\n\n");
        System.exit(6);
      }          	
  }
              
    /**
     * Starts the message upload on a worker thread and returns at once. The file must exist and
     * read fully, although EscribirMensaje sends the audio converted from argFilename rather than
     * these bytes. After the transfer, FinEscribir records the result and frameToNotify receives
     * OK, or error code 464. The process does not exit here.
     */
    private void sendMsgAction() throws Exception{
        if(!openUSB()) {
        	System.out.println("#Error(sMsgAct): USB_connection"); 
        	throw new Exception("Error en la conexión USB");
        }        	
        System.out.println("_sndmsg");
        ///// read-file
        final String dataFilename = txtLoadProg.getText();
        final File ff = new File(dataFilename);
        if(!ff.exists()){
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() + "\n" +
                   "Verificar su existencia y los permisos requeridos.\n");
            return;
        }
        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];
        try(FileInputStream f = new FileInputStream(ff))
        {
        	// A single read call must return the whole file; any shorter count is reported and the
        	// upload does not start.
        	if(f.read(testData) != fLength)
        	{
        		MsgErr("Error leyendo datos (msg)");
        		return;
        	}
        } catch(Exception e)
        {
        	MsgErr("Error leyendo archivo (msg)"); 
        	return;
        }
        final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos (msg)","Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        class myWorker extends SwingWorker {
        	  public String doInBackground() {
    	         try{
    	             pm.setMillisToDecideToPopup(1);
    	             pm.setMillisToPopup(1);
    	             // The frame stays disabled until FinEscribir re-enables it.
    	             thisFrame.setEnabled(false);
    	             EscribirMensaje(testData, pm);
    	             pm.close();
    	             FinEscribir(true,dataFilename); 
    	         }catch (Exception ex){
    	        	 System.out.println("#e(sMA2):"+ex.getMessage());
    	            pm.close();
    	            FinEscribir(false,dataFilename);
    	            if(frameToNotify!=null){
    	            	int error_code = 464;
    	                frameToNotify.progressReady("Error","UploadWAV",ex,error_code);
    	            }            
    	            return null;
    	         }   
	             System.out.println("#_eow(txDataMsg)"); 
 	             if(frameToNotify!=null){
	             	System.out.println("#frameToNotify:|"+frameToNotify.toString()+"|");
	                frameToNotify.progressReady("OK","UploadWAV",null,0);
	              }            
	              return null;
          }
       }
       myWorker w = new myWorker();
       w.execute();
   }  	
    
    /**
     * Configuration upload from the file in txtLoadProg. On a worker, the whole file goes to
     * EscribirConfiguracion and FinEscribir reports the outcome. After either outcome the worker
     * sends the restart command and then exits with status 0.
     */
    private void butSendProgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butSendProgActionPerformed              
        if(!openUSB()) return;        	
        System.out.println("_sndprog");
        /////////////// read-file
        final String dataFilename = txtLoadProg.getText();
        final File ff = new File(dataFilename);
        if(!ff.exists()){
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() + "\n" +
                   "Verificar su existencia y los permisos requeridos.\n");
            return;
        }
        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];
        try(FileInputStream f = new FileInputStream(ff))
        {
        	if(f.read(testData) != fLength)
        	{
        		MsgErr("Error leyendo datos");
        		return;
        	}
        } catch(Exception e)
        {
        	MsgErr("Error leyendo archivo"); 
        	return;
        }
        ////////// 
        final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        class myWorker extends SwingWorker {
          public String doInBackground() {
    	         try{
    	              pm.setMillisToDecideToPopup(1);
    	              pm.setMillisToPopup(1);
    	              thisFrame.setEnabled(false);
    	              EscribirConfiguracion(testData, pm);
    	              pm.close();
    	              FinEscribir(true,dataFilename);
    	         }catch (Exception e){
    	            pm.close();
    	            FinEscribir(false,dataFilename);
    	         }            
    	         System.out.println("_eow(txData)"); 
    	         // restartPBX runs on the worker thread, so txInfoAction waits for the restart
    	         // write to finish before the exit below.
    	         restartPBX();
     	         System.exit(0);
    	         return null;
           }
        }
        myWorker w = new myWorker();
        w.execute();
    }//GEN-LAST:event_butSendProgActionPerformed

    /**
     * Sends the whole file in txtLoadProg as the payload of writeInfo for the given id. The reply
     * value is ignored, and after either outcome the process exits with status 0.
     */
    private void butTxInfoActionPerformed(ActionEvent evt,int id_cmd) {
        if(!openUSB()) return;
        System.out.println("_txinfo:but");       
        /////////////// read-file
        final String dataFilename = txtLoadProg.getText();
        final File ff = new File(dataFilename);
        if(!ff.exists()){
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() + "\n" +
                   "Verificar su existencia y los permisos requeridos.\n");
            return;
        }
        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];
        try(FileInputStream f = new FileInputStream(ff))
        {
        	if(f.read(testData) != fLength)
        	{
        		MsgErr("Error leyendo datos");
        		return;
        	}
        } catch(Exception e)
        {
        	MsgErr("Error leyendo archivo"); 
        	return;
        }
        final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        final int idx_cmd = id_cmd;
        class myWorker extends SwingWorker {
        	public String doInBackground() {
        		try{
        			thisFrame.setEnabled(false);
        			writeInfo(testData, pm,idx_cmd);
        			///////////////
        			thisFrame.setEnabled(true);
        		}catch (Exception e){
        			MsgErr(UICore.ERROR_TX_DATA); thisFrame.setEnabled(true);
        		}            
        		System.out.println("_eow(txInfo)"); 
        		System.exit(0);
        		return null;
        	}
        }
        myWorker w = new myWorker();
        w.execute();
    }
    
    ////// accion de tx general
    public int txInfoAction(int id_cmd, byte[] data, int prod_sn) {
    	int retVal = 0;
        if(!openUSB()) return retVal;
        System.out.println("_txInfoAction");        
        final String dataFilename = "streaming";
        final byte[] testData = data; 
        final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        final int idx_cmd = id_cmd;
        final int product_sn = prod_sn;
        ///////////////// VALIDACION VISUAL ::::::::::::::::::::::::::::
        if(data!=null){
             System.out.print("_dataAction:|"); 
             for(int i=0; i< data.length; i++){           
        	   System.out.printf("%02X|",data[i]);
             } 
             System.out.println();
        } 
        ///////////////// VALIDACION VISUAL ::::::::::::::::::::::::::::
        class myWorker extends SwingWorker {
          /**
           * Written by the worker thread and read by the caller after execute.
           */
          public int retV = 0;
          public String doInBackground() {
    	         try{
    	              thisFrame.setEnabled(false);
    	              this.retV = writeInfo(testData, pm,idx_cmd);
    	              System.out.println("_txInfoAction|retV:|"+retV+"|");
    	              thisFrame.setEnabled(true);
    	              if(idx_cmd==5&&retV==0){
    	            	  System.out.println("written_ok");
    	            	  String msg = "Número de serie: " + String.valueOf(product_sn);
						  JOptionPane.showMessageDialog(null, msg, "Módulo de comunicación USB",JOptionPane.INFORMATION_MESSAGE); 
    	    	      }
    	         }catch (Exception e){
    	        	MsgErr(UICore.ERROR_TX_DATA); thisFrame.setEnabled(true);
    	         }            
    	         System.out.println("_eow(txInfoAction):|"+idx_cmd+"|");
                 if(idx_cmd==9 && this.retV==0){
                          UICore.MsgBox("Operación terminada:\n" +
                                  "La licencia fue actualizada en el sistema.\n\n" +
                                  "Debe reiniciar el equipo\n" +
                                  "para que los cambios surtan efecto.\n\n");
                          System.exit(10);
                 }
                 return null;
          }
       }
       myWorker w = new myWorker();
       w.execute();
       // Off the event thread the caller waits for the worker, so a process that exits next (the
       // restart after a configuration upload) does not cut the transfer short.
       if(!EventQueue.isDispatchThread()) try{ w.get(); }catch(Exception ex){}
       retVal = w.retV;
       return retVal;
   }    
    
    ///////// obtiene ID desde extension
    public int getIDFromExtension(){
    	int pbxID = 0;
 	    //// id-001: sys.tkn
        System.out.println("_getID:"+argFilename.endsWith(".824"));
 	    if( argFilename.endsWith(".tkn") ) { pbxID = 1; }
 	    //// id-002: sys.824
 	    if( argFilename.endsWith(".824") ) { pbxID = 2; }
 	    //// id-003: sys.412
 	    if( argFilename.endsWith(".412") ) { pbxID = 3; }
	    //// id-004: sys.208
 	    if( argFilename.endsWith(".208") ) { pbxID = 4; }
	    //// id-005: sys.tkx
 	    if( argFilename.endsWith(".tkx") ) { pbxID = 5; }
 	    //// id-006: sys.gs1
 	    if( argFilename.endsWith(".gs1") ) { pbxID = 6; }
 	    //// default
 	    if( pbxID == 0 ){
        	System.out.println("_unknown_extension");
        	MsgErr("Error de datos:\n" +
        		       "La extensión del nombre de archivo\n" +
        		       "no corresponde a un formato reconocido.\n\n" +
        		       "Consulte la documentación de referencia\n" +
        		       "o de ayuda para corregir este error.\n");
 	    }
        return pbxID;  
    }

    //// obtiene longitud del archivo por el ID
    public int getLengthOfData( int pbxID ){
       // Fixed read lengths per ID. ID 0 from an unknown extension falls to the default 50024, so
       // a read still starts after the error dialog. Every value is below flashSize.
       int len = 0;
       switch( pbxID ){
          case 1: len = 50024;
           break;
          case 2: len = 20022;
           break;
          case 3: len = 1024*8;
           break;
          case 4: len = 20022;
           break;   
          case 5: len = 50024;
           break;               
          case 6: len = 1024+768;
           break;     
          ///////// default
          default: len = 50024;
       }
       return len;
    }

    /**
     * Message download on a worker thread. The 2 MiB length is passed but LeerMensaje replaces it
     * with the length the device reports. FinLeer saves the file, and frameToNotify receives OK or
     * error code 465. The process does not exit here.
     */
    private void receiveMsgAction(){
       if(!openUSB()) return; 	
  	   System.out.println("_rcvMsg");
  	   final int rxLength = 1024 * 1024 * 2;
  	   final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Espere por favor...", 0, 100);
  	   final mainFrame2 thisFrame = this;
  	   class myWorker extends SwingWorker {
         public String doInBackground() {
    	     try{
    	         pm.setMillisToDecideToPopup(1);
    	  	     pm.setMillisToPopup(1);
    	         thisFrame.setEnabled(false);
    	         byte[] inData = LeerMensaje(rxLength,pm);
    	         pm.close();
    	    	 pm.close();
    	    	 thisFrame.FinLeer(inData,true);
    	     }catch (Exception ex){    	    	 
    	    	 System.out.println("#e(rMsgAct):"+ex.getMessage());  
           	     pm.close();
              	 FinLeer(null,false);
              	 if(frameToNotify!=null){
	               	    int error_code = 465;
	                    frameToNotify.progressReady("Error","DownloadWAV",ex,error_code);
	               }            
              	 return null;
    	      }
  	          System.out.println("#_eor(rxDataMsg)");
    	      if(frameToNotify!=null){
                 frameToNotify.progressReady("OK","DownloadWAV",null,0);
              }            
  	          return null;
  	      }
  	   }
  	   myWorker w = new myWorker();
  	   w.execute();
    }    
    
    /**
     * Configuration download. The length comes from the extension of the file path and must be
     * positive and no larger than flashSize. The worker reads it, FinLeer saves it to txtSaveProg,
     * and the process exits with status 0 after either outcome.
     */
    private void butRxProgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butRxProgActionPerformed
  	       if(!openUSB()) return;
  	
  	       int length = 0;
  	       try
  	       {
 	           length = getLengthOfData(getIDFromExtension());
  	       }
  	       catch(Exception e) 
  	       { 
  	    	   MsgErr("Número no válido\n" + e.getMessage()); 
  	    	   return; 
  	       }
  	       if(length <= 0)
  	       {
  	    	   MsgErr("La longitud del archivo\ndebe ser mayor que cero\n");
  	    	   return; 
  	       }
  	       if(length > flashSize)
  	       {
  	    	   MsgErr("Error de configuración:\n" +
  	    			  "Supera la cantidad de bytes\n" +
  	    			  "disponibles en memoria EEPROM\n" +
  	    			  "[MAX_FLASH_SIZE="+flashSize+"]");
  	    	   return;
  	       }
  	       
  	       System.out.println("_rcvProg");
  	       final int rxLength = length;
  	       final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Espere por favor...", 0, 100);
  	       final mainFrame2 thisFrame = this;
  	       class myWorker extends SwingWorker {
  	           public String doInBackground() {
  	    	        try{
  	    	            pm.setMillisToDecideToPopup(1);
  	    	            pm.setMillisToPopup(1);
  	    	            thisFrame.setEnabled(false);
  	    	            byte[] inData = LeerConfiguracion(rxLength,pm);
  	    	            pm.close();
  	    	     	    pm.close();
  	    	     	    FinLeer(inData,true);
  	    	        }catch (Exception e){
  	    	        	pm.close();
  	    	     	    FinLeer(null,false);
  	    	        }
  	    	        System.out.println("_eow(rxData)");
  	    	        System.exit(0);
  	    	        return null;
  	    		}
  	    	}
  	    	myWorker w = new myWorker();
  	        w.execute();
  	    }//GEN-LAST:event_butRxProgActionPerformed
    
    /**
     * Reads the 24-byte GETINFO reply and saves it raw through FinLeer. Since this is operation 2,
     * it is neither recorded in Device nor converted to WAV, and the process exits with status 0
     * afterwards.
     */
    private void butRxInfoActionPerformed(ActionEvent evt) {
    	if(!openUSB()) return;  	
  	    int length = 0;
  	    try
  	    {
  	        length = 24;
  	    }
  	    catch(Exception e) 
  	    { 
  	    	MsgErr("Número no válido\n" + e.getMessage()); 
  	    	return; 
  	    }
  	    if(length <= 0)
  	    {
  	    	MsgErr("La longitud del archivo\ndebe ser mayor que cero\n");
  	    	return; 
  	    }
  	    if(length > flashSize)
  	    {
  	    	MsgErr("Error de configuración:\n" +
  	    			  "Supera la cantidad de bytes\n" +
  	    			  "disponibles en memoria EEPROM\n" +
  	    			  "[MAX_FLASH_SIZE="+flashSize+"]");
  	    	return;
  	    }
         ///// para iniciar: numero serie
  	     System.out.println("_rcvInfo");
  	     final int rxLength = length;
  	     final mainFrame2 thisFrame = this;
  	     class myWorker extends SwingWorker {
  	          public String doInBackground() {
  	    	      try{
  	    	          thisFrame.setEnabled(false);
  	    	          byte[] inData = readInfo(rxLength);
  	    	     	  FinLeer(inData,true);
  	    	      }catch (Exception e){
  	    	     	  FinLeer(null,false);
  	    	      }
  	    	      System.out.println("_eow(rxInfo)");
  	    	      System.exit(0);
  	    	      return null;
  	          }
  	     }
  	     //////////////////////////////////////
  	     myWorker w = new myWorker();
  	     w.execute();
    }
     
    /**
     * Runs a message download for slots 1/1 on the event thread. The received file is saved to
     * wav/msg0101.wav and then rewritten as WAV, because operation 10 converts it.
     */
    public static void main(String args[]){
        EventQueue.invokeLater(new Runnable() {
            public void run() {
            	_Main.argFilename =  "wav/msg0101.wav";
        		 _Main.argOperation = 10;
                 new mainFrame2(1,1).setVisible(true);
            }
        });
    }    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butPing;
    /**
     * The receive button, hidden by setDataOnComponents for the send operations.
     */
    private javax.swing.JButton butRxProg;
    private javax.swing.JButton butSendProg;
    /**
     * Holds the source path for send operations; setDataOnComponents makes it read-only.
     */
    private javax.swing.JTextField txtLoadProg;
    /**
     * Holds the destination path that FinLeer writes received data to.
     */
    private javax.swing.JTextField txtSaveProg;
    // End of variables declaration//GEN-END:variables
   
}
