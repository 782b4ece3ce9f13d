/*
 * Wraps Retrofit calls with retry and exponential backoff. enqueueWithRetry hands the call to a
 * RetryableCallback, which retries in the background and forwards only the last outcome to the
 * caller's Callback. executeWithRetry does the same work blocking on the current thread. Both use
 * isCallSuccess to decide whether a response is final.
 */
package gg.ralvolin.accounts.Network;

import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class APIHelper {
    private static final String TAG = "Accounts-APIHelper";
    public static final int DEFAULT_RETRIES = 3;

    /**
     * Asynchronous form: retries counts the attempts made after the first one.
     */
    public static <T>void enqueueWithRetry(Call<T> call, int retries, Callback<T> callback) {
        Timber.tag(TAG).i("enqueueWithRetry: for %s", call);
        call.enqueue(new RetryableCallback<T>(call, retries) {

            @Override
            public void onFinalResponse(Call<T> call, Response<T> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFinalFailure(Call<T> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    public static <T>void enqueueWithRetry(Call<T> call, Callback<T> callback) {
        enqueueWithRetry(call, DEFAULT_RETRIES, callback);
    }


    public static <T> Response<T> executeWithRetry(Call<T> call) throws IOException {
        return executeWithRetry(call, DEFAULT_RETRIES);
    }

    public static <T> Response<T> executeWithRetry(Call<T> call, int maxRetries) throws IOException {
        Timber.tag(TAG).i("executeWithRetry: for %s", call);
        // An IOException from this first execute propagates to the caller, because only HTTP
        // responses are retried here.
        Response<T> response = call.execute();
        int attempt = 0;
        // With maxRetries 3, the loop body runs with attempt 1, 2 and 3 and sleeps 4000, 8000 and
        // 16000 ms, so there are at most four executions in total.
        while (attempt++ < maxRetries && !isCallSuccess(response)) {
            final int exponent = Math.max(0, attempt - 1);
            final double retryTimeout = 4000 * Math.pow(2, exponent);
            try {
                Thread.sleep((int)retryTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Keep the interrupt and stop retrying; the last response goes back.
                Thread.currentThread().interrupt();
                break;
            }
            Log.v(TAG, "Retrying API Call -  (" + attempt + " / " + maxRetries + ")");
            // A clone is needed because a Retrofit Call can execute only once; an IOException here
            // ends the loop and propagates.
            response = retry(call);
        }
        return response;
    }

    private static <T>Response<T> retry(Call<T> call) throws IOException {
        return call.clone().execute();
    }

    public static boolean isCallSuccess(Response response) {
        final int code = response.code();
        // Treats any 2xx or 3xx response, and also 401, as final, so an unauthorized reply is
        // returned without retrying.
        return (code >= 200 && code < 400) || code == 401;
    }

}
