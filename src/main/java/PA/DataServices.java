/*
 * Fixed label arrays with index getters; the getters do no bounds check, so an index outside an
 * array throws ArrayIndexOutOfBoundsException.
 */
package PA;

/**
 * Row labels of the device information table (Device.showInfo).
 */
public class DataServices {

    static final String[] root0Names = {"Código de equipo", "Versión de firmware", "Número de serie", "Módulo"};
    static final String[] diag0Names = {"Modo"};

    public static String getRoot0Name(int idx) {
        return root0Names[idx];
    }

    public static String getDiag0Name(int idx) {
        return diag0Names[idx];
    }
}
