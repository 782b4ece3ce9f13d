/*
 * Turns either a one-time authorization code or a refresh token into the single device account of
 * Constant.ACCOUNT_TYPE. The code path may first fetch instance user data, then exchanges the code
 * for a token pair, fetches the user profile with the access token and registers the account in
 * finishLogin under the profile email. The refresh-token path either updates a same-named account
 * in place or runs the same profile fetch and finishLogin. All network steps are asynchronous and
 * chain through callbacks, which hand tokens along in the static mRefreshToken and mAccessToken
 * fields. Outcomes end in answerCaller, which tells a handler or the user depending on the
 * constructor used.
 */
package gg.ralvolin.accounts.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import gg.ralvolin.accounts.AccountApplication;
import gg.ralvolin.accounts.Constant;
import gg.ralvolin.accounts.Interfaces.AutheticatorActivityResultApiCallHandler;
import gg.ralvolin.accounts.Interfaces.BackendApiCallResponseHandler;
import gg.ralvolin.accounts.Interfaces.BackendApiCallService;
import gg.ralvolin.accounts.Interfaces.MetaDataService;
import gg.ralvolin.accounts.Network.APIClient;
import gg.ralvolin.accounts.Network.APIHelper;
import gg.ralvolin.accounts.Pojo.InstanceUserData;
import gg.ralvolin.accounts.Pojo.TokenRequest;
import gg.ralvolin.accounts.Pojo.TokenRespone;
import gg.ralvolin.accounts.Pojo.UserInfoResponse;
import gg.ralvolin.accounts.R;
import gg.ralvolin.accounts.Utils.SystemPropertiesProxy;
import gg.ralvolin.accounts.Utils.ErrorTrackerUtils;
import gg.ralvolin.accounts.Utils.Utils;
import gg.ralvolin.accounts.customException.AccountsIllegalStateException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class AddAccountHelper {

    /**
     * Set only from a successful instance user data response in getInstanceUserDataAndAddAccount.
     * Because it is public and static, every instance shares the value, and it keeps the value
     * until the next successful fetch.
     */
    public static String AUTH_TOKEN = "";
    private static final String TAG = "AuthenticationResponse";

    private Context mContext;
    private String mAuthCode;
    /**
     * This field and mRefreshToken are static, so every AddAccountHelper shares them. The
     * auth-code, refresh and user-info callbacks write them, and finishLogin stores whatever they
     * hold when it runs.
     */
    private static String mAccessToken;
    private static String mRefreshToken;
    private AccountManager mAccountManager;
    private SharedPreferences mSharedPreferences;
    /**
     * Set only by the handler constructor. It makes answerCaller call the handler, and it also
     * stops failureCase and finishLogin from reporting account status through
     * Utils.reportAccountStatus.
     */
    private boolean mReturnResult;
    /**
     * Set only by the two-argument constructor. No constructor sets both this and mReturnResult,
     * so answerCaller uses at most one of its two result channels.
     */
    private boolean mShowResult;
    /**
     * Turned on by the refresh-token addAccount, so that finishLogin tags the account-added
     * message with the "bsx" caller instead of "android".
     */
    private boolean addAccountWithRefreshToken = false;
    /**
     * Static, so the most recent helper built with a handler replaces it for every instance.
     * returnResultToActivity reads it only when mReturnResult is true.
     */
    private static AutheticatorActivityResultApiCallHandler mAutheticatorActivityResultApiCallHandler;

    /**
     * With neither a flag nor a handler, outcomes are only logged and reported, and answerCaller
     * does nothing.
     */
    public AddAccountHelper(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mSharedPreferences = context.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With showResult, the outcome is shown on the screen that made this helper, which then closes.
     */
    public AddAccountHelper(Context context, boolean showResult) {
        this(context);
        mShowResult = showResult;
    }

    /**
     * Repeats the single-argument setup instead of chaining to it, and additionally turns on
     * mReturnResult.
     */
    public AddAccountHelper(Context context, AutheticatorActivityResultApiCallHandler autheticatorActivityResultApiCallHandler) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mReturnResult = true;
        mSharedPreferences = context.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        mAutheticatorActivityResultApiCallHandler = autheticatorActivityResultApiCallHandler;
    }

    /**
     * Entry point for the authorization-code flow. The result arrives later through the network
     * callbacks, not on return.
     */
    public void addAccount(String authCode) {
        if(TextUtils.isEmpty(authCode)) {
            Timber.tag(TAG).d("addAccount:  authCode is null or empty");
            failureCase("addAccount: authCode is null or empty", "authCode is null or empty");
            return;
        }

        mAuthCode = authCode;

        // The last code that produced an account, saved by finishLogin. The empty default means no
        // code has been used yet, so the check below lets the request through.
        String storedAuthCode = mSharedPreferences.getString("auth_code","");
        //Stored authCode is not null or empty and is equal to mAuthCode donot call token and user replated APIs
        if(!(!TextUtils.isEmpty(storedAuthCode) && storedAuthCode.equals(mAuthCode))) {
            //Before generate token API .. fetch host instance userData
            if((AccountApplication.isBluestacks() || Utils.isBerlin())) {
                // On these hosts the instance user data step is skipped and the code is exchanged
                // right away.
                generateTokenFromAuthcode(authCode);
            } else {
                getInstanceUserDataAndAddAccount(authCode);
            }
        } else {
            // No failureCase here, so nothing is reported; a caller with a handler or a screen that
            // shows the result still gets the failure.
            Timber.tag(TAG).e("authCode is already used, Not sending request again");
            answerCaller(null);
        }
    }

    /**
     * Fetches instance user data, then exchanges the code whatever the outcome. A success, an
     * unsuccessful response and a failed call all continue to generateTokenFromAuthcode, so this
     * step never ends the flow. Only a success with a body updates AUTH_TOKEN.
     */
    public void getInstanceUserDataAndAddAccount(String authCode) {
        MetaDataService metaDataService =
                APIClient.getInstance().getMetaDataRetrofit().create(MetaDataService.class);

        APIHelper.enqueueWithRetry(metaDataService.getUserData(), new Callback<InstanceUserData>() {
            @Override
            public void onResponse(Call<InstanceUserData> call, Response<InstanceUserData> response) {
                Timber.tag(TAG).e("onResponse() called with: call = [" + call + "], response = [" + response + "]");

                if (response.isSuccessful() && response.body() != null) {
                    InstanceUserData instanceUserData = response.body();
                    AUTH_TOKEN = instanceUserData.getToken();
                    ErrorTrackerUtils.addBreadcrumb("Instance user data populated : instanceId " + instanceUserData.getNowInstanceId());
                    generateTokenFromAuthcode(authCode);
                } else {
                    Timber.tag(TAG).e("onResponse: is not isSuccessful for getUserData cannot proceed ");
                    generateTokenFromAuthcode(authCode);
                }
            }

            @Override
            public void onFailure(Call<InstanceUserData> call, Throwable t) {
                Timber.tag(TAG).e("onFailure() called with: call = [" + call + "], t = [" + t + "]");
                generateTokenFromAuthcode(authCode);
            }
        });
    }

    /**
     * Entry point for the refresh-token flow. If an account of this type already exists and its
     * name equals userName, no network call is made: an identical refresh token returns at once,
     * and a different one replaces the stored password. Any other case continues below, and
     * finishLogin later replaces the old account; this covers no account, another name, or a null
     * name.
     */
    public void addAccount(String refreshToken, String accessToken, String userName) {
        if(TextUtils.isEmpty(refreshToken)) {
            Timber.tag(TAG).d("addAccount: refreshToken is null or empty");
            failureCase("addAccount: refreshToken is null or empty", "refreshToken is null or empty");
            return;
        }

        Context context = mContext.getApplicationContext();
        Account[] currentAccount = AccountManager.get(context).getAccountsByType(Constant.ACCOUNT_TYPE);
        if(currentAccount.length > 0) {
            String currentUserName = currentAccount[0].name;
            // Reads the stored password into the shared field for the comparison. The field is
            // overwritten again at the network step below.
            mRefreshToken = mAccountManager.getPassword(currentAccount[0]);
            if(currentUserName != null &&  currentUserName.equals(userName)) {
                if(mRefreshToken != null && mRefreshToken.equals(refreshToken)) {
                    Timber.tag(TAG).d("addAccount: account credential hasn't changed, returning.");
                    return;
                }
                mRefreshToken = refreshToken;
                AccountManager.get(mContext).setPassword(currentAccount[0], mRefreshToken);
                Timber.tag(TAG).d("addAccount: updating refreshToken.");
                return;
            }
            if(currentUserName == null) {
                Timber.tag(TAG).e("addAccount: account name is null.");
            }
        }

        // Reached only when the account must be created or replaced.
        addAccountWithRefreshToken = true;
        mRefreshToken = refreshToken;
        BackendApiCallService backendApiCallService =
                APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class);
        // Without an access token, the refresh token is exchanged first and user info is then
        // fetched with no further retry. With an access token, getUserInfo may refresh once on a
        // 401.
        if(TextUtils.isEmpty(accessToken)) {
            Timber.tag(TAG).d("addAccount: calling generateTokenFromRefreshToken");
            ErrorTrackerUtils.addBreadcrumb("addAccount: calling generateTokenFromRefreshToken");
            // Cleared here. generateTokenFromRefreshToken fills it from the response body on
            // success, before the handler below runs.
            mAccessToken = "";
            generateTokenFromRefreshToken(mRefreshToken, new BackendApiCallResponseHandler() {
                @Override
                public <T> void successfulResponse(Response<T> response) {
                    if(response == null || response.body() == null) {
                        Timber.tag(TAG).d("successfulResponse: can't complete addAccount%s", response);
                        failureCase("addAccount + generateTokenFromRefreshToken response.body() is not valid ", "addAccount is not Successful generateTokenFromRefreshToken is response.body() is not valid");
                        return;
                    }
                    // The cast holds because generateTokenFromRefreshToken passes its
                    // Response<TokenRespone> to this handler.
                    TokenRespone tokenRespone = (TokenRespone) response.body();
                    // Passes false because the token was just issued, so a 401 from getUserInfo
                    // fails instead of refreshing again.
                    getUserInfo(backendApiCallService, tokenRespone.getToken(), false);
                }

                @Override
                public <T> void failedResponse(Response<T> response) {
                    failureCase("addAccount + generateTokenFromRefreshToken failedResponse", "addAccount is not Successful generateTokenFromRefreshToken failedResponse");
                }

                @Override
                public <T> void callFailed(Call<T> call) {
                    failureCase("addAccount + generateTokenFromRefreshToken callFailed", "addAccount is not Successful generateTokenFromRefreshToken callFailed");
                }
            });
        } else {
            Timber.tag(TAG).d("addAccount: calling getUserInfo");
            ErrorTrackerUtils.addBreadcrumb("addAccount: calling getUserInfo");
            mAccessToken = accessToken;
            getUserInfo(backendApiCallService, accessToken, true);
        }
    }

    /**
     * A null userName means failure. The static handler is set only by the handler constructor,
     * and answerCaller calls this method only when mReturnResult is true.
     */
    public void returnResultToActivity(String userName) {
        Timber.tag(TAG).d("returnResultToActivity");
        if(userName != null) {
            mAutheticatorActivityResultApiCallHandler.onSuccess(userName);
        } else {
            mAutheticatorActivityResultApiCallHandler.onFailure();
        }
    }

    /**
     * Exchanges the authorization code for a token pair, using the client id and secret from
     * Utils; unlike the refresh request, it sets no grant type. On a body, both tokens go into the
     * shared fields and getUserInfo runs with one refresh allowed. Every other outcome ends in
     * failureCase, carrying the HTTP code or the error message.
     */
    private void generateTokenFromAuthcode(String authCode) {
        Timber.tag(TAG).d("generateTokenFromAuthcode() called " );
        ErrorTrackerUtils.addBreadcrumb("generateTokenFromAuthcode");
        BackendApiCallService backendApiCallService =
                APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class);

        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setClient_id(Utils.getClientId());
        tokenRequest.setClient_secret(Utils.getClientSecret());
        tokenRequest.setCode(authCode);
        Utils.logIfRunningOnNowgg(TAG, "onStartCommand: request is " + tokenRequest);

        APIHelper.enqueueWithRetry(backendApiCallService.generateToken(tokenRequest), new Callback<TokenRespone>() {
            @Override
            public void onResponse(Call<TokenRespone> call, Response<TokenRespone> response) {
                if(response.isSuccessful()) {
                    Utils.logIfRunningOnNowgg(TAG, "onResponse: " + response.body());
                    if(response.body() != null) {
                        mRefreshToken = response.body().getRefresh_token();
                        mAccessToken = response.body().getToken();
                        ErrorTrackerUtils.addBreadcrumb("generateTokenFromAuthcode success");
                        // Passing true lets a 401 from user info trigger one refresh-token
                        // exchange, using the refresh token stored just above.
                        getUserInfo(backendApiCallService, response.body().getToken(), true);
                    } else {
                        failureCase("generateTokenFromAuthcode response.body() is null", "unable to generate token from AUTH_CODE response.body() is null with Successful response");
                    }
                } else {
                    if(response.errorBody() != null) {
                        // The error body is parsed only for logging. The failure is reported
                        // either way, also when the body is not JSON.
                        TokenRespone tokenRespone = parseErrorBody(response, TokenRespone.class);
                        Timber.tag(TAG).d("generateTokenFromAuthcode error  %s", tokenRespone);
                    }
                    failureCase("generateTokenFromAuthcode :: " + response.code(),"unable to generate token from AUTH_CODE with response code " + response.code());

                }
            }

            @Override
            public void onFailure(Call<TokenRespone> call, Throwable t) {
                failureCase("generateTokenFromAuthcode :: cail failed", "unable to generate token from AUTH_CODE with error" + t.getMessage());
            }
        });
    }

    /**
     * Registers userName as the only account of this type. The refresh token is its password and
     * the access token is stored under auth token type "accessToken". Any existing account is
     * deleted first; if that fails, the error is reported and nothing is added.
     */
    private void finishLogin(String userName, String userId) {

        Timber.tag(TAG).i("finishLogin()");

        Context context = mContext.getApplicationContext();
        if(AccountManager.get(context).getAccountsByType(Constant.ACCOUNT_TYPE).length > 0) {
            if(!Utils.deleteOldAccount(context))	{
                ErrorTrackerUtils.reportEventToErrorTracker(new AccountsIllegalStateException("finishLogin: Only one now.gg account supported"));
                return;
            }
            ErrorTrackerUtils.addBreadcrumb("old account deleted, will be adding new");
            Timber.tag(TAG).d("addAccount: old account deleted, will be adding new");
        }

        Account account = new Account(userName, Constant.ACCOUNT_TYPE);
        // The user data bundle is null. A false result means the account was not added, and the
        // flow goes to failureCase below.
        boolean result = mAccountManager.addAccountExplicitly(account, mRefreshToken, null);
        Timber.tag(TAG).d("finishLogin: account add result " + result);

        if(result) {
            // Saved only after a successful add. addAccount then skips this same code, while a
            // failed attempt can still be retried with it.
            mSharedPreferences.edit().putString("auth_code", mAuthCode).apply();
            mAccountManager.setAuthToken(account, "accessToken", mAccessToken);

            // Acts only when Utils.isBerlin() is true.
            sendIntentForNowggAccountInfo(userName, Constant.ACCOUNT_TYPE, mRefreshToken, mAccessToken);

            saveTimeStampToDisk();

            // Either the external command processor service is started (only when it is part of
            // the system) and a broadcast is sent, or the status is reported to the backend, never
            // both. The handler callback below is separate.
            if(AccountApplication.isBluestacks() || mReturnResult) {
                // Stays empty if anything in the try throws, including the system property write.
                // The intent is then still sent, with an empty "response" extra.
                String data = "";
                try{
                    JSONObject jsonObject = new JSONObject();
                    SystemPropertiesProxy.set(context, "bst.account.refresh_token", mRefreshToken);
                    jsonObject.put("Token", mRefreshToken);
                    jsonObject.put("UserId", userId);
                    jsonObject.put("email", userName);
                    // For example, the refresh-token addAccount set the flag, so the caller
                    // becomes "bsx". The auth-code flow leaves the flag false, which gives
                    // "android".
                    if(addAccountWithRefreshToken) {
                        jsonObject.put("addAccountCaller", "bsx");
                    } else {
                        jsonObject.put("addAccountCaller", "android");
                    }

                    data = jsonObject.toString();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                ComponentName componentName = new ComponentName("com.bluestacks.BstCommandProcessor",
                        "com.bluestacks.BstCommandProcessor.BstCommandProcessorService");
                intent.setComponent(componentName);
                intent.setAction("nowggAccountAdded");
                intent.putExtra("response", data);
                // The service is started only when its package is a system package. The broadcast
                // below is sent either way.
                if(Utils.isSystemPackage(context, componentName.getPackageName())) {
                    context.startService(intent);
                }
                Utils.sendAccountAddedBroadcast(context);
            } else {
                // Reached only when neither the host check nor a handler applies.
                Utils.reportAccountStatus(userId, true, "success");
            }

            // Runs after the add and all notices, on both branches above.
            answerCaller(userName);
        } else {
            failureCase("addAccountExplicitly failed", "AccountManager.addAccountExplicitly failed");
        }
    }

    /**
     * Writes the add time, in milliseconds since the epoch, into the same preferences file that
     * mSharedPreferences uses, opened here through the application context.
     */
    private void saveTimeStampToDisk() {
        Context context = mContext.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(Constant.ACCOUNT_ADD_TIME_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * Success needs both the response and its user data. The email becomes the account name, and
     * the user id goes into the status report or the JSON message. An exception thrown inside
     * finishLogin is also caught here and reported as a failure.
     */
    public void onAuthenticationResult(UserInfoResponse userInfoResponse) {
        boolean authSuccess = userInfoResponse != null && userInfoResponse.getUserData() != null;
        Timber.tag(TAG).i("onAuthenticationResult(" + authSuccess + ")");
        try {
            if(authSuccess) {
                finishLogin(userInfoResponse.getUserData().getEmail(), userInfoResponse.getUserData().getUserId());
            } else {
                // With a null userInfoResponse, the toString call throws, and the catch below
                // reports the failure instead.
                failureCase("getUserInfo::userInfoResponse is not vaild", userInfoResponse.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            failureCase("getUserInfo::userInfoResponse is not vaild", e.getMessage());
        }
    }

    /**
     * Always reports to the error tracker. The status is reported only when there is no handler and
     * isBluestacks() is false. A handler receives onFailure.
     */
    public void failureCase(String messageToNotify, String breadCrumbMessage) {
        ErrorTrackerUtils.addBreadcrumb(breadCrumbMessage);
        ErrorTrackerUtils.reportEventToErrorTracker(new IllegalStateException("onAuthenticationFailure: " + messageToNotify ));

        if(!AccountApplication.isBluestacks() && !mReturnResult) {
            // The user id comes from Utils rather than from the flow, since a failure can happen
            // before user info has been fetched.
            Utils.reportAccountStatus(Utils.getAuthUserId(), false, messageToNotify);
        }

        // Runs last, so the handler or the screen hears of the failure only after it has been
        // reported.
        answerCaller(null);
    }

    /**
     * Gives the outcome to whoever waits for it: the handler, or the screen that shows it. A null
     * userName is the failure.
     */
    private void answerCaller(String userName) {
        if(mReturnResult) {
            returnResultToActivity(userName);
        }
        if(mShowResult) {
            showResultToUser(userName == null);
        }
    }

    /**
     * Shows the error or the account-added text, then finishes the activity that made this helper.
     */
    public void showResultToUser(boolean isError) {
        Toast.makeText(mContext, isError ? R.string.show_error : R.string.account_added, Toast.LENGTH_LONG).show();
        // If the context is not an Activity, only the toast is shown.
        if(mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    /**
     * Sends a refresh_token grant. On success with a body the new access token is stored in
     * mAccessToken before the handler sees the raw response.
     */
    public void generateTokenFromRefreshToken(String refreshToken, BackendApiCallResponseHandler backendApiCallResponseHandler) {
        BackendApiCallService backendApiCallService =
                APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class);

        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setClient_id(Utils.getClientId());
        tokenRequest.setClient_secret(Utils.getClientSecret());
        // The grant type and token type set the refresh request apart from the authorization-code
        // exchange, which sends a code instead.
        tokenRequest.setGrant_type("refresh_token");
        tokenRequest.setToken_type("token");
        tokenRequest.setRefresh_token(refreshToken);
        Utils.logIfRunningOnNowgg(TAG, "generateTokenFromRefreshToken: request is " + tokenRequest);

        APIHelper.enqueueWithRetry(backendApiCallService.generateToken(tokenRequest), new Callback<TokenRespone>() {
            @Override
            public void onResponse(Call<TokenRespone> call, Response<TokenRespone> response) {
                if(response.isSuccessful()) {
                    Timber.tag(TAG).d("onResponse: generateToken is successful");
                    if(response.body() != null) {
                        // Stored before the handler runs, so a later finishLogin saves the
                        // refreshed access token rather than the rejected one.
                        mAccessToken = response.body().getToken();
                    }
                    // The handler gets the response even when the body is null; both handlers in
                    // this class check for that.
                    backendApiCallResponseHandler.successfulResponse(response);
                } else {
                    // The error body is parsed only for logging. The handler gets failedResponse
                    // for every unsuccessful response.
                    if(response.errorBody() != null) {
                        Timber.tag(TAG).d("on 401 onResponse: %s", response.errorBody());
                        TokenRespone tokenRespone = parseErrorBody(response, TokenRespone.class);
                        Timber.tag(TAG).d("on 401 onResponse: error  %s", tokenRespone);
                    }
                    Timber.tag(TAG).d("onResponse: %s", response.body());
                    backendApiCallResponseHandler.failedResponse(response);
                }
            }

            @Override
            public void onFailure(Call<TokenRespone> call, Throwable t) {
                Timber.tag(TAG).d("onFailure: %s", t.getMessage());
                // No response exists here, so the handler receives only the call.
                backendApiCallResponseHandler.callFailed(call);
            }
        });
    }

    /**
     * The error body read as the given type, or null when it is empty or not JSON.
     */
    private static <T> T parseErrorBody(Response<?> response, Class<T> type) {
        try {
            return new Gson().fromJson(response.errorBody().charStream(), type);
        } catch (JsonParseException e) {
            Timber.tag(TAG).d("error body is not JSON");
            return null;
        }
    }

    /**
     * Fetches the profile with a Bearer header, and a success hands the body to
     * onAuthenticationResult. With generateTokenAgainWhenFailed true, a 401 whose body is not
     * marked success and names EXPIRED_TOKEN, INVALID_TOKEN or INVALID_AUTHORIZATION triggers one
     * refresh, then a repeat with the flag false. Trace: a code exchange gives a token, user info
     * answers 401 EXPIRED_TOKEN, the refresh succeeds, the second call answers 401 again, and the
     * flow ends at the generic failure below.
     */
    private void getUserInfo(BackendApiCallService backendApiCallService, String accessToken, boolean generateTokenAgainWhenFailed) {
        ErrorTrackerUtils.addBreadcrumb("getUserInfo");
        APIHelper.enqueueWithRetry(backendApiCallService.getUserInfo("Bearer " + accessToken), new Callback<UserInfoResponse>() {
            @Override
            public void onResponse(Call<UserInfoResponse> call, Response<UserInfoResponse> response) {
                if(response.isSuccessful()) {
                    Timber.tag(TAG).d("onResponse: getUserInfo isSuccessful");
                    ErrorTrackerUtils.addBreadcrumb("getUserInfo isSuccessful");
                    onAuthenticationResult(response.body());
                } else {
                    ErrorTrackerUtils.addBreadcrumb("getUserInfo is not Successful " + response.code());

                    if(response.code() == 401 && generateTokenAgainWhenFailed) {
                        Timber.tag(TAG).d("on 401 onResponse: %s", response.errorBody());
                        UserInfoResponse userInfoResponse = parseErrorBody(response, UserInfoResponse.class);
                        // An empty or unreadable body carries no code, so it fails below.
                        if(userInfoResponse == null) {
                            userInfoResponse = new UserInfoResponse();
                        }
                        Timber.tag(TAG).d("on 401 onResponse: userInfoResponse  %s", userInfoResponse);
                        if(!userInfoResponse.isSuccess() && ("EXPIRED_TOKEN".equals(userInfoResponse.getCode()) ||
                                "INVALID_TOKEN".equals(userInfoResponse.getCode()) ||
                                "INVALID_AUTHORIZATION".equals(userInfoResponse.getCode()))) {
                            ErrorTrackerUtils.addBreadcrumb("getUserInfo is not Successful " + userInfoResponse.getCode());

                            // When the shared field is null, the password of the first stored
                            // account of this type is used instead.
                            if(mRefreshToken == null) {
                                Account[] currentAccount = AccountManager.get(mContext.getApplicationContext()).getAccountsByType(Constant.ACCOUNT_TYPE);
                                if(currentAccount.length > 0) {
                                    mRefreshToken = mAccountManager.getPassword(currentAccount[0]);
                                }
                            }
                            if(mRefreshToken == null) {
                                Timber.tag(TAG).d("onResponse: mRefreshToken is lost ");
                                failureCase("getUserInfo::RefreshToken is lost", "getUserInfo is not Successful mRefreshToken is lost ");
                                return;
                            }
                            //Generating token again
                            generateTokenFromRefreshToken(mRefreshToken, new BackendApiCallResponseHandler() {
                                @Override
                                public <T> void successfulResponse(Response<T> response) {
                                    if(response == null || response.body() == null) {
                                        Timber.tag(TAG).d("successfulResponse: can't call getUserInfo%s", response);
                                        failureCase("getUserInfo + generateTokenFromRefreshToken response.body() is not valid ", "getUserInfo is not Successful generateTokenFromRefreshToken is response.body() is not valid");
                                        return;
                                    }
                                    TokenRespone tokenRespone = (TokenRespone) response.body();
                                    // Passing false ensures the retried call cannot start another
                                    // refresh.
                                    getUserInfo(backendApiCallService, tokenRespone.getToken(), false);
                                }

                                @Override
                                public <T> void failedResponse(Response<T> response) {
                                    failureCase("getUserInfo + generateTokenFromRefreshToken failedResponse", "getUserInfo is not Successful generateTokenFromRefreshToken failedResponse");
                                }

                                @Override
                                public <T> void callFailed(Call<T> call) {
                                    failureCase("getUserInfo + generateTokenFromRefreshToken callFailed", "getUserInfo is not Successful generateTokenFromRefreshToken callFailed");
                                }
                            });
                            // Returns so that the failure below is not also reported; the retried
                            // call decides the outcome.
                            return;
                        }
                        // A 401 with any other code, or with no readable code, ends here without a
                        // refresh.
                        failureCase("getUserInfo is not Successful" , "getUserInfo is not Successful " + userInfoResponse.getCode());
                        return;
                    }

                    // Reached by any error other than 401, or by a 401 when retrying is off.
                    Timber.tag(TAG).d("onResponse: %s", response.errorBody());
                    failureCase("getUserInfo :: "  + response.code(), "getUserInfo is not Successful with: " + response.code());
                }

            }

            @Override
            public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                Timber.tag(TAG).d("onFailure: %s", t.getMessage());
                // A call that got no response ends the flow here, and no refresh is tried.
                failureCase("getUserInfo :: onFailure", "getUserInfo call failed");
            }
        });

    }

    /**
     * Only when Utils.isBerlin() is true, it passes the account name, type and both tokens as
     * intent extras to a service in another package; otherwise it does nothing. The service is
     * started through mContext, not the application context.
     */
    private void sendIntentForNowggAccountInfo(String userName, String accountType, String refreshToken, String accessToken) {
        if(!Utils.isBerlin()) {
            return;
        }
        Timber.tag(TAG).d("Sending intent to gg.ralvolin.player for saving accounts credentials");
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("gg.ralvolin.player", "gg.ralvolin.player.service.NowggAccountInfoService");
        intent.setAction("accountInfo");
        intent.putExtra("userName", userName);
        intent.putExtra("accountType", accountType);
        intent.putExtra("refreshToken", refreshToken);
        intent.putExtra("accessToken", accessToken);
        intent.setComponent(componentName);
        mContext.startService(intent);
    }

}
