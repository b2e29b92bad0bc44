/*
 * Chains several translators into one: at each position it asks them in the order given and keeps
 * the first nonzero answer, so an earlier translator wins when two could match the same text.
 */
package escape;

import java.io.IOException;
import java.io.Writer;

import app.util3.ArrayUtils;

public class AggregateTranslator extends CharSequenceTranslator {

    private final CharSequenceTranslator[] translators;

    /**
     * The argument order becomes the priority order that translateAt follows.
     */
    public AggregateTranslator(CharSequenceTranslator... translators) {
        this.translators = (CharSequenceTranslator[]) ArrayUtils.copyOf(translators);
    }

    @Override
    public int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        for (CharSequenceTranslator translator : this.translators) {
            int consumed = translator.translateAt(charSequence, i, writer);
            if (consumed != 0) {
                return consumed;
            }
        }
        return 0;
    }
}
