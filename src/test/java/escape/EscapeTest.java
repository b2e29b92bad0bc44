package escape;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class EscapeTest {

    @Test
    public void toHexIsUpperCase() {
        assertEquals("FF", CharSequenceTranslator.toHex(255));
    }

    @Test
    public void unicodeUnescaperTakesExtraUAndPlus() {
        assertEquals("xA", new UnicodeUnescaper().translate("x\\uu+0041"));
    }

    @Test
    public void octalUnescaperReadsOctalDigitsUpTo377() {
        assertEquals("A\u00ff7\u00018 0", new OctalUnescaper().translate("\\101\\3777\\18\\400"));
    }

    @Test
    public void betweenEscapesOnlyInsideTheRange() {
        assertEquals("\\u0041\\u0042C", UnicodeEscaper.between(0x41, 0x42).translate("ABC"));
    }

    @Test
    public void translateIntoSkipsASurrogatePairAsOneCodePoint() throws Exception {
        StringWriter out = new StringWriter();
        UnicodeEscaper.between(0x1F600, 0x1F600).translateInto("a\uD83D\uDE00b", out);
        assertEquals("a\\uD83D\\uDE00b", out.toString());
    }

    @Test
    public void lookupPrefersTheLongestKey() {
        LookupTranslator t = new LookupTranslator(new String[] {"a", "1"}, new String[] {"ab", "2"});
        assertEquals("2c1", t.translate("abca"));
    }

    @Test
    public void withTriesTheTranslatorsInOrder() {
        CharSequenceTranslator t = new LookupTranslator(new String[] {"a", "b"})
                .with(new LookupTranslator(new String[] {"a", "c"}, new String[] {"b", "d"}));
        assertEquals("bd", t.translate("ab"));
    }
}
