// Tests of Main.PATConfig, the six-byte configuration record.
package Main;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class PATConfigTest {

    /**
     * Resets the static enableIMR after each test, so a mode left set here does not carry into
     * other tests.
     */
    @After
    public void clearMode() {
        PATConfig.enableIMR = false;
    }

    @Test
    public void imrModeReadFromTheBoardIsWrittenBackAfterAnotherConfigIsMade() throws Exception {
        PATConfig read = PATConfig.fromByteArray(new byte[] { 0, 1, 0, 0, 1, (byte) 0xAC });
        // A later constructor must leave byte 4 of the earlier record as it was read.
        new PATConfig();
        assertEquals(1, read.toByteArray()[4]);
    }
}
