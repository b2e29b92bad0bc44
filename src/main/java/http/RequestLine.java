package http;

import okhttp3.HttpUrl;
import okhttp3.Request;

import java.net.Proxy;

/**
 * Строка запроса - первая строка исходящего запроса.
 */

public abstract class RequestLine {

    /**
     * Absolute form is used only when isHttps() is false and the proxy type is HTTP; direct connections
     * and SOCKS proxies get path and query.
     */
    public static String buildRequestLine (Request request, Proxy.Type type) {
        StringBuilder result = new StringBuilder();
        result.append(request.method());
        result.append(' ');

        if (isAbsoluteForm(request, type)) {
            result.append(request.url());
        }
        else {
            result.append(pathWithQuery(request.url()));
        }
        result.append(" HTTP/1.1");
        return result.toString();
    }

    // полный URL пишется только для не-HTTPS запроса через HTTP-прокси
    private static boolean isAbsoluteForm(Request request,
                                         Proxy.Type proxyType) {
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }

    /**
     * A null query leaves out the '?', and an empty query keeps a trailing '?'; "/a" with "x=1"
     * gives "/a?x=1".
     */
    public static String pathWithQuery (HttpUrl url) {
        String file = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? (file + '?' + query) : file;
    }
}
