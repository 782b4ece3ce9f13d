/*
 * Implements an Android account authenticator that answers AccountManager token requests by
 * calling a backend authorization endpoint with the account's cached access token. getAuthToken
 * checks the requested type, keeps the caller's response object in mResponse, and hands off to
 * authorizeUser, which turns the backend reply into a result Bundle. On a 401 with an expired,
 * invalid or authorization error code, authorizeUser reads the refresh token kept as the account
 * password, has generateTokenFromRefreshTokenSync cache a new access token, and retries once.
 * Failures end either in an error Bundle from errorCase or, on one device type, in a relogin
 * Intent from reLoginOnError that carries mResponse. addAccount likewise starts the login activity
 * only on that device type.
 */
package gg.ralvolin.accounts.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import gg.ralvolin.accounts.AccountApplication;
import gg.ralvolin.accounts.AuthenticatorActivity;
import gg.ralvolin.accounts.Constant;
import gg.ralvolin.accounts.Interfaces.BackendApiCallService;
import gg.ralvolin.accounts.Network.APIClient;
import gg.ralvolin.accounts.Network.APIHelper;
import gg.ralvolin.accounts.Pojo.AuthRequest;
import gg.ralvolin.accounts.Pojo.AuthResponse;
import gg.ralvolin.accounts.Pojo.TokenRequest;
import gg.ralvolin.accounts.Pojo.TokenRespone;
import gg.ralvolin.accounts.Utils.ErrorTrackerUtils;
import gg.ralvolin.accounts.Utils.Utils;
import gg.ralvolin.accounts.customException.AccountsTaskFailedException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Every method works with the Context given at construction, and network calls run synchronously
 * on the calling thread.
 */
