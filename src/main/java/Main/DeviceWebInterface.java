/*
 * Builds HTML help pages and error messages in Spanish and shows them in a Swing dialog whose
 * links open in the system browser. Error codes are int constants that getErrorText maps to text.
 * showErrorDialog adds optional detail and the code, turns newlines into line breaks, wraps the
 * result with textToHTML (which adds a support link carrying the code) and shows it through
 * showURLInfoDialog. It then ends the process for a fixed set of fatal codes. The two help pages
 * come from getHLPSupportInfo, whose content depends on a static flag read from mainClass, and
 * from getHTMLSupportInfo. All members are static, so the class holds no per-instance state.
 */
package Main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Funciones de información hacia el usuario por intermedio de un navegador de
 * internet instalado en este equipo.
 *
 * La clase recibe parámetros agregados para indicar en cada caso el mensaje o
 * respuesta adecuada.
 *
 */
public class DeviceWebInterface {

    /**
     * Code 1 is the generic error. The constants fall into groups: 1, 10–45 and 50 for
     * application, network and file errors, 99 for a known but unassigned error, 123 and 138 for
     * HTML-ready variants, and 451–466 for device and PAT operations. For fatal codes,
     * showErrorDialog passes the code itself to System.exit as the exit status.
     */
    public static final int ERROR_UNSPECIFIED = 1;
    /**
     * Codes 451–455 cover device data and link errors. Their texts in getErrorText end with a
     * newline, which showErrorDialog later turns into a line break.
     */
    public static final int ERROR_DATA_PROCESS = 451;
    public static final int ERROR_USB_CONNECTION = 452;
    public static final int ERROR_TCP_CONNECTION = 453;
    public static final int ERROR_NOT_CONNECTION = 454;
    public static final int ERROR_OPTION_UNAVAILABLE = 455;
    /**
     * IndexOutOfBoundsException
     */
    public static final int ERROR_INVALID_RANGE = 456;
    /**
     * IllegalArgumentException
     */
    public static final int ERROR_CANNOT_BE_ZERO = 457;
    public static final int ERROR_CANNOT_GET_ITEM = 458;
    public static final int ERROR_CANNOT_GET_SELECTION = 459;

    /**
     * Codes 460–466 cover PAT configuration and audio-file operations. Each has its own case in
     * getErrorText.
     */
    public static final int ERROR_PAT_OPEN_CONFIG = 460;
    /**
     * fail save
     */
    public static final int ERROR_PAT_SAVE_CONFIG = 461;
    public static final int ERROR_PAT_GET_CONFIG = 462;
    public static final int ERROR_PAT_SET_CONFIG = 463;
    public static final int ERROR_PAT_UPLOAD_DATA = 464;
    public static final int ERROR_PAT_DOWNLOAD_DATA = 465;
    public static final int ERROR_PAT_PLAY_FILE = 466;

