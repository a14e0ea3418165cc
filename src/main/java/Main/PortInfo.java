package Main;

/**
 * State of one port as Device.getPortInfo reads it.
 */
public class PortInfo {

    public int numPort;
    public int status;
    public int onMBox;
    public long mSecElapsed;
}
