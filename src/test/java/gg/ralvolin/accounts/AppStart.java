package gg.ralvolin.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import gg.ralvolin.accounts.authenticator.AuthenticationService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, and adds the account the way a person would,
 * against the backend's stand-in: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends JobTestSupport {

    @Test
    public void start() throws Exception {
        bs5();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");

        // The account settings bind the authenticator and start the screen its addAccount returns.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AuthenticationService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() { }
            public void onError(int errorCode, String errorMessage) { }
        }, Constant.ACCOUNT_TYPE, null, null, new Bundle());
        Intent screen = result[0].getParcelable(AccountManager.KEY_INTENT);
        ActivityController<AuthenticatorActivity> controller = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup();

        // The browser's part: the custom tab's page signs the person in and redirects with a code.
        String page = shadowOf(app).getNextStartedActivity().getData().toString();
        System.out.println("Sign-in page: " + page);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectFrom(page, "player%40example.com"))));

        await(() -> accounts().length == 1);
        System.out.println("Screen shows: " + ((TextView) controller.get().findViewById(R.id.textview)).getText());
        System.out.println("Account added: " + Arrays.toString(accounts()));
    }
}
