package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TimeoutInputStreamTest {

    private static TimeoutInputStream stream(int limit) {
        return TimeoutInputStream.wrap(new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8)), 8, limit);
    }

    @Test
    public void wrapKeepsAnExistingInstance() {
        TimeoutInputStream s = stream(0);
        assertSame(s, TimeoutInputStream.wrap(s, 16, 2));
    }

    @Test
    public void readAllStopsAtMaxSize() throws Exception {
        assertEquals("abcd", new String(stream(0).readAll(4).array(), StandardCharsets.UTF_8));
    }

    @Test
    public void readEndsAtTheLimit() throws Exception {
        TimeoutInputStream s = stream(3);
        assertEquals(3, s.read(new byte[10], 0, 10));
        assertEquals(-1, s.read(new byte[10], 0, 10));
    }

    @Test
    public void resetRestoresTheBudget() throws Exception {
        TimeoutInputStream s = stream(3);
        s.mark(10);
        s.read(new byte[10], 0, 10);
        s.reset();
        assertEquals(3, s.read(new byte[10], 0, 10));
    }

    @Test(expected = SocketTimeoutException.class)
    public void readThrowsAfterTheTimeout() throws Exception {
        stream(0).setTimeout(System.nanoTime() - 2_000_000_000L, 1000).read(new byte[1], 0, 1);
    }

    @Test
    public void stringUtilsLowerCasesAndTrims() {
        assertEquals("", StringUtils.toLowerCaseEnglish(null));
        assertEquals("ab", StringUtils.normalize(" AB "));
    }
}
