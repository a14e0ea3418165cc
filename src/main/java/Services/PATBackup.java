// Contenido de un archivo PAB (respaldo del PRE-AT) y su escritura y lectura.
package Services;

import Main.PATConfig;
import Main.PATMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * El modo, la configuración de cada preatendedor y las cabeceras de los mensajes con su audio,
 * guardados por serialización de Java.
 */
public class PATBackup implements Serializable {

    static final long serialVersionUID = -8758L;

    public boolean PATmode;
    public PATConfig[] patConfigs;
    public PATMessage[] patMessages;

    // escribe el respaldo en el archivo .pab
    public static void backupData(PATBackup backup, String fname) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fname))) {
            out.writeObject(backup);
        }
    }

    // lee el respaldo desde el archivo .pab
    public static PATBackup restoreData(String fname) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fname))) {
            return (PATBackup) in.readObject();
        }
    }
}
