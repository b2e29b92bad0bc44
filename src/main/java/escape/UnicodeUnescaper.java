/*
 * Decodes escapes made of a backslash, one or more 'u', an optional '+', then exactly four hex
 * digits. It writes the single char those digits denote and returns the length of the whole
 * escape.
 */
package escape;

import java.io.IOException;
import java.io.Writer;

public class UnicodeUnescaper extends CharSequenceTranslator {

    @Override
    public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        if (charSequence.charAt(i) == '\\'
                && i + 1 < charSequence.length()
                && charSequence.charAt(i + 1) == 'u') {
            // consume optional additional 'u' chars
            int start = 2;
            while (i + start < charSequence.length() && charSequence.charAt(i + start) == 'u') {
                start++;
            }

            if (i + start < charSequence.length() && charSequence.charAt(i + start) == '+') {
                start++;
            }

            int end = i + start + 4;
            CharSequence unicode = null;
            if (end<= charSequence.length()) {
                unicode = charSequence.subSequence(i + start, end);
            } else {
                // Fewer than four chars left is an error rather than a pass-through.
                throw new IllegalArgumentException("Less than 4 hex digits in unicode value: '" + charSequence.subSequence(i, charSequence.length()) + "' due to end of CharSequence");
            }
            try {
                writer.write((char) Integer.parseInt(unicode.toString(), 16));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Unable to parse unicode value: " + unicode, nfe);
            }
            return start + 4;
        } else {
            return 0;
        }
    }

}
