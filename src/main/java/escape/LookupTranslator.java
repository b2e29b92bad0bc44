/*
 * Replaces fixed substrings by table lookup. Each pair maps seq[0] to seq[1], and translateAt
 * tries the longest candidate first, so a longer key wins over its prefixes.
 */
package escape;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

public class LookupTranslator extends CharSequenceTranslator {

    private final HashMap lookup = new HashMap();
    private final int minKeyLength;
    private final int maxKeyLength;

    public LookupTranslator(CharSequence[]... lookup) {
        int _minKeyLength = Integer.MAX_VALUE;;
        int _maxKeyLength = 0;
        if (lookup != null) {
            for (CharSequence[] seq : lookup) {
                this.lookup.put(seq[0], seq[1]);
                int sz = seq[0].length();

                if (sz < _minKeyLength) {
                    _minKeyLength = sz;
                }

                if (sz > _maxKeyLength) {
                    _maxKeyLength = sz;
                }
            }
        }
        // With a null or empty table, min stays Integer.MAX_VALUE and max stays 0, so the loop in
        // translateAt never runs and nothing matches.
        minKeyLength = _minKeyLength;
        maxKeyLength = _maxKeyLength;
    }


    @Override
    public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        int max = maxKeyLength;
        // Near the end of the input, only the remaining chars are tried; for example, with 2 chars
        // left and maxKeyLength 5, lengths 2 down to the minimum are tried.
        if (i + max > charSequence.length()) {
            max = charSequence.length() - i;
        }
        for (int subLength = max; subLength >= minKeyLength; subLength--) {
            CharSequence subSequence = charSequence.subSequence(i, i + subLength);
            CharSequence result = (CharSequence) lookup.get(subSequence);

            if (result != null) {
                writer.write(result.toString());
                return subLength;
            }
        }
        return 0;

    }
}
