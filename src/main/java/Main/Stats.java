package Main;

/**
 * The 16 statistics bytes of the device, as Device.getStats receives them.
 */
public class Stats {

    static final int structSize = 16;

    public byte[] data = new byte[structSize];

    // deserializar desde un arreglo de bytes
    static Stats fromByteArray(byte[] b, int offset) throws Exception {
        Stats st = new Stats();
        System.arraycopy(b, offset, st.data, 0, structSize);
        return st;
    }
}
