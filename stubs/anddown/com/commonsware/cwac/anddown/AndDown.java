// Stand-in for com.commonsware.cwac.anddown.AndDown of the AndDown Markdown library, which no package
// registry serves. Only the member the app calls; the conversion is handed on to commonmark.
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class AndDown {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    /**
     * Converts Markdown text to an HTML fragment.
     */
    public String markdownToHtml(String raw) {
        return renderer.render(parser.parse(raw));
    }
}
