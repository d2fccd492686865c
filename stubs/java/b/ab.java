package b;

import okhttp3.Response;

/**
 * OkHttp 3's Response under its shrunk name: a thin adapter over the real response.
 */
public class ab {

    private final Response response;

    ab(Response response) {
        this.response = response;
    }

    public boolean c() {
        return response.isSuccessful();
    }

    public ac g() {
        return new ac(response.body());
    }
}
