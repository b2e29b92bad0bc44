package escape;

import java.io.IOException;
import java.io.Writer;

public class OctalUnescaper extends CharSequenceTranslator {

    private static int maxOctal = 0377;

    @Override
    public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        if (charSequence.charAt(i) == '\\'
                && (i < charSequence.length() - 1)
                && charSequence.charAt(i + 1) >= '0' && charSequence.charAt(i + 1) <= '7') {
            int start = i + 1;
            int end = i + 2;

            // take further digits while the digits read so far stay within the limit
            while (end < charSequence.length() && charSequence.charAt(end) >= '0' && charSequence.charAt(end) <= '7') {
                // The digits are read as octal. For example, "\3777" takes "377",
                // writes char 255 and leaves the last 7 as text.
                if (Integer.parseInt(charSequence.subSequence(start, end + 1).toString(), 8) > maxOctal) {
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
