package b;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dispatcher;

/**
 * OkHttp 3's Dispatcher under its shrunk name: a thin adapter over the real dispatcher.
 */
public class n {

    private final Dispatcher dispatcher;

    n(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public List<e> b() {
        return wrap(dispatcher.queuedCalls());
    }

    public List<e> c() {
        return wrap(dispatcher.runningCalls());
    }

    private static List<e> wrap(List<Call> calls) {
        List<e> res = new ArrayList<>();
        for (Call call : calls) {
            res.add(new e(call));
        }
        return res;
    }
}
