/*
 * Retrofit Callback that retries a call after a non-final response or a failure, waiting 4000 ms
 * and doubling the wait each time. It re-enqueues a clone with itself as the callback, so
 * retryCount persists across attempts and is shared by the response and failure paths. Subclasses
 * override onFinalResponse and onFinalFailure to receive the last outcome.
 */
package gg.ralvolin.accounts.Network;

import android.os.Handler;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryableCallback<T> implements Callback<T> {
    private static final String TAG = "Accounts-RetryableCallback";
    private final Call<T> call;
    private int totalRetries = APIHelper.DEFAULT_RETRIES;
    private int retryCount = 0;
    private static final double RETRY_DELAY = 4000d;

    public RetryableCallback(Call<T> call, int totalRetries) {
        this.call = call;
        this.totalRetries = totalRetries;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!APIHelper.isCallSuccess(response)) {
            // With totalRetries 3, retryCount goes 0→1 with a 4000 ms delay, then 1→2 with 8000 ms
            // and 2→3 with 16000 ms; the next check fails and the final response is delivered.
            if (retryCount++ < totalRetries) {
                final double retryDelay = RETRY_DELAY * Math.pow(2, Math.max(0, retryCount - 1));
                // new Handler() binds to the looper of the thread running this callback, so that
                // thread must have one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        Log.v(TAG, "Retrying API Call -  (" + retryCount + " / " + totalRetries + ")");
                        retry();
                    }
                }, (int)retryDelay);

            } else {
                onFinalResponse(call, response);
            }
        } else {
            onFinalResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()));
        if (retryCount++ < totalRetries) {
            final double retryDelay = RETRY_DELAY * Math.pow(2, Math.max(0, retryCount - 1));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run () {
                    Log.v(TAG, "Retrying API Call from onFailure -  (" + retryCount + " / " + totalRetries + ")");
                    retry();
                }
            }, (int)retryDelay);

        } else {
            onFinalFailure(call, t);
        }

    }

    private void retry() {
        // Cloning gives a fresh Call, since an executed one cannot be enqueued again.
        call.clone().enqueue(this);
    }

    /**
     * The default does nothing; subclasses override it to receive the result.
     */
    public void onFinalResponse(Call<T> call, Response<T> response) {

    }

    public void onFinalFailure(Call<T> call, Throwable t) {

    }
}