    /**
     * Codes 10–45 are numbered one after another. Codes 30 and 31 have no case in getErrorText, so
     * they get the default "Error no reconocido" text.
     */
    public static final int ERROR_CANNOT_CREATE_SOCKET = 10;
    public static final int ERROR_CANNOT_GET_ITEM_HEIGHT = 11;
    public static final int ERROR_CANNOT_GET_TEXT = 12;
    public static final int ERROR_CANNOT_SET_TEXT = 13;
    public static final int ERROR_ITEM_NOT_ADDED = 14;
    public static final int ERROR_ITEM_NOT_REMOVED = 15;
    public static final int ERROR_HOST_UNKNOWN = 16;
    public static final int ERROR_SOCKET_SENDING = 17;
    public static final int ERROR_FILE_NOT_FOUND = 18;
    public static final int ERROR_PROPERTIES_NOT_FOUND = 19;
    public static final int ERROR_PARAMETERS_NOT_FOUND = 20;
    public static final int ERROR_PHONEBOOK_NOT_FOUND = 21;
    public static final int ERROR_RESOURCES_NOT_FOUND = 22;
    public static final int ERROR_MYNUMBER_NOT_FOUND = 23;
    public static final int ERROR_REMOTE_CONNECTION_ABORTED = 24;
    public static final int ERROR_REMOTE_CONNECTION_INVALID_URL = 25;
    public static final int ERROR_REMOTE_CONNECTION_READING = 26;
    public static final int ERROR_PREFERENCES_NOT_FOUND = 27;
    public static final int ERROR_PREFERENCES_WRITING = 28;
    public static final int ERROR_FAILED_LOAD_LIBRARY = 29;
    public static final int ERROR_CANNOT_SET_ENABLED = 30;
    public static final int ERROR_CANNOT_GET_ENABLED = 31;
    public static final int ERROR_NOT_IMPLEMENTED = 32;
    public static final int ERROR_FAILED_EXEC = 33;
    public static final int ERROR_NETWORK_NOT_FOUND = 34;
    public static final int ERROR_NETCARD_NOT_FOUND = 35;
    public static final int ERROR_LICENSE_NOT_FOUND = 36;
    public static final int ERROR_LICENSESERVER_NOT_FOUND = 37;
    public static final int ERROR_CANNOT_BIND_SOCKET = 38;
    public static final int ERROR_PBX_CONFIGURATION1 = 39;
    public static final int ERROR_PBX_CONFIGURATION2 = 40;
    public static final int ERROR_NETAUDIO_HARDEXCEPTION = 41;
    public static final int ERROR_NETWORK_SERVICES_UNAVAILABLE = 42;
    public static final int ERROR_PBX_CONFIGURATION3 = 43;
    public static final int ERROR_PBX_CONFIGURATION_UNKNOWN = 44;
    public static final int ERROR_CONFIGURATION_NOT_ALLOWED = 45;

    /**
     * Code 50 has its own case in getErrorText, telling the user to check the installed resource
     * bundle.
     */
    public static final int ERROR_RESOURCE_NOT_FOUND = 50;

    /**
     * Error no definido.<br/>
     * Se conoce el error pero no su asignación.<br/>
     */
    public static final int ERROR_UNKNOWN = 99;

    //////////////////////// Error web codes ///////////////////////////
    public static final int EHTML_MYNUMBER_NOT_FOUND = 123;
    /**
     * Each web code equals its plain counterpart plus 100 (23 gives 123, 38 gives 138), but
     * nothing enforces this. Their texts use <br/> instead of newlines, so they can go into HTML
     * without conversion.
     */
    public static final int EHTML_CANNOT_BIND_SOCKET = 138;

    /**
     * Datos para soporte de la aplicación.
     */
    public static class AppInfo {
        /**
         * appName is the title of every dialog this class opens.
         */
        public static final String appName = "NexoMSGH";
        //
        public static final String appURL = "http://www.pbx-support.example/soporte/msg/_index.htm";
        public static final String appURLtext = "Información on-line";
        public static final String appURLlink = "<br/><a href='" + appURL + "'>" + appURLtext + "</a><br/>";
        public static final String appURLbody
                = "<html><body>"
                + "<font face='verdana' size='3'>"
                + "<br/>"
                + "<font face='Times New Roman' size='6' color='#000066'><b>" + appName + "</b></font>"
                + "<br/><br/>Documentación del producto:<br/>"
                + "<a href='" + appURL + "'>" + appURLtext + "</a>"
                + "<br/><br/><font face='tahoma' size='2'>(click sobre el link para conectarse o Aceptar para salir)</font>"
                + "<br/>"
                + "</font>"
                + "</body></html>";
        public static final String appExitMessage = "Esta operación detiene\nla consola virtual.\nDesea continuar?";

        public static final String appNPStext = "Nexo Proxy Server";
        public static final String appNPS = "http://www.pbx-support.example/soporte/nps";
        public static final String appNPSlink = "<br/><a href='" + appNPS + "'>" + appNPStext + "</a><br/>";

