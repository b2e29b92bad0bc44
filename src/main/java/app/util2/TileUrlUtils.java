/*
 * Builds the address of a map page by appending a tilesURL query parameter that carries a tile
 * server URL template. The template comes from the branding_tiles_url string resource, and the
 * built-in template is used when that resource is absent, empty or "None".
 */
package app.util2;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public abstract class TileUrlUtils {
    public static String buildTilesUrl(String apiUrl, View view) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        int id = view.getResources().getIdentifier("branding_tiles_url", "string", view.getContext().getPackageName());
        String tilesUrl;
        if (id != 0)
            tilesUrl = view.getResources().getString(id);
        else
            tilesUrl = "http://tiles.example/osm_tiles/{z}/{x}/{y}.png?key=TILES_API_KEY";
        if (tilesUrl.equals("None") || tilesUrl.isEmpty())
            tilesUrl = "http://tiles.example/osm_tiles/{z}/{x}/{y}.png?key=TILES_API_KEY";
        // The whole template is URL-encoded so its braces, slashes and own query stay one
        // parameter value; "{" becomes "%7B".
        String tilesParamVal = URLEncoder.encode(tilesUrl, "UTF-8");

        // Parsing rejects a malformed apiUrl with URISyntaxException; the parameter is joined with
        // "?", so apiUrl must not already hold a query.
        URI uri = new URI(apiUrl);
        // Appended to the page's own address: resolving "?..." against it would drop the file name.
        return uri + String.format("?%s=%s", "tilesURL", tilesParamVal);
    }
}
