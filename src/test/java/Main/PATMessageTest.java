// Tests of Main.PATMessage, the 62-byte message header, through Device's header mirror.
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The 62-byte message header as Device keeps it per slot: what a download writes
 * (PATUpdateAudioHeader), what the message manager reads back, and a slot being disabled.
 */
public class PATMessageTest {

    @Test
    public void downloadedHeaderReadsBackAndDisablingEmptiesIt() throws Exception {
        Device.PATInit();
        PATMessage empty = Device.PATGetAudioHeader(1, 4);
        assertFalse(empty.valido);
        assertEquals("", empty.descripcion);
        assertEquals("", empty.dts);
        assertEquals(0, empty.duracion);

        // 40 s of mu-law: 640 sectors, more than one byte holds; the 100-byte rest is dropped
        Device.PATUpdateAudioHeader(1, 4, "bienvenida_ñandú.wav", 640 * 512 + 100, "13022024101530");
        PATMessage m = Device.PATGetAudioHeader(1, 4);
        assertTrue(m.valido);
        assertEquals("bienvenida_ñandú.wav", m.descripcion);
        assertEquals(640, m.duracion);
        assertEquals(40, m.getDurationSecs());
        assertEquals("13022024101530", m.dts);
        assertArrayEquals("13022024101530".getBytes(StandardCharsets.US_ASCII), m.dta);
        assertEquals(1, m.numPreat);
        assertEquals(4, m.numMsg);

        Device.PATUpdateMsgInfo(1, 4, false);
        PATMessage off = Device.PATGetAudioHeader(1, 4);
        assertFalse(off.valido);
        assertEquals("", off.descripcion);
        assertEquals("", off.dts);
        assertEquals(0, off.duracion);
    }

    @Test
    public void nameLongerThanTheHeaderIsRefused() throws Exception {
        Device.PATInit();
        String fits = "abcdefghijklmnopqrstuvwxyz01.wav";   // 32 characters
        Device.PATUpdateAudioHeader(0, 2, fits, 512, "");
        assertEquals(fits, Device.PATGetAudioHeader(0, 2).descripcion);
        try {
            Device.PATUpdateAudioHeader(0, 2, "x" + fits, 512, "");
            fail("a 33-character name was accepted");
        } catch (Exception expected) {
        }
        // PATSetAudioHeader only logs the error and leaves the slot as it was
        PATMessage longer = Device.PATGetAudioHeader(0, 2);
        longer.descripcion = "x" + fits;
        Device.PATSetAudioHeader(0, 2, longer);
        assertEquals(fits, Device.PATGetAudioHeader(0, 2).descripcion);
        assertEquals(1, Device.PATGetAudioHeader(0, 2).duracion);
    }
}
