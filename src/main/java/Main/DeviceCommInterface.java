package Main;

/**
 * Byte transport to the device; reads and writes return byte counts, and tryClose declares no
 * checked exceptions.
 */
public interface DeviceCommInterface {

    /**
     * Lee x cant de bytes del device. Devuelve cant
     * @param length Cant de caracteres
     */
    public int readBytes(byte buf[], int length, int offset, int timeout) throws Exception;

    /**
     * Escribe la cant de caracteres de la cadena al device. Devuelve cant
     */
    public int writeBytes(byte buf[], int length, int offset, int timeout) throws Exception;

    public String getDescription();

    /**
     * Cerrar la conexión
    */
    public void tryClose();
}
