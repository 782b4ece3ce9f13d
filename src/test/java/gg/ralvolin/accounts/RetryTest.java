/*
 * Tests the retry wrappers around backend calls, Utils.callURL, APIHelper.enqueueWithRetry and
 * APIHelper.executeWithRetry, against a local MockWebServer. Each test queues canned responses,
 * sends a logout call built from the shared Retrofit client, and records what reaches the callback
 * in the outcomes list. The expected request counts show which status codes are retried and that
 * only the last outcome is handed on.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gg.ralvolin.accounts.Interfaces.BackendApiCallResponseHandler;
import gg.ralvolin.accounts.Interfaces.BackendApiCallService;
import gg.ralvolin.accounts.Network.APIClient;
import gg.ralvolin.accounts.Network.APIHelper;
import gg.ralvolin.accounts.Utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetryTest extends JobTestSupport {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled from the callbacks, which may run off the test thread, so the tests wait on it with
     * await before asserting.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void pointAtServer() {
        pointAt(server);
    }

    @After
    public void stopServer() throws Exception {
        // Closing after each test frees the port and drops any response left in the queue.
        server.close();
    }

    private Call<String> call() {
        // A new Call each time, because a Retrofit Call can be executed only once.
        return APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class).logout("Bearer a");
    }

    @Test
    public void callURLRetriesAndHandsOnOnlyTheFinalOutcome() throws Exception {
        // The 503 is the response expected to be retried; the 200 with body "done" ends the
        // retries.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("done"));
        Utils.callURL(call(), new BackendApiCallResponseHandler() {
            public <T> void failedResponse(Response<T> response) { outcomes.add("failed " + response.code()); }
            public <T> void successfulResponse(Response<T> response) { outcomes.add("success " + response.body()); }
            public <T> void callFailed(Call<T> call) { outcomes.add("call failed"); }
        });
        // The first retry waits 4 s on the main looper's clock.
        await(() -> server.getRequestCount() == 1);
        // 3800 ms is 200 ms short of the first delay, so the count must still be 1; this fails if
        // the retry fires early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        assertEquals(1, server.getRequestCount());
        await(() -> !outcomes.isEmpty());

        // A single entry shows that the 503 never reached failedResponse before the retry
        // succeeded.
        assertEquals(List.of("success done"), outcomes);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void unauthorizedIsHandedOnWithoutRetry() throws Exception {
        // One 401 for each of the two calls below.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        APIHelper.enqueueWithRetry(call(), new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) { outcomes.add("response " + response.code()); }
            public void onFailure(Call<String> call, Throwable t) { outcomes.add("failure"); }
        });
        await(() -> !outcomes.isEmpty());
        assertEquals(List.of("response 401"), outcomes);

        assertEquals(401, APIHelper.executeWithRetry(call()).code());
        // Two requests for two calls means neither wrapper retried the 401.
        assertEquals(2, server.getRequestCount());
    }
}
