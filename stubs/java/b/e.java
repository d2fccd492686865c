package b;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp 3's Call under its shrunk name: a thin adapter over the real call.
 */
public class e {

    private final Call call;

    e(Call call) {
        this.call = call;
    }

    public z a() {
        return new z(call.request());
    }

    public ab b() throws IOException {
        return new ab(call.execute());
    }

    public void c() {
        call.cancel();
    }

    public boolean d() {
        return call.isCanceled();
    }

    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                callback.a(e.this, exception);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.a(e.this, new ab(response));
            }
        });
    }
}
