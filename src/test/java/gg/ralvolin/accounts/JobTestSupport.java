/*
 * Base for the Robolectric cases. Before each test it starts a new BackendStandIn and points the
 * app's host and metadata properties at it. After each test it stops that backend and uproots
 * Timber's trees. The helpers act out the outside parties: bs5() sets the device features and
 * installs the command processor, redirectFrom and signIn play the browser, authenticator() binds
 * the service, and await pumps the main looper until a condition holds.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import backend.BackendStandIn;
import gg.ralvolin.accounts.Utils.SystemPropertiesProxy;
import gg.ralvolin.accounts.authenticator.AddAccountHelper;
import gg.ralvolin.accounts.authenticator.AuthenticationService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/** The app from the manifest, pointed at the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    protected BackendStandIn backend;
    protected Application app;
    protected AccountManager accountManager;

    @Before
    public void startBackend() throws IOException {
        // A new backend object per test, so recorded account statuses do not carry over between
        // tests.
        backend = new BackendStandIn(0);
        app = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(app);
        pointAt(backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Uprooting removes the trees the application planted, so a later test's check of
        // Timber.forest() sees only what its own start planted.
        Timber.uprootAll();
    }

    protected void pointAt(String url) {
        // Set through the same reflection path the app reads with, so the next base URL lookup in
        // APIClient picks it up.
        SystemPropertiesProxy.set(app, "nowgg.debug.accounts.hosturl", url);
        // The metadata client uses this value unchanged as its base URL, while the backend client
        // appends the slash itself. Retrofit rejects a base URL without a trailing slash, so only
        // this value gets one.
        SystemPropertiesProxy.set(app, "nowgg.debug.accounts.metadataurl", url + "/");
    }

    /** Gives the device both player features, as the authenticator reads them, and its system's command processor. */
    protected void bs5() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nowgg", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluestacks", true);
        // Recomputes the player and device types after the features are set. Without this call
        // they keep the values from application start.
        AccountApplication.getInstance().setPlayerTypeDeviceType(app);
        installCommandProcessor(ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Registers a package under the command processor's name with the given application flags, so
     * a case can install it with or without FLAG_SYSTEM.
     */
    protected void installCommandProcessor(int flags) {
        PackageInfo processor = new PackageInfo();
        processor.packageName = "com.bluestacks.BstCommandProcessor";
        processor.applicationInfo = new ApplicationInfo();
        processor.applicationInfo.packageName = processor.packageName;
        processor.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(processor);
    }

    /** The browser's part: signs in on the stand-in's sign-in page and returns its redirect. */
    protected static String redirectFrom(String page, String email) throws IOException {
        HttpURLConnection browser = (HttpURLConnection) new URL(page + "&email=" + email).openConnection();
        // Redirects are not followed, so the Location header of the sign-in answer, the redirect
        // URI with its code, is read as is.
        browser.setInstanceFollowRedirects(false);
        return browser.getHeaderField("Location");
    }

    protected String signIn(String email) throws IOException {
        // The greedy .* drops everything through the last code=, e.g. a redirect URL ending in
        // ?code=abc gives abc.
        return redirectFrom(backend.url() + "/accounts/auth/v1/identifier?redirect_uri="
                + Constant.NOWGG_APP_REDIRECT_URL, email).replaceFirst(".*code=", "");
    }

    protected Account addAccount(String email) throws Exception {
        // Adds the account through the app's helper directly, skipping the screens. Callers must
        // start with no account, since the wait is for exactly one.
        new AddAccountHelper(app).addAccount(signIn(email));
        await(() -> accounts().length == 1);
        return accounts()[0];
    }

    protected void pointAt(MockWebServer server) {
        pointAt(server.url("").toString().replaceFirst("/$", ""));
    }

    /** What the authenticator answers through the response the caller hands it. */
    static class Answer extends IAccountAuthenticatorResponse.Stub {
        Bundle result;
        int errorCode;

        public void onResult(Bundle value) { result = value; }
        public void onRequestContinued() { }
        /**
         * An error leaves result null, which the cases read as no result.
         */
        public void onError(int code, String message) { errorCode = code; }
    }

    /** Binds AuthenticationService as the account framework does and returns its authenticator. */
    protected IAccountAuthenticator authenticator() {
        // The authenticator's binder checks that the caller holds this permission, so it is
        // granted before binding.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    protected Account[] accounts() {
        return accountManager.getAccountsByType(Constant.ACCOUNT_TYPE);
    }

    /**
     * Idles the main looper in short rounds while the network answers, up to a generous bound;
     * each round moves the clock on, so the retries' delays pass without being waited out.
     */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 100 ms of looper clock and 25 ms of real sleep. That is 40 s of
        // looper time and about 10 s of wall time before the final assert fails.
        for (int round = 0; round < 400 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives OkHttp's threads and the backend time to answer, since idling
            // moves only the looper clock.
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
