/*
 * Holds a single command byte constant, built from the int 165.
 */
package Main;

class Cmd {
    static final byte CMD_MON_ST=myCast.intToByte(165);
}
