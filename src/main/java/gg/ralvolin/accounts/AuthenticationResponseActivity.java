/*
 * Takes the Intent this activity was started with, logs it and passes it to AddAccountHelper: an
 * AUTH_CODE action sends its authCode extra to addAccount, while a null intent, a null action or
 * any other action goes to showResultToUser.
 */
package gg.ralvolin.accounts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gg.ralvolin.accounts.authenticator.AddAccountHelper;

import timber.log.Timber;

public class AuthenticationResponseActivity extends AppCompatActivity {

    private static final String TAG = "AuthenticationResponse";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_response);

        final Intent intent = getIntent();
        Timber.tag(TAG).d("onCreate() called with: intent = [" + intent + "]");

        try {
            final String intentAction = intent != null ? intent.getAction() : null;
            Timber.tag(TAG).d("onCreate:intent=" + intent + ",action=" + intentAction);

            AddAccountHelper addAccountHelper = new AddAccountHelper(this, true);
            // The null checks come before the equals call at the next step, so getAction().equals
            // cannot throw on an intent without an action.
            if (intent == null || intent.getAction() == null) {
                addAccountHelper.showResultToUser(true);
                return;
            }
            if (intent.getAction().equals("AUTH_CODE")) {
                Timber.tag(TAG).d("onCreate: intentAction is AUTH_CODE");
                Bundle extras = intent.getExtras();
                // With no extras bundle an empty string is passed, but a bundle lacking the
                // authCode key makes getString return null.
                addAccountHelper.addAccount(extras != null ? extras.getString("authCode") : "");
            } else {
                addAccountHelper.showResultToUser(true);
            }
        } catch (Exception e) {
            // Any exception from the helper is printed and not rethrown, so onCreate still returns
            // normally.
            e.printStackTrace();
        }
    }

}
