/*
 * Checks that JsonUtil writes a SysLog under its field names, such as client_ip, and reads it back
 * from either a String or a Reader. A null String gives null. Malformed input from either source
 * must surface as IOException.
 */
package jp.co.cyberagent.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import jp.co.cyberagent.base.dto.mine.SysLog;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void dtoRoundTripsUnderItsWireNames() throws IOException {
        SysLog log = new SysLog();
        log.client_ip = "10.0.0.1";
        log.action_type = "purchase";
        log.contents = Collections.singletonMap("sku", "coin_100");

        String json = JsonUtil.toJson(log);
        // The JSON itself is the assertion message, so a failure shows what was written.
        assertTrue(json, json.contains("\"client_ip\":\"10.0.0.1\""));

        SysLog back = JsonUtil.toObject(json, SysLog.class);
        assertEquals("10.0.0.1", back.client_ip);
        assertEquals("purchase", back.action_type);
        assertEquals("coin_100", back.contents.get("sku"));
        assertEquals("purchase", JsonUtil.toObject(new StringReader(json), SysLog.class).action_type);
        // The cast selects the String overload; null input yields null instead of throwing.
        assertNull(JsonUtil.toObject((String) null, SysLog.class));
    }

    @Test
    public void badInputIsAnIOException() {
        // Three cases: a truncated object, an array where an object is expected, and text that is
        // not JSON.
        String[] bad = {"{\"client_ip\":", "[1,2]", "not json at all {"};
        for (String input : bad) {
            try {
                JsonUtil.toObject(input, SysLog.class);
                fail("no IOException for " + input);
            } catch (IOException expected) {
                // every parse failure comes out as IOException
            }
        }
        try {
            // A truncated object read through the Reader overload must also fail as IOException.
            JsonUtil.toObject(new StringReader("{\"time\":"), SysLog.class);
            fail("no IOException from the reader");
        } catch (IOException expected) {
            // likewise for a reader
        }
    }
}