        public static final String appTSHtext = "Soporte on-line";
        /**
         * appTSH is the base of the per-error support link that textToHTML builds by appending
         * "?#tsh_info=" and the numeric code.
         */
        public static final String appTSH = "http://www.pbx-support.example/soporte/tsh/tsh01.htm";
        public static final String appTSHlink = "<br/><a href='" + appTSH + "'>" + appTSHtext + "</a><br/>";

        public static final String appJREtext = "Verificar la versión instalada";
        public static final String appJRE = "http://www.java.com/es/download/installed.jsp";
        public static final String appJRElink = "<br/><a href='" + appJRE + "'>" + appJREtext + "</a><br/>";
    }

    /**
     * Builds the quick-help HTML shown by showHLPInfo. The device name, the USB connection step
     * and the mode-selection step change with mainClass.isAVIU28. The remaining steps are the same
     * for both devices.
     */
    public static String getHLPSupportInfo() {

        // The flag is read once into a local, so the title and the two conditional blocks below
        // all use the same value even if the static field changes meanwhile.
        boolean isAVIU28 = mainClass.isAVIU28;
        String deviceName;
        if (isAVIU28)
            deviceName = "Nexo AVIU 2.8";
        else
            deviceName = "Nexo PRX SLX/AVIU";

        String html = "<html>"
                + "<font face='verdana' size='3'>"
                + "<font size='4' color='#000066'><b>Ayuda rápida - " + deviceName + "</b></font>"
                + "<br/><br/>";

        // With the flag set, the USB step is a single line. Otherwise it explains the PREAT board
        // steps, including the LED check.
        if (isAVIU28)
            html += "- Conectar el cable USB al equipo y al puerto de la PC."
                    + "<br/><br/>";
        else {
            html += "- La configuración de la placa PREAT puede hacerse estando o no conectada a la central."
                    + "<br/><br/>"
                    + "- Conectar el cable USB a la placa PREAT y al puerto de la PC"
                    + "<br/>"
                    + "&nbsp; (debe parpadear el LED de la placa)."
                    + "<br/><br/>";
        }
        // These button instructions apply to both device kinds and are appended after the
        // device-specific block.
        html += "- Pulsar <b><font color='teal'>Información PREAT</font></b> para obtener la identificación de la placa."
                + "<br/><br/>"
                + "- Pulsar <b><font color='teal'>Sincronizar</font></b> para descargar los datos del PREAT en la PC."
                + "<br/><br/>";

        // The mode-selection step appears only when the flag is false.
        if (!isAVIU28)
            html += "- Seleccionar el modo de preatención, pulsando <b>Cambiar</b>, si esta habilitado."
                    + "<br/><br/>";

        // The audio format rules (PCM, 8 kHz, 16-bit) are shown in red because files in any other
        // format are not what the upload steps expect.
        html += "- Copiar los archivos de mensajes bajo la carpeta <b>WAV</b> de esta aplicación"
                + "<br/>"
                + "&nbsp; (el formato debe ser PCM, Frecuencia de muestreo = <font size='4' color='red'>8Khz</font>, Datos = <font size='4' color='red'>16 bits</font>)."
                + "<br/><br/>"
                + "- Seleccionar un mensaje, desde el panel izquierdo y con el botón derecho del mouse"
                + "<br/>"
                + "&nbsp; usar la opción <b>Cargar archivo de audio</b>, seleccionando un archivo de la carpeta WAV."
                + "<br/><br/>"
                + "- Repetir la operación anterior para cada mensaje requerido."
                + "<br/><br/>"
                + "- Realizar un backup, desde el menú <b>Acción</b> usando la opción <b>Guardar en archivo PAB</b>."
                + "<br/>";

        html += "<br/><br/>"
                + "Para información más detallada consultar:";

        // The closing link points at appURL. The hyperlink listener in showURLInfoDialog opens it
        // in the browser when clicked.
        html += "<br/>"
                + "<a href='" + AppInfo.appURL + "'>" + AppInfo.appURLtext + "</a>"
                + "<br/><br/>";
        html += "</font>"
                + "</html>";
        //
        return html;
    }

