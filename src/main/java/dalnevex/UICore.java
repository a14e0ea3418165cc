/*
 * Collects the Spanish message texts and integer status codes of the USB communication module. Two
 * static helpers show a message in a modal Swing dialog, one with an error title and icon and one
 * with an information title and icon.
 */
package dalnevex;

import javax.swing.JOptionPane;

public class UICore {

    public static final boolean C2ULAW = true;
    public static final boolean C2WAV = true;
    /**
     * The texts embed \n, which JOptionPane splits into separate lines when given a plain String.
     * Each \n is therefore one visible line break, and a trailing \n\n leaves blank lines under
     * the text.
     */
    public static final String INFO_USBMODE_RX_DATA = "Modo: recepción de datos\n";
    public static final String INFO_USBMODE_TX_DATA = "Modo: transmisión de datos\n";
    public static final String INFO_USBMODE_RX_PARAMETERS = "Modo: recepción de parámetros\n";
    public static final String INFO_USBMODE_TX_PARAMETERS = "Modo: transmisión de parámetros\n";
    public static final String INFO_USBMODE_CHECK_OK = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: OK\n\n";
    public static final String INFO_USBMODE_CHECK_FAILED = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: falla\n\n";
    public static final String INFO_END_RX_DATA = "Comunicación terminada: recepción de datos.\n\nLos datos recibidos desde el equipo\nhan sido guardados exitosamente.\n\n";
    public static final String INFO_END_TX_DATA = "Comunicación terminada: transmisión de datos.\n\nLos datos enviados al equipo\nhan sido aceptados exitosamente.\n\n";
    public static final String INFO_LICENSE_UPDATED_OK = "Operación terminada:\nLa licencia fue actualizada en el sistema.\n\nDebe reiniciar el equipo\npara que los cambios surtan efecto.\n\n";
    // codigos
    public static final int STATUS_USBPORT_OK = 0x00;
    /**
     * The status codes run from 0x00 to 0x07 and then jump to 0x0A, so no constant here uses 0x08
     * or 0x09.
     */
    public static final int STATUS_LIBRARY_NOT_FOUND = 0x01;
    public static final int STATUS_USBPORT_NOT_OPEN = 0x02;
    public static final int STATUS_RX_DATA = 0x03;
    public static final int STATUS_TX_DATA = 0x04;
    public static final int STATUS_USBPORT_FAILED = 0x05;
    public static final int STATUS_LICENSE_NOT_VALID = 0x06;
    public static final int STATUS_PREATMODE_NOT_VALID = 0x07;
    public static final int STATUS_LICENSE_UPDATED_OK = 0x0A;
    public static final String ERROR_RX_DATA = "Comunicación interrumpida: recepción de datos.\n\nSe produjo un error durante la recepción\nde los datos de configuración.\n\n";
    public static final String ERROR_TX_DATA = "Comunicación interrumpida: transmisión de datos.\n\nSe produjo un error durante la transmisión\nde los datos de configuración.\n\n";
    /**
     * Names the native library that the ch.ntb.usb binding needs; it pairs with
     * dalnevex.USBConn.libraryFound returning false.
     */
    public static final String ERROR_LIBRARY_NOT_FOUND = "Error de configuración:\nNo se encontró en el directorio de la aplicación\no no es un módulo Win32 válido: biblioteca de\nenlace dinámico para comunicación USB.\n[Archivo: LibusbJava.dll]\n\nConsultar la documentación de referencia\no de ayuda para corregir este error.\n";
    public static final String ERROR_USBPORT_NOT_OPEN = "Error de comunicación:\nNo se puede abrir el puerto USB.\n\nVerificar que el cable de comunicación\nUSB está conectado correctamente\ny que el equipo está encendido.\n";
    public static final String ERROR_LICENSE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\nVerificar que el código de licencia\ncorresponde con el producto y\nel sistema seleccionado.\n\n";
    /**
     * Shares its first two lines with ERROR_LICENSE_NOT_VALID but leaves out the advice about
     * matching the license code to the product and system.
     */
    public static final String ERROR_PREATMODE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\n";
    public static final String ERROR_PREAT_DISABLED = "Sistema de preatención deshabilitado:\nNo contiene un código de licencia válido.\n\nVerificar que el código de licencia ingresado\ncorresponde con la versión del producto\nque está utilizando.\n\n";
    /**
     * Unlike the other texts, the two ERROR_CODE_ strings are single lines with no trailing line
     * breaks.
     */
    public static final String ERROR_CODE_02 = "El equipo no está inicializado";
    public static final String ERROR_CODE_03 = "El equipo ya tiene programado el número de serie";

    /**
     * Blocks the calling thread until the user dismisses the dialog. With a null parent,
     * JOptionPane centers the dialog on the screen and gives it a shared default frame as owner.
     */
    public static void MsgErr(String err) {
        //Mensaje de error
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same blocking dialog as MsgErr, but with the information icon and a fixed title naming the
     * USB communication module, whatever the message.
     */
    public static void MsgBox(String msg) {
        //Mensaje informativo
        JOptionPane.showMessageDialog(null, msg, "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE);
    }
}
