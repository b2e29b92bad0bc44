/*
 * Adapts per-code-point translators to translateAt: it reads the full code point at the index, and
 * a true result from translateCodePoint counts as consuming exactly one code point.
 */
package escape;

import java.io.IOException;
import java.io.Writer;

public abstract class CodePointTranslator extends CharSequenceTranslator {

    abstract public boolean translateCodePoint(int codepoint, Writer writer) throws IOException;


    @Override
    public final int translateAt(CharSequence charSequence, int i, Writer writer) throws IOException {
        int codepoint = Character.codePointAt(charSequence, i);
        boolean consumed = this.translateCodePoint(codepoint, writer);
        return consumed ? 1 : 0;
    }
}
