package escape;

import java.io.IOException;
import java.io.Writer;

public class OctalUnescaper extends CharSequenceTranslator {

    private static int maxOctal = 377;

    @Override
    public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        if (charSequence.charAt(i) == '\\'
                && (i < charSequence.length() - 1)
                && Character.isDigit(charSequence.charAt(i + 1))) {
            int start = i + 1;
            int end = i + 2;

            // take further digits while the digits read so far stay within the limit
            while (end < charSequence.length() && Character.isDigit(charSequence.charAt(end))) {
                // The digits are compared as a decimal number. For example, "\3777" takes "377",
                // writes char 255 and leaves the last 7 as text.
                if (Integer.parseInt(charSequence.subSequence(start, end + 1).toString(), 10) > maxOctal) {
                    break;
                }
                end++;
            }

            writer.write(Integer.parseInt(charSequence.subSequence(start, end).toString(), 8));
            // Counts the backslash plus the digits taken, for example 4 for "\377".
            return end - start + 1;
        } else {
            return 0;
        }
    }
}