    /**
     * Builds the general support page used by showWEBInfo: the product name, a documentation link
     * and a Java runtime check link. It does not depend on the device flag.
     */
    public static String getHTMLSupportInfo() {

        String html
                = "<html>"
                + "<font face='verdana' size='3'>"
                + "<br/><font size='6' color='#000066'><b>" + AppInfo.appName + "</b></font><br/>";

        html += "<br/>Instalación, configuración y operación: &nbsp;";
        html += "<br/>"
                + "<a href='" + AppInfo.appURL + "'>" + AppInfo.appURLtext + "</a>"
                + "<br/>";
        //
        html += "<br/><br/>";
        html += ""
                + "<br/>Plataforma Java (JRE):"
                + "<br/>"
                + "<a href='" + AppInfo.appJRE + "'>" + AppInfo.appJREtext + "</a>"
                + "<br/><br/>";
        //
        html += "<br/>";
        html += "</font>";
        html += "</html>";
        //
        return html;
    }

    /**
     * PLAIN_MESSAGE shows the help page without an icon.
     */
    public static void showHLPInfo() {
        showURLInfoDialog(getHLPSupportInfo(), AppInfo.appName, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * INFORMATION_MESSAGE gives the support page the standard info icon.
     */
    public static void showWEBInfo() {
        showURLInfoDialog(getHTMLSupportInfo(), AppInfo.appName, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Wraps already-formatted HTML text in a page and appends a support link that carries the
     * error code. For example, code 452 produces an href ending in "tsh01.htm?#tsh_info=452".
     */
    public static String textToHTML(String txt, int code) {

        String html = "<html>"
                + "<body>"
                + "<font face='verdana' size='3'>"
                + "<br/>";

        // txt is inserted without escaping, so any '<' in it is read as markup. showErrorDialog
        // relies on this to pass its gray font tags and <br/> breaks through.
        html += txt;
        // String.valueOf(code) puts the same number shown in "[ErrorCode:…]" into the link, so the
        // support page can be tied to the exact error.
        html += ""
                + "<br/>"
                + "<a href='" + AppInfo.appTSH + "?#tsh_info=" + String.valueOf(code) + "'>" + AppInfo.appTSHtext + "</a>"
                + "<br/>";
        //
        html += "<br/>";
        html += "</font>";
        html += "</body>";
        html += "</html>";

        return html;
    }

    /**
     * Decodifica un código de error y devuelve su descripción en formato
     * textual.
     *
     * @param code Código identificatorio.
     * @return Texto descriptivo.
     */
    public static String getErrorText(int code) {

        String msgText;
        // Most texts use "\n" for line breaks, which the dialog path converts to <br/>. The two
        // web codes already carry <br/>. Codes with no case, such as 30, 31 and 99, fall to the
        // default text.
        switch (code) {

            case ERROR_UNSPECIFIED:
                msgText = "Error no especificado";
                break;

            // This is the message for failing to create the socket. The binding failure at code 38
            // has a longer text and is fatal in showErrorDialog.
            case ERROR_CANNOT_CREATE_SOCKET:
                msgText
                        = "Imposible crear el socket."
                        + "\nPuede existir otra instancia"
                        + "\nactiva de esta aplicación o"
                        + "\nestá desconectado de la red.";
                break;

            case ERROR_CANNOT_GET_ITEM_HEIGHT:
                msgText = "Cannot get item height";
                break;

            case ERROR_CANNOT_GET_TEXT:
                msgText = "Cannot get text";
                break;

            case ERROR_CANNOT_SET_TEXT:
                msgText = "Cannot set text";
                break;

            case ERROR_ITEM_NOT_ADDED:
                msgText = "Item not added";
                break;

            case ERROR_ITEM_NOT_REMOVED:
                msgText = "Item not removed";
                break;

            case ERROR_HOST_UNKNOWN:
                msgText = "Server IP no reconocido";
                break;

            case ERROR_SOCKET_SENDING:
                msgText = "Error de comunicación\nError socket transmitiendo datos";
                break;

            case ERROR_FILE_NOT_FOUND:
                msgText = "No se puede hallar el archivo especificado";
                break;

            // The two trailing newlines leave a blank gap before the "[ErrorCode:…]" line that
            // showErrorDialog appends.
            case ERROR_PROPERTIES_NOT_FOUND:
                msgText = "No se puede hallar el archivo de configuración:"
                        + "\ninternos.props"
                        + "\n\n";
                break;

            case ERROR_PARAMETERS_NOT_FOUND:
                msgText = "No se puede hallar el archivo de parámetros."
                        + "\nReconfigure sus opciones desde la solapa"
                        + "\n<Config> para esta actualización o ingrese"
                        + "\nal modo config desde el inicio."
                        + "\n";
                break;

            case ERROR_PHONEBOOK_NOT_FOUND:
                msgText = "No se puede hallar el archivo de agenda";
                break;

            case ERROR_RESOURCES_NOT_FOUND:
                msgText = "No se puede hallar el archivo de recursos";
                break;

            case ERROR_MYNUMBER_NOT_FOUND:
                msgText
                        = "El número o la configuración"
                        + "\ndel interno no es válida.";
                break;

            case ERROR_REMOTE_CONNECTION_ABORTED:
                msgText = "Imposible establecer la conexión a Internet";
                break;

            case ERROR_REMOTE_CONNECTION_INVALID_URL:
                msgText = "La dirección URL no es válida";
                break;

            case ERROR_REMOTE_CONNECTION_READING:
                msgText = "Falla la transferencia de datos a través de Internet";
                break;

            case ERROR_PREFERENCES_NOT_FOUND:
                msgText = "No se puede hallar el archivo de preferencias";
                break;

            case ERROR_PREFERENCES_WRITING:
                msgText = "No se puede escribir el archivo de preferencias";
                break;

            case ERROR_FAILED_LOAD_LIBRARY:
                msgText = "Imposible cargar biblioteca de funciones";
                break;

            case ERROR_NOT_IMPLEMENTED:
                msgText = "Funcionalidad no implementada en esta plataforma";
                break;

            case ERROR_FAILED_EXEC:
                msgText = "Falla la ejecución de un proceso (runnable)";
                break;

            case ERROR_NETWORK_NOT_FOUND:
                msgText = "Imposible acceder a la red de área local (LAN)";
                break;

            // Code 35 is one of the fatal codes in showErrorDialog. The port number in this text
            // is plain message text and is not tied to any constant here.
            case ERROR_NETCARD_NOT_FOUND:
                msgText
                        = "Imposible acceder a la placa de red"
                        + "\nNexo Ethernet & Publicity (NEP)"
                        + "\nó al servidor interfase de red"
                        + "\nNexo Proxy Server (NPS)."
                        + "\n\nVerificar las conexiones de red"
                        + "\ny la configuración del firewall:"
                        + "\ndebe estar habilitado el puerto 1919"
                        + "\n";
                break;

            case ERROR_LICENSE_NOT_FOUND:
                msgText = "No hay licencia disponible para esta terminal";
                break;

            case ERROR_LICENSESERVER_NOT_FOUND:
                msgText = "No hay servidor de licencias disponible";
                break;

            // The same text exists with <br/> breaks under EHTML_CANNOT_BIND_SOCKET, code 138.
            // Only this newline version, code 38, triggers the exit in showErrorDialog.
            case ERROR_CANNOT_BIND_SOCKET:
                msgText
                        = "Se detectó otra instancia"
                        + "\nde esta aplicación: Nexo ConsolaVirtual"
                        + "\nu otro componente de software"
                        + "\nque utiliza el mismo socket."
                        + "\n\nSi el NPS está activo en este equipo"
                        + "\nconfigure su dirección IP como estática,"
                        + "\ningresando en modo off-line."
                        + "\n\nVerifique los procesos en ejecución"
                        + "\ndesde el Administrador de tareas"
                        + "\ndel sistema operativo."
                        + "\n";
                break;

            // Of the four detected-PBX mismatch messages (39, 40, 43, 44), only code 39 is in the
            // exit list of showErrorDialog. The others are reported as recoverable.
            case ERROR_PBX_CONFIGURATION1:
                msgText
                        = "La central detectada: Tekna,"
                        + "\nno coincide con la central configurada."
                        + "\nIngresar en modo config off-line"
                        + "\npara cambiar el sistema PBX."
                        + "\n";
                break;

            case ERROR_PBX_CONFIGURATION2:
                msgText
                        = "La central detectada: Selenia,"
                        + "\nno coincide con la central configurada."
                        + "\nIngresar en modo config off-line"
                        + "\npara cambiar el sistema PBX."
                        + "\n";
                break;

            // The text ends with a colon and a newline so that an explicit message passed to
            // showErrorDialog reads as its continuation. For example, detail "x" gives
            // "Equipo…:\n\n<font…>x\n</font>\n".
            case ERROR_NETAUDIO_HARDEXCEPTION:
                msgText = "Equipo de VoiceMail (hard exception):\n";
                break;

            case ERROR_NETWORK_SERVICES_UNAVAILABLE:
                msgText
                        = "Imposible acceder a los servicios"
                        + "\nde red en este equipo."
                        + "\nVerifique el dispositivo de red"
                        + "\ny las conexiones asociadas.";

                break;

            case ERROR_PBX_CONFIGURATION3:
                msgText
                        = "La central detectada: Nexo412,"
                        + "\nno coincide con la central configurada."
                        + "\nIngresar en modo config off-line"
                        + "\npara cambiar el sistema PBX."
                        + "\n";
                break;

            case ERROR_PBX_CONFIGURATION_UNKNOWN:
                msgText
                        = "La central detectada: desconocida,"
                        + "\nno coincide con la central configurada."
                        + "\nIngresar en modo config off-line"
                        + "\npara cambiar el sistema PBX."
                        + "\n";
                break;

            case ERROR_CONFIGURATION_NOT_ALLOWED:
                msgText
                        = "Esta opción de configuración"
                        + "\nestá disponible sólo en línea."
                        + "\n";
                break;

            case ERROR_RESOURCE_NOT_FOUND:
                msgText
                        = "No se encuentra el recurso"
                        + "\ncorrespondiente al parámetro"
                        + "\nde configuración indicado."
                        + "\n\nVerificar la versión del archivo"
                        + "\nde recursos instalado:"
                        + "\nconsole.properties (bundle)."
                        + "\n";
                break;

            //######################### Web error codes ##############################
            case EHTML_MYNUMBER_NOT_FOUND:
                // This is the HTML-ready twin of ERROR_MYNUMBER_NOT_FOUND (23), with <br/> in
                // place of "\n".
                msgText
                        = "El número o la configuración<br/>"
                        + "del interno no es válida.<br/><br/>";
                break;

            case EHTML_CANNOT_BIND_SOCKET:
                msgText
                        = "Se detectó otra instancia<br/>"
                        + "de esta aplicación: Nexo ConsolaVirtual<br/>"
                        + "u otro componente de software<br/>"
                        + "que utiliza el mismo socket.<br/><br/>"
                        + "Si el NPS está activo en este equipo<br/>"
                        + "configure su dirección IP como estática,<br/>"
                        + "ingresando en modo off-line.<br/><br/>"
                        + "Verifique los procesos en ejecución<br/>"
                        + "desde el Administrador de tareas<br/>"
                        + "del sistema operativo.<br/>";
                break;

            // The 451–455 texts end in "\n", so after conversion the "[ErrorCode:…]" line is
            // separated from them by a blank line.
            case ERROR_DATA_PROCESS:
                msgText
                        = "Error en el procesamiento de datos.\n";
                break;

            case ERROR_USB_CONNECTION:
                msgText
                        = "Imposible establecer comunicación USB con el equipo.\n"
                        + "Intente desconectar y conectar el cable USB nuevamente.\n";
                break;

            case ERROR_TCP_CONNECTION:
                msgText
                        = "Imposible establecer comunicación TCP con el equipo.\n";
                break;

            case ERROR_NOT_CONNECTION:
                msgText
                        = "Imposible establecer comunicación con el equipo.\n";
                break;

            case ERROR_OPTION_UNAVAILABLE:
                msgText
                        = "Esta opción no está disponible\n"
                        + "en el modo de operación seleccionado.\n";
                break;

            // Codes 456–459 return short English texts, unlike the Spanish messages elsewhere.
            case ERROR_INVALID_RANGE:
                msgText = "Index out of bounds";
                break;

            case ERROR_CANNOT_BE_ZERO:
                msgText = "Argument cannot be zero";
                break;

            case ERROR_CANNOT_GET_ITEM:
                msgText = "Cannot get item";
                break;

            case ERROR_CANNOT_GET_SELECTION:
                msgText = "Cannot get selection";
                break;

            // The PAT file-operation texts use "\n\n" to set off the suggested cause from the
            // failed operation.
            case ERROR_PAT_OPEN_CONFIG:
                msgText = "Error durante la operación\n"
                        + "abrir archivo de configuración.\n\n"
                        + "El contenido es incompatible\n"
                        + "con esta versión del programa.\n";
                break;

            case ERROR_PAT_SAVE_CONFIG:
                msgText = "Error durante la operación\n"
                        + "guardar archivo de configuración\n\n"
                        + "Verificar los permisos de escritura\n"
                        + "para el archivo y el usuario.\n";
                break;

            case ERROR_PAT_GET_CONFIG:
                msgText = "Imposible obtener los parámetros de configuración.\n";
                break;

            case ERROR_PAT_SET_CONFIG:
                msgText = "Imposible establecer los parámetros de configuración.\n";
                break;

            case ERROR_PAT_UPLOAD_DATA:
                msgText = "Error durante la operación:\n"
                        + "cargar archivo de audio.\n";
                break;

            case ERROR_PAT_DOWNLOAD_DATA:
                msgText = "Error durante la operación:\n"
                        + "descargar archivo de audio.\n";
                break;

            case ERROR_PAT_PLAY_FILE:
                msgText = "Error durante la operación:\n"
                        + "reproducir archivo de audio.\n";
                break;

            //##################################################
            default:
                // Any code without a case lands here, so the method returns text for every int.
                msgText = "Error no reconocido";

        }

        // msgText is assigned on every path through the switch, including the default, so the
        // result is never null.
        return msgText;
    }

    /**
     * Shorthand for showErrorDialog with no detail text. For a fatal code it still ends the
     * process after the dialog closes.
     */
    public static void msgErr(int code) {

        showErrorDialog(code, null);
    }

    /**
     * Splits msg at every ':' and ',' and puts each piece on its own line, dropping the
     * delimiters. For example, "Fallo: puerto, cerrado" becomes "Fallo\n puerto\n cerrado\n", and
     * the leading spaces are kept. An empty message, or one made only of delimiters, yields "". A
     * null msg makes the StringTokenizer constructor throw, which is why showErrorDialog checks
     * for null first.
     */
    public static String formatExplicitMsg(String msg) {

        String fmsg = "";

        String delimiters = ":,";
        StringTokenizer strTkn = new StringTokenizer(msg, delimiters);
        while (strTkn.hasMoreTokens()) {
            fmsg = fmsg + strTkn.nextToken() + "\n";
        }

        return fmsg;
    }

    /**
     * Builds the error text from the code, adds optional detail and the code, logs it to the
     * console, shows it in an HTML dialog, and ends the process if the code is in the fatal list
     * below.
     */
    public static void showErrorDialog(int code, String explicitMsg) {

        // Translate the error code
        String sDescription = getErrorText(code);

        // The detail goes in a gray font. The newlines added by formatExplicitMsg become line
        // breaks in the replace step below.
        if (explicitMsg != null)
            sDescription = sDescription + "\n<font color='gray'>" + formatExplicitMsg(explicitMsg) + "</font>\n";

        // Appends the code in brackets, for example "\n[ErrorCode:452]". It must come before the
        // newline replacement so this break is converted too.
        sDescription = sDescription + "\n[ErrorCode:" + code + "]";

        // ################### Salida al usuario
        // This replacement must come after every part has been appended. Any newline added later
        // would not become a line break in the dialog.
        String shtmlDesc = sDescription.replace("\n", "<br/>");
        // The console line uses the text with its raw newlines, not the <br/> version, so the log
        // stays readable.
        System.out.println("#error_code:|" + code + "|\n<" + sDescription + ">");
        // showMessageDialog is modal, so the exit check below runs only after the user closes the
        // dialog. If the desktop cannot browse, showURLInfoDialog returns without showing
        // anything, yet the exit check still runs.
        showURLInfoDialog(
                textToHTML(shtmlDesc, code),
                AppInfo.appName,
                JOptionPane.ERROR_MESSAGE);

        // ################### Controles particulares
        switch (code) {
            // The labels down to ERROR_PBX_CONFIGURATION1 fall through to one shared body, so each
            // of them ends the process.
            case ERROR_RESOURCES_NOT_FOUND: // recursos (bundle) inexistente
            case ERROR_PREFERENCES_NOT_FOUND: // preferencias de usuario
                // (inexistentes):
                // finaliza aplicación por error
                // grave.
            case ERROR_NETCARD_NOT_FOUND:
            case ERROR_LICENSE_NOT_FOUND:
            case ERROR_LICENSESERVER_NOT_FOUND:
            case ERROR_CANNOT_BIND_SOCKET:
            case ERROR_PBX_CONFIGURATION1:

                System.out.println("#unrecoverable error");
                // The exit status is the error code itself. For example, a missing license server
                // (37) exits with status 37.
                System.exit(code);
                break;

            default:
                // Codes not listed above just log and return, so the caller continues.
                System.out.println("#recoverable error");

        } // control de errores

        // Reached only for recoverable codes, because System.exit does not return.
        System.out.println("##error_control_1");
        return;
    }

    /**
     * Opens uri in the default browser when the platform supports it. If desktop or browse support
     * is missing, it does nothing, and browse failures are printed rather than thrown.
     */
    public static void openWebpage(URI uri) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * url.toURI fails with URISyntaxException for URLs that are not valid URIs, for example ones
     * with unencoded spaces. In that case the trace is printed and no page opens.
     */
    public static void openWebpage(URL url) {
        try {
            openWebpage(url.toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    //#############################################################################
    /*
     * Muestra un mensaje HTML con enlaces que se abren en el navegador.
     */
    public static void showURLInfoDialog(final String message, String title, int mtype) {
        // Both checks return before any dialog is built. On a headless system or one without
        // browse support, the message appears only on the console.
        if (!Desktop.isDesktopSupported()) {
            System.out.println("Desktop is not supported (fatal)");
            return;
        }

        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            System.out.println("Desktop doesn't support the browse action (fatal)");
            return;
        }

        JLabel label = new JLabel();
        // JEditorPane renders the message with Swing's basic HTML support, which is why the pages
        // use simple font and br tags rather than styles.
        JEditorPane ep = new JEditorPane("text/html", message);

        // handle link events
        ep.addHyperlinkListener(new HyperlinkListener()
        {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Only a click (ACTIVATED) opens the link. Mouse enter and exit events arrive here
                // too and are ignored.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                {
                    try {
                        // getURL can be null when an href cannot form a URL. The resulting
                        // exception is caught below with the others and its message printed.
                        URI uri = new URI(e.getURL()
                                .toString());
                        Desktop.getDesktop()
                                .browse(uri);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        });

        // The pane must be non-editable for Swing to fire hyperlink events, so links stop working
        // without this line.
        ep.setEditable(false);
        ep.setBorder(null);
        // The background is copied from a fresh JLabel so the pane blends into the dialog instead
        // of showing a white text box.
        ep.setBackground(label.getBackground());

        // A null parent centers the dialog on screen with no owner window. The call blocks the
        // calling thread until the user closes it.
        JOptionPane.showMessageDialog(
                null,
                ep,
                title,
                mtype);
    }

}
