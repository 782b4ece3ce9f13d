/*
 * Runs a browser sign-in that adds an account of Constant.ACCOUNT_TYPE to the AccountManager, or
 * for a token-lost relogin fetches a fresh token instead. onCreate reads the launch action, then
 * either handles a redirect that already carries a code or, when no account exists, saves a random
 * state and opens the sign-in page in a custom tab whose redirect returns through onNewIntent. A
 * code reaches AddAccountHelper only when the redirect's state matches the saved one, and the
 * helper's callback reports the outcome to the AccountManager, the optional ResultReceiver and the
 * calling activity. The tabClosed flag lets onResume finish the activity when the user comes back
 * from the tab without a redirect.
 */
package gg.ralvolin.accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import gg.ralvolin.accounts.Interfaces.AutheticatorActivityResultApiCallHandler;
import gg.ralvolin.accounts.Utils.Utils;
import gg.ralvolin.accounts.authenticator.AddAccountHelper;

import java.io.IOException;
import java.util.UUID;

import timber.log.Timber;

/**
 * Activity added as authenticator in AccountManager to add now.gg account
 */

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    private static final String TAG = "AuthenticatorActivity";
    private String authTokenType;
    private String clientId;
    /**
     * Set once the account is added or the token is delivered; from then on a back press closes
     * after a delay instead of the default behaviour.
     */
    private boolean mIsAccountSignedIn = false;
    /**
     * Makes onSuccess request a token instead of reporting a newly added account.
     */
    private boolean reloginOnTokenLost = false;

    private TextView mTextView;
    private View mProgressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.tag(TAG).d("onCreate: called");

        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            // IAP_ADD_ACCOUNT only asks for self-closing, while RELOGIN_ON_TOKEN_LOST also reads
            // the client id and token type that setAuthTokenResults needs later.
            if (intent.getAction().equals("IAP_ADD_ACCOUNT")) {
                AccountApplication.getInstance().setSelfCloseAndResultReceiver(intent);
            }
            else if (intent.getAction().equals("RELOGIN_ON_TOKEN_LOST")) {
                AccountApplication.getInstance().setSelfCloseAndResultReceiver(intent);
                reloginOnTokenLost = true;
                Bundle bundle = intent.getExtras();
                clientId = bundle.getString("client_id");
                authTokenType = bundle.getString("token_type");
            }
        }

        Timber.tag(TAG).d("AccountApplication.getInstance().resultReceiver %s", AccountApplication.getInstance().mAccountResultReceiver);
        Timber.tag(TAG).d("selfClose %s", AccountApplication.getInstance().selfClose + " reloginOnTokenLost : %s" + reloginOnTokenLost);
        // The state parameter is not part of this string; it is appended only when the page is
        // launched below.
        final String authUrl = Utils.getHostUrl() + "/accounts/auth/v1/identifier?client_id=" +
                Utils.getClientId() + "&redirect_uri=" + Constant.NOWGG_APP_REDIRECT_URL + "&prompt=login&response_type=code&continue=";
        setContentView(R.layout.activity_webview);
        mTextView = findViewById(R.id.textview);
        mProgressBar = findViewById(R.id.progress_bar);
        try {
            // A launch that already carries a redirect with a code skips the account check
            // entirely, and a code whose state does not match is passed on as null.
            if (intent != null && intent.getData() != null) {
                String authCode = intent.getData().getQueryParameter("code");
                if (authCode != null) {
                    addAccountWithAuthCode(isOwnRedirect(intent.getData()) ? authCode : null);
                    return;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        // Default text, which is hidden again when a sign-in page is opened.
        mTextView.setText(getString(R.string.existing_account));
        AccountManager accountManager = AccountManager.get(getApplicationContext());

        Account[] accounts = accountManager.getAccountsByType(Constant.ACCOUNT_TYPE);

        // The sign-in page opens only when no account of this type exists yet.
        if (accounts.length == 0) {
            Timber.tag(TAG).d("No now.gg accounts found, adding a new one. url %s", authUrl);
            mTextView.setVisibility(View.GONE);

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.putExtra("X-Location", Utils.locationHeader());
            // NO_HISTORY keeps the launched activity out of the back stack.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The state comes back with the redirect and tells it from one that this app didn't ask for.
            String state = UUID.randomUUID().toString();
            // Saved before launching, so that isOwnRedirect can compare it on return. A later
            // launch overwrites it, so only the newest page's redirect is accepted.
            getSharedPreferences(Constant.SHARED_PREF_NAME, MODE_PRIVATE).edit().putString("auth_state", state).apply();
            customTabsIntent.launchUrl(this, Uri.parse(authUrl + "&state=" + state));
        } else {
            Timber.tag(TAG).d("ralvolin.gg account already exists");
            // With an account already present, a self-closing caller sees the activity finish
            // after 2000 ms, and no result is set here.
            if (AccountApplication.getInstance().selfClose) {
                closeActivity(2000);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.tag(TAG).d("onNewIntent() called with: intent = [" + intent + "]");

        // Clearing the flag makes the next onResume return early, so the activity stays open while
        // the code is exchanged.
        tabClosed = false;
        mProgressBar.setVisibility(View.VISIBLE);

        if (intent == null) {
            Timber.tag(TAG).e("Intent is null");
            showError();
            return;
        }

        // A redirect without data throws here and ends in showError.
        try {
            String authCode = intent.getData().getQueryParameter("code");
            addAccountWithAuthCode(isOwnRedirect(intent.getData()) ? authCode : null);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private boolean tabClosed = false;

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after onCreate or onNewIntent only sets the flag. A later one, such as
        // returning from a tab that closed without a redirect, finishes the activity.
        if (!tabClosed) {
            tabClosed = true;
            return;
        }

        if (tabClosed) {
            finish();
        }
    }

    /**
     * True when the redirect carries the state of the sign-in page opened last; that state is then
     * used up. A code without it is handled like a missing code.
     */
    private boolean isOwnRedirect(Uri redirect) {
        SharedPreferences preferences = getSharedPreferences(Constant.SHARED_PREF_NAME, MODE_PRIVATE);
        String state = preferences.getString("auth_state", null);
        if (state == null || !state.equals(redirect.getQueryParameter("state"))) {
            Timber.tag(TAG).e("Redirect state does not match the sign-in page's, code not used");
            return false;
        }
        // Removing the state lets it be used only once, so the same redirect delivered again fails
        // the check.
        preferences.edit().remove("auth_state").apply();
        return true;
    }

    /**
     * The code may be null after a failed state check. The callback below decides the activity's
     * result.
     */
    private void addAccountWithAuthCode(String authCode) {
        new AddAccountHelper(this, new AutheticatorActivityResultApiCallHandler() {
            @Override
            public void onSuccess(String userName) {
                Timber.tag(TAG).d("onSuccess() called with: userName = [" + userName + "]" + AccountApplication.getInstance().selfClose + " reloginOnTokenLost " + reloginOnTokenLost);
                Bundle userData = new Bundle();

                // In relogin mode no account-added result is set here; the token request's
                // callback, OnTokenAcquired, sets the result instead.
                if (reloginOnTokenLost) {
                    setAuthTokenResults();
                } else {
                    userData.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                    userData.putString(AccountManager.KEY_ACCOUNT_TYPE, Constant.ACCOUNT_TYPE);
                    userData.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

                    // AccountAuthenticatorActivity delivers this bundle to the AccountManager
                    // response when the activity finishes.
                    setAccountAuthenticatorResult(userData);
                    mTextView.setText(getString(R.string.account_added));
                    mProgressBar.setVisibility(View.GONE);
                    mTextView.setVisibility(View.VISIBLE);

                    if (AccountApplication.getInstance().selfClose) {
                        Timber.tag(TAG).d("self close true, result set");
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constant.ACCOUNT_TYPE);
                        if (AccountApplication.getInstance().mAccountResultReceiver != null) {
                            // Code 0 tells the caller's receiver that sign-in succeeded; the
                            // failure path sends -1 with an empty bundle.
                            AccountApplication.getInstance().mAccountResultReceiver.send(0, result);
                        }
                        Intent data = new Intent();
                        data.putExtra(AccountManager.KEY_ACCOUNT_NAME, userName);
                        data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constant.ACCOUNT_TYPE);
                        setResult(RESULT_OK, data);
                        // The delay leaves the success text visible for one second before the
                        // activity finishes.
                        closeActivity(1000);         // close Activity
                    }
                    mIsAccountSignedIn = true;
                }
            }

            @Override
            public void onFailure() {
                Timber.tag(TAG).d("onFailure() called");
                Bundle bnd = new Bundle();
                // Every failure is reported as a remote exception with the same fixed message.
                bnd.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
                bnd.putString(AccountManager.KEY_ERROR_MESSAGE, "Remote error");
                bnd.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
                setAccountAuthenticatorResult(bnd);
                showError();
                if (AccountApplication.getInstance().selfClose) {
                    Intent data = new Intent();
                    setResult(RESULT_CANCELED, data);
                    Bundle result = new Bundle();
                    if (AccountApplication.getInstance().mAccountResultReceiver != null) {
                        AccountApplication.getInstance().mAccountResultReceiver.send(-1, result);
                    }
                    closeActivity(1000);
                }
            }
        }).addAccount(authCode);
    }

    @Override
    public void onBackPressed() {
        // After sign-in, a back press finishes after one second; before sign-in it behaves as the
        // default.
        if (mIsAccountSignedIn)
            closeActivity(1000);
        else
            super.onBackPressed();
    }

    private void closeActivity(int time) {
        // The Handler is bound to the calling thread's looper, so finish runs there after time
        // milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, time);
    }

    /**
     * Requests a token for the first account of the type, passing the saved client id with
     * re_login false. Because this activity is passed in, AccountManager can start any screen the
     * authenticator returns.
     */
    private void setAuthTokenResults() {
        Timber.tag(TAG).d("setAuthTokenResults()");
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType(Constant.ACCOUNT_TYPE);
        Bundle bundle = new Bundle();
        bundle.putString("client_id", clientId);
        bundle.putBoolean("re_login", false);
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        accountManager.getAuthToken(accounts[0],authTokenType,bundle,this,new OnTokenAcquired(),null);
    }

    // Callback called when authToken gets fetched for a user
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            Timber.tag(TAG).d("OnTokenAcquired");
            try {
                // The result is set before finish so that finish sends this token bundle as the
                // authenticator's response.
                Bundle bundle = result.getResult();
                setAccountAuthenticatorResult(bundle);
                finish();
                mIsAccountSignedIn = true;
            } catch (AuthenticatorException | IOException | OperationCanceledException e) {
                e.printStackTrace();
                showError();
            }
        }
    }


    private void showError() {
        // Every failure path ends here: it hides the progress bar and shows the error text in its
        // place.
        mTextView.setText(getString(R.string.show_error));
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
    }
}
