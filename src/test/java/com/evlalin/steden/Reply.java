package com.evlalin.steden;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlalin.steden.api.ApiResponse;
import com.evlalin.steden.api.ContentApi;

/**
 * A ContentApi callback that the test's main thread waits on, running the main looper as the app would.
 */
public class Reply<T> implements ContentApi.ResultCallback<T> {

    ApiResponse<T> response;

    @Override
    public void onResult(ApiResponse<T> result, long requestId) {
        response = result;
    }

    public ApiResponse<T> await() throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about 10 seconds, and returns null if no
        // result arrived by then.
        for (int i = 0; i < 1000 && response == null; i++) {
            // Runs tasks queued on the main looper, so a result posted there can arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return response;
    }
}
