package http;

import a5.a0_2;
import a5.s_2;

import java.net.Proxy;

/**
 * Строка запроса - первая строка исходящего запроса.
 */

public abstract class RequestLine {

    /**
     * Absolute form is used only when f() is false and the proxy type is HTTP; direct connections
     * and SOCKS proxies get path and query.
     */
    public static String buildRequestLine (a0_2 request, Proxy.Type type) {
        StringBuilder result = new StringBuilder();
        result.append(request.g());
        result.append(' ');

        if (isAbsoluteForm(request, type)) {
            result.append(request.i());
        }
        else {
            result.append(pathWithQuery(request.i()));
        }
        result.append(" HTTP/1.1");
        return result.toString();
    }

    // полный URL пишется только для не-HTTPS запроса через HTTP-прокси
    private static boolean isAbsoluteForm(a0_2 request,
                                         Proxy.Type proxyType) {
        return !request.f() && proxyType == Proxy.Type.HTTP;
    }

    /**
     * A null query leaves out the '?', and an empty query keeps a trailing '?'; "/a" with "x=1"
     * gives "/a?x=1".
     */
    public static String pathWithQuery (s_2 url) {
        String file = url.g();
        String query = url.i();
        return query != null ? (file + '?' + query) : file;
    }
}
