/*
 * Shows a Swing window for activating a USB device. Actualizar reads a mode value from Device,
 * then asks the device through hidapp for its serial number and firmware version, and fills three
 * read-only fields. Aceptar checks that the typed activation number has eight characters and hands
 * it, through static fields of _Main, to a hidden mainFrame2. Static helpers turn a product serial
 * number into four packed BCD bytes inside a 14-byte stream ending in a 16-bit checksum, and
 * invokeService passes such a stream to mainFrame2.txInfoAction. Device and validation errors
 * appear as modal dialogs through UICore.
 */
package hid;

import Main.Device;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

public class ActivationFrame extends javax.swing.JFrame {
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    /**
     * Editable field where the user types the activation number; it is read only when Aceptar is
     * pressed.
     */
    private JTextField jTextField1;
    /**
     * Read-only; getInfo writes the device serial number here as eight hex digits.
     */
    private JTextField jTextField2;
    /**
     * Read-only; getInfo writes the four firmware version characters here.
     */
    private JTextField jTextField3;
    /**
     * Read-only and unlabeled; jButton2ActionPerformed writes the mode text here, followed by its
     * number in angle brackets.
     */
    private JTextField jTextField4;
    
    /**
     * Creates new form ActivationFrame
     */
    public ActivationFrame() {
        // Nothing talks to the device yet, so the serial, firmware and mode fields stay empty
        // until Actualizar is pressed.
        initComponents();
    }
    
    
    /**
     * Creates every component, wires the two buttons to their handlers and lays them out in three
     * columns of labels, fields and buttons; the handlers rely on these fields being created here
     * first.
     */
    private void initComponents() {
        
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        jTextField2 = new JTextField();
        jButton2 = new JButton();
        jLabel2 = new JLabel();
        jTextField3 = new JTextField();
        jLabel3 = new JLabel();
        jTextField4 = new JTextField();
        
        // Closing this window calls System.exit, which also ends any hidden mainFrame2 built by
        // processData.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("NexoPRE Activador  v1.2");
        setAutoRequestFocus(false);

        jButton1.setText("Aceptar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("Número de activación:");

        // The display fields are read-only so the user cannot alter values that come from the
        // device or from Device.
        jTextField2.setEditable(false);

        jButton2.setText("Actualizar");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jLabel2.setText("Número de serie:");

        jTextField3.setEditable(false);

        jLabel3.setText("Versión de firmware:");

        jTextField4.setEditable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // A 37-pixel left margin, then the label column, the field column (146 pixels wide, the
        // mode field 263) and the button column, all left-aligned.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(37, 37, 37)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextField2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField3, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField4, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 263, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButton2)
                    .addComponent(jButton1))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows from the top are serial number with Actualizar, firmware version, the unlabeled
        // mode field, and activation number with Aceptar; the gap above the mode field can grow
        // when the window is taller.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(53, 53, 53)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton2)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
                .addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addGap(46, 46, 46))
        );

        // Sizes the window to the preferred size of the layout above.
        pack();
    }
    
    /**
     * Reads the typed activation number and stops at once when validateInput rejects it, since
     * that method has already shown its own dialog; otherwise the number goes to processData.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		String license ="";
		String msg = "";
		
		try{
			license = jTextField1.getText();
			
			if (!validateInput(license)) {
				return;
			}

			processData(license);
		}
		catch (Exception ex){
			// Any exception becomes one error dialog: a fixed prefix plus the exception message,
			// which prints as "null" when the exception has none.
			msg = "Dato no válido\n" + ex.getMessage();
			JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB", JOptionPane.ERROR_MESSAGE);
		}
	}
    
    /**
     * Refreshes the three read-only fields. For a mode value of 3, the mode field reads the text
     * from getPreatModeStr followed by " <3>"; then getInfo queries the device.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
    	String str = "";
    	int preat_mode = Device.getPreatMode();

    	str = Device.getPreatModeStr(preat_mode, 1) + " <" + String.valueOf(preat_mode) + ">";
    	jTextField4.setText(str);
    	
    	// When getInfo fails it returns early, so the serial and firmware fields keep their old
    	// text even though the mode field was just updated.
    	getInfo();
    }
    
    
    /**
     * Stores a file path, an operation number and the license in static fields of _Main, then
     * constructs a mainFrame2 with (0, 0) and never shows it. The assignments come first so that
     * anything the constructor reads from _Main sees this call's license. Being static, it works
     * without an ActivationFrame instance.
     */
    public static void processData(String license) {
    	mainFrame2      frame = null;

    	// This console marker and the one at the end bracket the work, so a log shows whether
    	// constructing the frame returned.
    	System.out.println("_processData");
    	
    	// ------------------------------------
       	_Main.argFilename  = "data/txlnet.412";
       	_Main.argOperation = 19;
       	
   		_Main.licenseStr   = license;
       	
		frame = new mainFrame2(0, 0);
		frame.setLocationRelativeTo(null);
		frame.setVisible(false);
    	
    	System.out.println("_eopd");
   	}
    

    /**
     * Opens the device, sends a two-byte request whose first byte is mainFrame2.USBCMD_GETINFO,
     * waits through hidapp.delay, then reads a 26-byte reply. The request is written before the
     * reply is read, and the delay sits between the two. Errors end in a dialog and leave the
     * display fields unchanged.
     */
    public void getInfo() {
        String s_serie="";
        String s_version="";
    	
    	// Returns before anything is written when the port cannot be opened.
    	if (!hidapp.openDevice()){
        	UICore.MsgErr( 
        		"Error de comunicación:\n" +
        		"No se puede abrir el puerto USB.\n\n" +
        		"Asegúrese que el cable de comunicación\n" + 
        		"USB está conectado y que el equipo\n" +
        		"está encendido.\n");
        	return;
    	}
        	
        // ------------------------------
        
       	byte command[] = new byte[2];
       	command[0] = mainFrame2.USBCMD_GETINFO;
       	command[1] = 0;
        hidapp.writeDevice(command);

       	hidapp.delay();
       	
       	// The buffer must hold at least 24 bytes, since indexes up to 23 are read below.
       	byte response[] = new byte[26];
       	hidapp.readDevice(response);
       	
      	// A reply whose first byte is 'P' counts as valid; any other byte is reported as
      	// ERROR_CODE_02.
      	if (response[0] != 'P'){
        	UICore.MsgErr(UICore.ERROR_CODE_02);
        	return;
    	}
      	
       	// device info:
       	// ~~~~~~~~~~~~~~~~~~~~~~

       	// device serial number:
       	s_serie = String.format("%02x%02x%02x%02x",response[8],response[9],response[10],response[11]);
       	
       	// firmware version:
       	s_version = String.format("%c%c%c%c",response[20],response[21],response[22],response[23]);
 	
       	// Console trace of the reply's first byte and both formatted values, printed without a
       	// newline.
       	System.out.printf("out:|%c|%s|%s|" , response[0] , s_serie , s_version); 
       	
       	// Bytes 8 to 11 print as two lowercase hex digits each, with negative bytes shown
       	// unsigned, so 0x12 0x34 0x56 0x78 reads "12345678"; bytes 20 to 23 print as plain
       	// characters.
       	jTextField2.setText(s_serie);
       	jTextField3.setText(s_version);
      	
       	return;
       	
       }
    
    /**
     * Accepts any text of exactly eight characters, with no check that they are digits: "ABCD1234"
     * passes and "1234567" fails. On rejection it shows ERROR_LICENSE_NOT_VALID itself, so callers
     * only need to return.
     */
    private boolean validateInput(String in) {
		boolean	valid = false;
    	
    	if(!in.isEmpty() && in.length() == 8){
    		valid = true;
    	}
    	else {
    		UICore.MsgErr(UICore.ERROR_LICENSE_NOT_VALID);
    	}
    	
    	return valid;
	} 
    
     
    
    /**
     * Builds a mainFrame2 with the true flag and passes 5, the data stream and the serial number
     * to txInfoAction. The return value is printed to the console and not given back to the
     * caller.
     */
    static void invokeService(int prod_sn, byte[] data) 
    {
    	mainFrame2 services;
    	int retV;

     	services = new mainFrame2(true);
    	retV = services.txInfoAction(5, data, prod_sn);

    	System.out.println("_eois:|"+retV+"|");
	}
    
    /**
     * Writes the eight decimal digits of bin into out as characters with leading zeros, puts a 0
     * char at index 8, and returns the same array; out needs nine elements. For example, 345 gives
     * "00000345". Values above 99,999,999 push the first digit past 9, and negative values give
     * characters below '0'.
     */
    private static char[] binToArray(int bin, char[] out)
    {
        char[] result = out;
    	int num = bin;
    	int[] digits = new int[9];
    	int res;
    	
    	// Each step divides by the next lower power of ten and keeps the remainder. The second
    	// remainder comes from num, which matches taking it from res because 1,000,000 divides
    	// 10,000,000.
    	digits[0] = num / 10000000; res = num % 10000000;
    	digits[1] = res / 1000000 ; res = num % 1000000;
    	digits[2] = res / 100000;	res = res % 100000;
    	digits[3] = res / 10000;	res = res % 10000;
    	digits[4] = res / 1000;		res = res % 1000;
    	digits[5] = res / 100;		res = res % 100;
    	digits[6] = res / 10;		digits[7] = res % 10;

    	// Adding 48, the code of '0', turns each digit value into its character.
    	out[0] = (char)(digits[0]+48);
    	out[1] = (char)(digits[1]+48);
    	out[2] = (char)(digits[2]+48);
    	out[3] = (char)(digits[3]+48);
    	out[4] = (char)(digits[4]+48);
    	out[5] = (char)(digits[5]+48);
    	out[6] = (char)(digits[6]+48);
    	out[7] = (char)(digits[7]+48);
    	out[8] = (char)0;
    		
    	return(result);
	}
    
	/**
	 * Returns the eight decimal digits of bin as numeric values 0 to 9, not characters, in a
	 * nine-element array whose last slot stays 0; for example, 12345678 gives 1,2,3,4,5,6,7,8. The
	 * packed bcd integer built in the loop is not what is returned.
	 */
	private static char[] convertBinToBCDArray(int bin)
	{
		int bcd = 0, i = 0;
    	char[] decimalChars = new char[9];
		char[] bcdDigits = new char[9];

		binToArray(bin, decimalChars);

		for (i = 0; i < 8; i++){
			// Subtracting '0' removes binToArray's character offset.
			bcdDigits[i] = (char) (decimalChars[i] - '0');
			// Digit i goes into nibble 7-i, so the first digit occupies the top four bits.
			bcd += bcdDigits[i] << (4 * (7-i));
		}

		return (bcdDigits);
	}
	
	/**
	 * Builds the 14-byte stream: an 8-byte fixed header, the serial number as four packed BCD
	 * bytes at indexes 8 to 11, and a 16-bit checksum, high byte first, at 12 and 13. prod_sn must
	 * fit in eight decimal digits for every nibble to hold a digit.
	 */
	static byte[] getDataStream(int prod_sn)
	{
		byte data[] = new byte[14];
		int data_hi = 0, data_lo = 0, data_sum = 0;
		int chk_sum = 0;
    	char[] bcda_sn = new char[9];
    	byte[] byte_sn = new byte[4];
    	
    	bcda_sn = convertBinToBCDArray(prod_sn);
    	// Two digits share each byte, high nibble first, so 12345678 packs into 0x12, 0x34, 0x56,
    	// 0x78.
    	byte_sn[0] = (byte)((byte)(bcda_sn[0]<<4) + (byte)bcda_sn[1]);
    	byte_sn[1] = (byte)((byte)(bcda_sn[2]<<4) + (byte)bcda_sn[3]);
    	byte_sn[2] = (byte)((byte)(bcda_sn[4]<<4) + (byte)bcda_sn[5]);
    	byte_sn[3] = (byte)((byte)(bcda_sn[6]<<4) + (byte)bcda_sn[7]);

    	System.out.printf("_prod_sn:|%d|%02X|%02X|%02X|%02X|\n", prod_sn, byte_sn[0], byte_sn[1], byte_sn[2], byte_sn[3]);
    	
    	// product dependent data
    	data[0] = (byte)'P';
    	data[1] = (byte)'R';
    	data[2] = (byte)'X';
    	data[3] = (byte)'-';
    	
    	// system code
    	data[4] = (byte)0xAA;
    	data[5] = (byte)0x55;
    	
    	// fixed bytes
    	data[6] = (byte)0x2A;
    	data[7] = (byte)0xA0;
    	
    	// device serial number (BCD)
    	data[8] = byte_sn[0];
    	data[9] = byte_sn[1];
    	data[10] = byte_sn[2];
    	data[11] = byte_sn[3];
    	
    	// checksum:  [2 bytes = 16 bits]
    	data[12] = (byte) 0x00;
    	data[13] = (byte) 0x00;

    	// calculate checksum
    	for (int j = 0; j < 6; j++) {
    		// Sums the first 12 bytes as six big-endian 16-bit words; the checksum bytes, still
    		// zero, are left out. The mask drops the sign bits a negative byte carries after the
    		// shift, so 0xAA then 0x55 counts as 0xAA55 rather than a negative number.
    		data_hi = data[2*j  ] << 8 & 0xffff;
    		data_lo = data[2*j+1]      & 0x00ff;
    		data_sum += (data_hi+data_lo);
    	}
    	
    	// add the checksum bytes to data array
    	chk_sum = data_sum & 0xffff;
    	// The sum is cut to its low 16 bits, losing carries, and stored high byte first: a sum of
    	// 0x2F0A1 becomes 0xF0A1, stored as 0xF0 then 0xA1.
    	data[12] = (byte) ((chk_sum >> 8) & 0xff); 
    	data[13] = (byte) (chk_sum & 0xff);

    	System.out.print("_data:|");
		// Console dump of all 14 bytes, for comparing against what the device receives.
		for (int i=0; i<14; i++){
			System.out.printf("%02X|", data[i]);
		}
		System.out.printf("\n_chk_sum:|%X|\n", chk_sum);

		return (data);
	}

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        // Uses the Nimbus look and feel if it is installed and otherwise keeps the default; a
        // failure to set it is only logged, and startup continues.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ActivationFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ActivationFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ActivationFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(ActivationFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The frame is created and shown on the event dispatch thread, where Swing components must
        // be built.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                ActivationFrame frame = new ActivationFrame();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
    
}
