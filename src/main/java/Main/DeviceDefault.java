/*
 * Keeps a fixed list of three default name strings, returned by getNames.
 */
package Main;

/**
 * Valores default.
 */
public class DeviceDefault {

    static String names[] = new String[]{
        "Def1:1P12M",
        "Def2:2P24M",
        "Def3:4P48M",};

    public static String[] getNames() {
        return names;
    }
}
