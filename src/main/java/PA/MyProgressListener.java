package PA;

/**
 * Receives the outcome of a transfer that runs off the event thread (ConnUtil, Device,
 * mainFrame2): description "OK" or "Error", the action name, and the error and its code.
 */
public interface MyProgressListener {

    void progressReady(String description, String action, Exception error, int error_code);
}
