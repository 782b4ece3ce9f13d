package gg.ralvolin.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendStandIn;
import gg.ralvolin.accounts.Utils.SystemPropertiesProxy;
import gg.ralvolin.accounts.authenticator.AuthenticationService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, and adds the account the way a person would,
 * against the backend's stand-in: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn(0);
        Application app = RuntimeEnvironment.getApplication();
        SystemPropertiesProxy.set(app, "nowgg.debug.accounts.hosturl", backend.url());
        SystemPropertiesProxy.set(app, "nowgg.debug.accounts.metadataurl", backend.url() + "/");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nowgg", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluestacks", true);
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
        HttpURLConnection browser = (HttpURLConnection) new URL(page + "&email=player%40example.com").openConnection();
        browser.setInstanceFollowRedirects(false);
        String redirect = browser.getHeaderField("Location");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

        AccountManager accountManager = AccountManager.get(app);
        for (int round = 0; round < 200 && accountManager.getAccountsByType(Constant.ACCOUNT_TYPE).length == 0; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen shows: " + ((TextView) controller.get().findViewById(R.id.textview)).getText());
        Account[] accounts = accountManager.getAccountsByType(Constant.ACCOUNT_TYPE);
        System.out.println("Accounts: " + Arrays.toString(accounts));
        backend.stop();
    }
}
