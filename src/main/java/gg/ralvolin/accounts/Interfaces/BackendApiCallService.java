/*
 * Declares Retrofit endpoints for the accounts backend: OAuth2 authorization, token exchange, user
 * info, account-status reporting and revoke. Each method returns an unexecuted Call, which the
 * caller must execute or enqueue, for example through APIHelper's retry wrappers. Paths are
 * relative, so the Retrofit base URL decides the environment.
 */
package gg.ralvolin.accounts.Interfaces;

import gg.ralvolin.accounts.Pojo.AccountStatus;
import gg.ralvolin.accounts.Pojo.AuthRequest;
import gg.ralvolin.accounts.Pojo.AuthResponse;
import gg.ralvolin.accounts.Pojo.TokenRequest;
import gg.ralvolin.accounts.Pojo.TokenRespone;
import gg.ralvolin.accounts.Pojo.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface BackendApiCallService {
    /**
     * Requests authorization codes and tokens using the given authorization header.
     *
     * @param authRequest The auth request
     * @return An AuthResponse object.
     */
    @POST("accounts/oauth2/v1/auth")
    Call<AuthResponse> auth(@Body AuthRequest authRequest, @Header("Authorization") String token);

    /**
     * Unlike auth, this request carries no Authorization header, only the body.
     */
    @POST("accounts/oauth2/v1/token")
    Call<TokenRespone> generateToken(@Body TokenRequest tokenRequest);


    // Get User Info
    @GET("accounts/users/v1/userinfo")
    Call<UserInfoResponse> getUserInfo(@Header("Authorization") String token);


    /**
     * This path sits under api/lp rather than accounts, and the reply is read as a plain String.
     */
    @POST("api/lp/android/v2/account-status")
    Call<String> accountStatus(@Body AccountStatus accountStatus, @Header("Authorization") String token);

    /**
     * Revoke sends only the Authorization header and has no body.
     */
    @POST("accounts/oauth2/v1/revoke")
    Call<String> logout(@Header("Authorization") String token);
}
