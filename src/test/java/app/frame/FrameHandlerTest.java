package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okio.Buffer;

import org.junit.Test;

public class FrameHandlerTest {

    @Test
    public void noOpSkipsTheDataPayload() throws Exception {
        Buffer source = new Buffer().writeUtf8("abcd");
        assertTrue(FrameHandler.noOp.onData(1, source, 3, false));
        assertEquals("d", source.readUtf8());
    }
}