class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "Authenticator";

    /**
     * Written only by getAuthToken and read by reLoginOnError, so it holds the response of the
     * latest getAuthToken call and is null before the first one.
     */
    AccountAuthenticatorResponse mResponse;

    // Authentication Service context
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * When the application's device check passes, returns a Bundle whose KEY_INTENT opens the
     * login activity with the caller's response inside, so the activity can finish the request; on
     * other devices the error goes through the response instead.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Timber.tag(TAG).d("addAccount");
        AccountApplication.getInstance().setPlayerTypeDeviceType(mContext);
        if (AccountApplication.isBluestacks()) {
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            // These flags clear any earlier task or copy of the login activity and keep it out of
            // the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        } else {
            // Null means the answer comes through the response, so it is given there.
            response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "addAccount is not supported on this device");
            return null;
        }
    }

    /**
     * Performs no credential check; it only logs and returns null.
     */
    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account, Bundle options) {
        Timber.tag(TAG).v("confirmCredentials()");
        return null;
    }

    @Override
    public Bundle editProperties(
            AccountAuthenticatorResponse response, String accountType) {
        Timber.tag(TAG).v("editProperties()");
        throw new UnsupportedOperationException();
    }

    /**
     * Asks the backend for the requested token type for the client named in options, sending the
     * account's cached "accessToken" as a bearer token. checkForExpiredToken allows one
     * refresh-and-retry round: the first call passes true and the retry passes false, so recursion
     * goes at most one level deep.
     */
    private Bundle authorizeUser(Account account, String authTokenType, Bundle options, boolean checkForExpiredToken) {
        ErrorTrackerUtils.addBreadcrumb("authroizeUser");

        final BackendApiCallService apiService =
                APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class);

        AuthRequest request = new AuthRequest();
        request.setResponse_type(authTokenType);
        // options supplies client_id and re_login; re_login defaults to true when absent, so
        // relogin is offered unless the caller passes false.
        String clientId = options.getString("client_id");
        boolean loginOnExpiredToken = options.getBoolean("re_login", true);

        request.setClient_id(clientId);

        Utils.logIfRunningOnNowgg(TAG, "authroizeUser: request is " + request);
        // peekAuthToken reads only the cached token and does not call back into an authenticator.
        Call<AuthResponse> call = apiService.auth(request, "Bearer " + AccountManager.get(mContext).peekAuthToken(account, "accessToken"));
        try {
            Response<AuthResponse> response = APIHelper.executeWithRetry(call);
            // A 2xx reply with a body gives a success Bundle; a 2xx with an empty body goes to
            // errorCase.
            if (response.isSuccessful()) {
                // We receive ok as response for API
                AuthResponse authResponse = response.body();
                if (authResponse != null) {
                    final Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constant.ACCOUNT_TYPE);
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                    result.putString(Constant.HOST_URL, Utils.getHostUrl());
                    // Only non-empty fields are copied, so a reply carrying just a code gives a
                    // Bundle with CODE but no TOKEN or ID_TOKEN keys.
                    if (!TextUtils.isEmpty(authResponse.getCode()))
                        result.putString(Constant.CODE, authResponse.getCode());
                    if (!TextUtils.isEmpty(authResponse.getToken()))
                        result.putString(Constant.TOKEN, authResponse.getToken());
                    if (!TextUtils.isEmpty(authResponse.getAuthorization_code()))
                        result.putString("authorization_code", authResponse.getAuthorization_code());
                    if (!TextUtils.isEmpty(authResponse.getId_token()))
                        result.putString(Constant.ID_TOKEN, authResponse.getId_token());
                    return result;
                } else {
                    return errorCase(account, authTokenType, "authResponse is null");
                }
            } else {
                // We receive failure as response for API
                // We try to extract failure message from the error body; an empty body gives none
                TokenRespone error = new Gson().fromJson(response.errorBody().charStream(), TokenRespone.class);
                // Gson returns null for an empty body; an empty TokenRespone replaces it so the
                // getters below can be called.
                if (error == null) {
                    error = new TokenRespone();
                }
                // Example: the first call gets 401 with code EXPIRED_TOKEN and a refresh token is
                // stored; the refresh succeeds and the retry runs with checkForExpiredToken false,
                // so a second 401 skips this branch and returns errorCase with the error's msg.
                if (response.code() == 401 && checkForExpiredToken) {
                    Timber.tag(TAG).d("on 401 onResponse: %s", response.errorBody());
                    Timber.tag(TAG).d("on 401 onResponse: error  %s", error);
                    // Expired or invalid access token: try to recover with the stored refresh token
                    if (!error.isSuccess() && ("EXPIRED_TOKEN".equals(error.getCode()) || "INVALID_TOKEN".equals(error.getCode()) || "INVALID_AUTHORIZATION".equals(error.getCode()))) {
                        // The account password holds the refresh token
                        String refreshToken = AccountManager.get(mContext).getPassword(account);
                        // With no refresh token, other devices report the status and get an error
                        // Bundle; on the device where the check passes the old account is deleted
                        // and, if re_login allows, a relogin Intent is returned instead.
                        if (refreshToken == null) {
                            Timber.tag(TAG).d("onResponse: refreshToken is lost ");
                            if (!AccountApplication.isBluestacks())
                                Utils.reportAccountStatus(Utils.getAuthUserId(), false, "refreshToken lost");
                            else {
                                Utils.deleteOldAccount(mContext);
                                if (loginOnExpiredToken) {
                                    return reLoginOnError(account, authTokenType, clientId, "refreshToken lost");
                                }
                            }
                            return errorCase(account, authTokenType, "refreshToken lost");
                        } else {
                            // A successful refresh caches the new token in AccountManager, which
                            // the recursive call then reads through peekAuthToken.
                            if (!generateTokenFromRefreshTokenSync(account, refreshToken)) {
                                if (!AccountApplication.isBluestacks())
                                    Utils.reportAccountStatus(Utils.getAuthUserId(), false, "unable to create access token from refresh token");
                                else {
                                    Utils.deleteOldAccount(mContext);
                                    if (loginOnExpiredToken) {
                                        return reLoginOnError(account, authTokenType, clientId, "unable to create access token from refresh token");
                                    }

                                }
                                return errorCase(account, authTokenType, "unable to create access token from refresh token");
                            }
                            // Access token refreshed, retry once with the new token
                            return authorizeUser(account, authTokenType, options, false);
                        }
                    } else {
                        // A 401 whose code is not one of the three above, or whose success flag is
                        // set, returns that code as the error message.
                        return errorCase(account, authTokenType, error.getCode());
                    }
                } else {
                    Timber.tag(TAG).d("onResponse: %s", response.errorBody());
                    // Non-401 failures, and any 401 during the retry, use the error's msg as the
                    // message, which is null for an empty error body.
                    return errorCase(account, authTokenType, error.getMsg());
                }
            }

        } catch (IOException | JsonParseException e) {
            // Network failures and unparsable error bodies both end in errorCase with the
            // exception message.
            e.printStackTrace();
            return errorCase(account, authTokenType, e.getMessage());
        }
    }


    /**
     * Exchanges a refresh token for a new access token through a refresh_token grant using the
     * app's client id and secret. On success the token is cached under "accessToken" for this
     * account and true is returned; an error reply, IOException or parse error gives false and
     * leaves the cached token unchanged.
     */
    public boolean generateTokenFromRefreshTokenSync(Account account, final String refreshToken) {
        final BackendApiCallService apiService =
                APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class);

        TokenRequest request = new TokenRequest();
        request.setClient_id(Utils.getClientId());
        request.setClient_secret(Utils.getClientSecret());
        request.setGrant_type("refresh_token");
        request.setToken_type("token");
        request.setRefresh_token(refreshToken);

        Utils.logIfRunningOnNowgg(TAG, "onStartCommand: request is " + request);
        Call<TokenRespone> call = apiService.generateToken(request);
        try {
            Response<TokenRespone> tokenRespone = APIHelper.executeWithRetry(call);
            if (tokenRespone.isSuccessful()) {
                // We receive ok as response for API
                Utils.logIfRunningOnNowgg(TAG, "onResponse: " + tokenRespone.body());
                String token = tokenRespone.body().getToken();
                // authorizeUser's retry reads this entry back with peekAuthToken.
                AccountManager.get(mContext).setAuthToken(account, "accessToken", token);
                return true;
            } else {
                // We receive failure as response for API
                if (tokenRespone.errorBody() != null) {
                    // We try to extract failure message from the error body
                    Timber.tag(TAG).d("on 401 onResponse: %s", tokenRespone.errorBody());
                    // The parsed error is only logged; the result is false whatever it holds.
                    TokenRespone error = new Gson().fromJson(tokenRespone.errorBody().charStream(), TokenRespone.class);
                    Timber.tag(TAG).d("on 401 onResponse: error  %s", error);
                }
                Timber.tag(TAG).d("onResponse: %s", tokenRespone.body());
                return false;
            }

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the failure Bundle for authorizeUser: KEY_BOOLEAN_RESULT false, the message under
     * KEY_ERROR_MESSAGE, and the account name, token type and host URL so the caller can tell
     * which request failed. It also leaves a breadcrumb and reports a failure event to the error
     * tracker.
     */
    private Bundle errorCase(Account account, String authTokenType, String response) {
        ErrorTrackerUtils.addBreadcrumb("authroizeUser with authTokenType: " + authTokenType + " ,response: " + response);
        ErrorTrackerUtils.reportEventToErrorTracker(new AccountsTaskFailedException("authroizeUser"));
        Timber.tag(TAG).d("errorCase() called with: account = [" + account + "], authTokenType = [" + authTokenType + "], response = [" + response + "]");
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ERROR_MESSAGE, response);
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        result.putString(Constant.PARAM_USERNAME, account.name);
        result.putString(Constant.PARAM_AUTHTOKEN_TYPE, authTokenType);
        result.putString(Constant.HOST_URL, Utils.getHostUrl());
        return result;
    }

    /**
     * Returns a Bundle whose KEY_INTENT opens the login activity with action
     * RELOGIN_ON_TOKEN_LOST, the client id and token type, so the user can sign in again;
     * AccountManager passes such an Intent back to the caller to start.
     */
    private Bundle reLoginOnError(Account account, String authTokenType, String clientId, String response) {
        ErrorTrackerUtils.addBreadcrumb("authroizeUser with authTokenType: " + authTokenType + " ,response: " + response);
        ErrorTrackerUtils.reportEventToErrorTracker(new AccountsTaskFailedException("authroizeUser"));
        Timber.tag(TAG).d("reLoginOnError() called with: account = [" + account + "], authTokenType = [" + authTokenType + "], response = [" + response + "]");
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.setAction("RELOGIN_ON_TOKEN_LOST");
        intent.putExtra("client_id", clientId);
        intent.putExtra("token_type", authTokenType);
        // mResponse comes from the getAuthToken call that led here, letting the activity deliver
        // its result to that caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        Timber.v("getAuthToken()");
        // A type passes if it contains "token" or "code" anywhere; for example "id_token" and
        // "code" pass, while "password" fails and gets an error Bundle without any backend call.
        if (!authTokenType.contains("token") && !authTokenType.contains("id_token") && !authTokenType.contains("code")) {
            // If we get an authTokenType we don't support, then return an error
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // Must be stored before authorizeUser runs, because a relogin result reads it.
        mResponse = response;
        return authorizeUser(account, authTokenType, options, true);
    }

    /**
     * Returning null gives no display label for any token type.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Timber.tag(TAG).d("getAuthTokenLabel() called with: authTokenType = [" + authTokenType + "]");
        return null;
    }

    /**
     * Reports false for every feature query, whatever features are asked for.
     */
    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response,
            Account account, String[] features) {
        Timber.v("hasFeatures()");
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Credentials cannot be updated here; it only logs and returns null.
     */
    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        Timber.tag(TAG).v("updateCredentials()");
        return null;
    }
}
