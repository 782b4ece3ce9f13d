package gg.ralvolin.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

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

        // The account settings bind the authenticator and start the screen its addAccount returns.
        Answer answer = new Answer();
        authenticator().addAccount(answer, Constant.ACCOUNT_TYPE, null, null, new Bundle());
        Intent screen = answer.result.getParcelable(AccountManager.KEY_INTENT);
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
