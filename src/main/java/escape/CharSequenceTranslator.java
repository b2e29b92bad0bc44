/*
 * Base for text translators. A subclass implements translateAt to handle the input at one index:
 * it writes output and returns how many code points it consumed, or 0 to pass. translateInto walks
 * the input, calling translateAt at each position and copying unmatched code points unchanged;
 * translate wraps it to build a String. with() joins this translator to others in an
 * AggregateTranslator, with this one tried first.
 */
package escape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

public abstract class CharSequenceTranslator {

    abstract public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException;

    /**
     * For example, 255 gives "FF"; the English locale keeps the upper-casing independent of the
     * device locale.
     */
    public static String toHex(int codepoint) {
        return Integer.toHexString(codepoint).toUpperCase(Locale.ENGLISH);
    }
    final public String translate(CharSequence charSequence) {
        if (charSequence == null) {
            return null;
        }
        try {
            // The initial capacity of twice the input length is only a starting size; the buffer
            // still grows if the output is longer.
            StringWriter stringWriter = new StringWriter(charSequence.length() * 2);
            translateInto(charSequence, stringWriter);
            return stringWriter.toString();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    final public void translateInto(CharSequence charSequence, Writer writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        } else if (charSequence != null) {
            int pos = 0;
            int len = charSequence.length();

            while (pos < len) {
                int consumed = this.translateAt(charSequence, pos, writer);
                if (consumed == 0) {
                    // Copies a whole code point, so a surrogate pair advances pos by 2 and is
                    // never split.
                    char[] c = Character.toChars(Character.codePointAt(charSequence, pos));
                    writer.write(c);
                    pos += c.length;
                } else {
                    // consumed counts code points, not chars, so each step advances pos by 1 or 2
                    // chars depending on surrogate pairs.
                    for (int i = 0; i < consumed; ++i) {
                        pos += Character.charCount(Character.codePointAt(charSequence, pos));
                    }
                }
            }
        }
    }

    final public CharSequenceTranslator with(CharSequenceTranslator... translators) {
        CharSequenceTranslator[] newArray = new CharSequenceTranslator[1 + translators.length];
        newArray[0] = this;
        System.arraycopy(translators, 0, newArray, 1, translators.length);
        return new AggregateTranslator(newArray);
    }
}
