package b;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * OkHttp 3's ResponseBody under its shrunk name: a thin adapter over the real body.
 */
public class ac {

    private final ResponseBody body;

    ac(ResponseBody body) {
        this.body = body;
    }

    public String e() throws IOException {
        return body.string();
    }

    public InputStream c() {
        return body.byteStream();
    }

    public void close() {
        body.close();
    }
}
