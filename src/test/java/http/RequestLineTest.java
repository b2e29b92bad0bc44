package http;

import static org.junit.Assert.assertEquals;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.junit.Test;

public class RequestLineTest {

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    @Test
    public void buildRequestLineIsAbsoluteOnlyForPlainHttpThroughAnHttpProxy() {
        assertEquals("GET http://h.example/a?x=1 HTTP/1.1",
                RequestLine.buildRequestLine(get("http://h.example/a?x=1"), Proxy.Type.HTTP));
        assertEquals("GET /a?x=1 HTTP/1.1",
                RequestLine.buildRequestLine(get("https://h.example/a?x=1"), Proxy.Type.HTTP));
        assertEquals("GET /a?x=1 HTTP/1.1",
                RequestLine.buildRequestLine(get("http://h.example/a?x=1"), Proxy.Type.DIRECT));
    }

    @Test
    public void pathWithQueryKeepsAnEmptyQuery() {
        assertEquals("/a?", RequestLine.pathWithQuery(HttpUrl.get("http://h.example/a?")));
    }
}
