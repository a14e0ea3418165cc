/*
 * Holds the Spanish message texts and status numbers shared by the USB tools, plus two helpers
 * that show messages in modal dialogs. ActivationFrame, for example, passes
 * ERROR_LICENSE_NOT_VALID and ERROR_CODE_02 to MsgErr.
 */
package hid;

import javax.swing.JOptionPane;

/**
 * UI constants and message dialog helpers
 */
public class UICore {

	//--------------------------------------------------
	// Constants
	//--------------------------------------------------    

	public static final boolean C2ULAW = true;
	public static final boolean C2WAV  = true;

	// messages
	public static final String INFO_USBMODE_RX_DATA        = "Modo: recepción de datos\n";
	/**
	 * Information texts for dialogs; the trailing newlines leave blank space beneath the text
	 * inside a JOptionPane.
	 */
	public static final String INFO_USBMODE_TX_DATA        = "Modo: transmisión de datos\n";
	public static final String INFO_USBMODE_RX_PARAMETERS  = "Modo: recepción de parámetros\n";
	public static final String INFO_USBMODE_TX_PARAMETERS  = "Modo: transmisión de parámetros\n";
	public static final String INFO_USBMODE_CHECK_OK	   = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: OK\n\n";
	public static final String INFO_USBMODE_CHECK_FAILED   = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: falla\n\n";
	public static final String INFO_END_RX_DATA            = "Comunicación terminada: recepción de datos.\n\nLos datos recibidos desde el equipo\nhan sido guardados exitosamente.\n\n";
	public static final String INFO_END_TX_DATA 		   = "Comunicación terminada: transmisión de datos.\n\nLos datos enviados al equipo\nhan sido aceptados exitosamente.\n\n";
	public static final String INFO_LICENSE_UPDATED_OK	   = "Operación terminada:\nLa licencia fue actualizada en el sistema.\n\nDebe reiniciar el equipo\npara que los cambios surtan efecto.\n\n";

	// operation status codes
	public static final int STATUS_USBPORT_OK          = 0;
	/**
	 * Status numbers run from 0 to 7 and then jump to 10, so code that compares them should use
	 * these constants rather than assume a continuous range.
	 */
	public static final int STATUS_LIBRARY_NOT_FOUND   = 1;
	public static final int STATUS_USBPORT_NOT_OPEN    = 2;
	public static final int STATUS_RX_DATA             = 3;
	public static final int STATUS_TX_DATA             = 4;
	public static final int STATUS_USBPORT_FAILED      = 5;
	public static final int STATUS_LICENSE_NOT_VALID   = 6;
	public static final int STATUS_PREATMODE_NOT_VALID = 7;
	public static final int STATUS_LICENSE_UPDATED_OK  = 10;

	// errors
	public static final String ERROR_RX_DATA = "Comunicación interrumpida: recepción de datos.\n\nSe produjo un error durante la recepción\nde los datos de configuración.\n\n";
	public static final String ERROR_TX_DATA = "Comunicación interrumpida: transmisión de datos.\n\nSe produjo un error durante la transmisión\nde los datos de configuración.\n\n";
	public static final String ERROR_LIBRARY_NOT_FOUND = "Error de configuración:\nNo se encontró en el directorio de la aplicación\no no es un módulo Win32 válido: biblioteca de\nenlace dinámico para comunicación USB.\n[Archivo: LibusbJava.dll]\n\nConsultar la documentación de referencia\no de ayuda para corregir este error.\n";
	public static final String ERROR_USBPORT_NOT_OPEN  = "Error de comunicación:\nNo se puede abrir el puerto USB.\n\nAsegúrese que el cable de comunicación\nUSB está conectado y que el equipo\nestá encendido.\n";
	public static final String ERROR_LICENSE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\nAsegúrese que el código de licencia\ncorresponde con el producto y\nel sistema seleccionado.\n\n";
	public static final String ERROR_PREATMODE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\n";

	// abnormal device status codes
	public static final String ERROR_CODE_01 = "El equipo no reconoce los datos enviados";
	public static final String ERROR_CODE_02 = "El equipo no está inicializado";
	public static final String ERROR_CODE_03 = "El equipo ya tiene programado el número de serie";

	// ------------------------------------------------------------------------
	// Utilities
	// ------------------------------------------------------------------------

	public static void MsgErr(String err) 
	{
		// The null parent centers the dialog on the screen, and the call blocks the calling thread
		// until the user closes the dialog.
		JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public static void MsgBox(String msg) 
	{
		// An information dialog titled after the USB module, centered on the screen and blocking
		// the same way MsgErr does.
		JOptionPane.showMessageDialog(null,
				msg,
				"Módulo de comunicación USB",
				JOptionPane.INFORMATION_MESSAGE);
	}

}
