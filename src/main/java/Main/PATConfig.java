package Main;

import java.io.Serializable;

/**
 * Six-byte configuration record exchanged with the device: num_pat, PATenable, slot[0], slot[1], a
 * flags byte (bit 0 holds enableIMR) and status. The byte layout fixes exactly two slots, so
 * changing MAX_SL also requires changing structSize and both conversions.
 */
public class PATConfig implements Serializable {

    long serialVersionUID = -8756L;
    /**
     * Cantidad máxima de salas de atención a pacientes del sistema.
     */
    static final public int MAX_SL = 2;
    /**
     * Cantidad máxima de equipos remotos con indicación (luces y campana) para
     * turnos.
     */
    static final public int MAX_LU = 12;
    /**
     * Cantidad máxima de equipos remotos con visualización de nros de
     * atenciones en espera.
     */
    static final public int MAX_PA = 2;
    /**
     * Longitud en bytes de la estructura serializada.
     */
    static final public int structSize = 6;

    /**
     * Cantidad de salas de atención a pacientes configuradas en el equipo.<br/>
     * <b>PATCONFIG_NUM_PAT</b>
     */
    public int num_pat; //variable
    /**
     * Habilita la operación de las prestaciones de atención automática de
     * pacientes (valores válidos: 0 y 1).<br/>
     * <br/>
     * <b>PATCONFIG_PAT_ENABLE</b>
     */
    public int PATenable;
    static final int PAT_HAB_DISABLE = 0;
    static final int PAT_HAB_ENABLE_SIEMPRE = 1;
    /**
     * Configuración ON-OFF: si (TRUE) o no (FALSE) el sistema puede emitir
     * indicaciones para el médico.<br/>
     * <br/>
     * <b>PATCONFIG_ENABLE_IMR_CALL</b>
     */
    public static boolean enableIMR = false; //variable static!!
    /**
     * Valores de configuración por sala (uno por cada sala, MAX_SL).
     */
    public int[] slot; //arreglo
    /**
     * Estado de la terminal.
     */
    public int status;

    public PATConfig() {
        // enableIMR is static and shared by all instances, so creating one leaves it as it is;
        // fromByteArray sets it from the record it reads.
        this.slot = new int[MAX_SL];
        //
        this.status = 0xAC;
    }

    /**
     * Valida el contenido del registro.
     *
     * Verifica la correcta definición de los valores en rangos. No se pretende
     * exhaustividad.
     *
     * @return true si los valores son válidos.
     */
    boolean validate() {
        // Requires num_pat below MAX_SL (so 0 or 1) and PATenable equal to 0 or 1. slot and status
        // are not checked.
        if (this.num_pat >= MAX_SL) {
            return false;
        }
        if (this.PATenable < 0) {
            return false;
        }
        if (this.PATenable > 1) {
            return false;
        }

        return true;
    }

    /**
     * Obtiene un objeto PATConfig desde una cadena de bytes.
     *
     * @param b Los bytes origen.
     * @return El objeto.
     * @throws Exception Se ha encontrado un error o inconsistencia en el cálculo.
     */
    static PATConfig fromByteArray(byte[] b) throws Exception {
        // A null array throws NullPointerException here. Any length other than 6 is rejected.
        if (b.length != PATConfig.structSize) {
            throw new Exception("#ERROR(C1): PATConfig de longitud no válida");
        }

        PATConfig pat = new PATConfig();

        // The record is not validated on reading, so values outside the validate ranges are
        // accepted here. toByteArray will then reject them.
        pat.num_pat = myCast.byteToInt(b[0]);
        pat.PATenable = myCast.byteToInt(b[1]);
        //
        pat.slot[0] = myCast.byteToInt(b[2]);
        pat.slot[1] = myCast.byteToInt(b[3]);
        //
        if ((b[4] & 0x01) != 0)
            pat.enableIMR = true;
        else
            pat.enableIMR = false;
        //
        pat.status = myCast.byteToInt(b[5]);

        return pat;
    }

    /**
     * Recupera el contenido de este objeto como una cadena de bytes.
     *
     * @return La cadena de bytes.
     * @throws Exception Se ha encontrado un error o inconsistencia en el cálculo.
     */
    byte[] toByteArray() throws Exception {
        // Validation runs before any byte is written, so invalid data never produces a partial
        // array.
        byte[] ret = new byte[structSize];

        if (!validate()) {
            throw new Exception("Datos no válidos");
        }

        ret[0] = myCast.intToByte(this.num_pat);
        ret[1] = myCast.intToByte(this.PATenable);
        //
        ret[2] = myCast.intToByte(this.slot[0]);
        ret[3] = myCast.intToByte(this.slot[1]);
        //
        ret[4] = 0;
        // Only bit 0 carries the shared IMR flag. The other bits of byte 4 are always written as 0
        // and are ignored on reading.
        if (PATConfig.enableIMR)
            ret[4] |= 0x01;
        //
        ret[5] = myCast.intToByte(this.status);

        return ret;
    }

}
