package b;

import java.io.IOException;

/**
 * OkHttp 3's Callback under its shrunk name.
 */
public interface f {

    void a(e call, ab response) throws IOException;

    void a(e call, IOException exception);
}
