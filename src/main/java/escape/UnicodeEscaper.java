package escape;

import java.io.IOException;
import java.io.Writer;

public class UnicodeEscaper extends CodePointTranslator {

    private final int below;
    private final int above;
    private final boolean between;

    private UnicodeEscaper(int below, int above, boolean betweenN) {
        this.below = below;
        this.above = above;
        this.between = betweenN;
    }

    public static UnicodeEscaper between(int codePointLow, int codePointHigh) {
        return new UnicodeEscaper(codePointLow, codePointHigh, true);
    }


    @Override
    public boolean translateCodePoint(int codepoint, Writer writer) throws IOException {
        if (this.between) {
            if (codepoint < this.below || codepoint > this.above) {
                return false;
            }
        } else if (codepoint >= this.below && codepoint <= this.above) {
            return false;
        }

        if (codepoint > 0xffff) {
            writer.write("\\u" + CharSequenceTranslator.toHex(Character.highSurrogate(codepoint))
                    + "\\u" + CharSequenceTranslator.toHex(Character.lowSurrogate(codepoint)));
        } else if (codepoint > 0xfff) {
            writer.write("\\u" + CharSequenceTranslator.toHex(codepoint));
        } else if (codepoint > 0xff) {
            writer.write("\\u0" + CharSequenceTranslator.toHex(codepoint));
        } else if (codepoint > 0xf) {
            writer.write("\\u00" + CharSequenceTranslator.toHex(codepoint));
        } else {
            writer.write("\\u000" + CharSequenceTranslator.toHex(codepoint));
        }
        return true;
    }

}
