/*
 * Callbacks for a backend call: a non-success response, a success response, or a transport
 * failure.
 */
package gg.ralvolin.accounts.Interfaces;

import retrofit2.Call;
import retrofit2.Response;

public interface BackendApiCallResponseHandler {
    <T> void failedResponse(Response<T> response);
    <T> void successfulResponse(Response<T> response);
    <T> void callFailed(Call<T> call);
}
