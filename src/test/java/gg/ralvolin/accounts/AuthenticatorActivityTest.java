/*
 * Exercises AuthenticatorActivity through its entry actions. These are IAP_ADD_ACCOUNT with a
 * ResultReceiver extra, a browser redirect sent as a new intent, and RELOGIN_ON_TOKEN_LOST with an
 * authenticator response. Most cases first open the screen with no account to get the sign-in
 * page, whose state parameter must come back in the redirect. They then feed a code and wait for
 * the caller's answer. Failing cases check that the caller gets exactly one -1, and MockWebServer
 * scripts count how many backend calls each bad answer causes.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AuthenticatorActivityTest extends JobTestSupport {

    /** The caller's ResultReceiver: it runs at once on send, so every result is counted. */
    static class Caller extends ResultReceiver {
        final List<Integer> codes = new ArrayList<>();
        final List<Bundle> results = new ArrayList<>();

        Caller() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            results.add(resultData);
        }
    }

    /** Opens the sign-in screen with no account and returns the page that its custom tab loads. */
    private String signInPage() {
        // Only the started page's URL is kept. A later screen built with the redirect must accept
        // the state this one put into that URL.
        Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /** The page's redirect with a code, as the browser hands it back with the page's state. */
    private static Intent redirect(String action, String page, String code) {
        // Rebuilds the redirect from the page's own state, e.g. a page ending in state=s1 with
        // code c1 gives the redirect URL followed by ?code=c1&state=s1. The code is appended
        // unescaped.
        return new Intent(action, Uri.parse(Constant.NOWGG_APP_REDIRECT_URL + "?code=" + code
                + "&state=" + Uri.parse(page).getQueryParameter("state")));
    }

    private ActivityController<AuthenticatorActivity> iapSignIn(Intent redirect, Caller caller) {
        // The redirect's action is overwritten and the receiver travels as an extra, so one intent
        // carries both the code and the caller.
        return Robolectric.buildActivity(AuthenticatorActivity.class,
                redirect.setAction("IAP_ADD_ACCOUNT").putExtra("resultReceiver", caller)).setup();
    }

    private ActivityController<AuthenticatorActivity> iapSignIn(String code, Caller caller) {
        // Each call opens a fresh sign-in page first, so the code is paired with a state the app
        // has just issued.
        return iapSignIn(redirect("IAP_ADD_ACCOUNT", signInPage(), code), caller);
    }

    private static String text(ActivityController<AuthenticatorActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void redirectAsStartIntentAddsAccountAndAnswersCaller() throws Exception {
        Caller caller = new Caller();
        ActivityController<AuthenticatorActivity> screen = iapSignIn(signIn("ann%40example.com"), caller);
        // The assertions below rely on the account being readable once the caller has its answer.
        await(() -> !caller.codes.isEmpty());

        Account account = accounts()[0];
        assertEquals("ann@example.com", account.name);
        // The refresh token is stored as the account password and the access token as the auth
        // token of type accessToken.
        assertTrue(accountManager.getPassword(account).startsWith("refresh-"));
        assertTrue(accountManager.peekAuthToken(account, "accessToken").startsWith("access-"));
        assertEquals(app.getString(R.string.account_added), text(screen));
        // 0 is the success code, and the failing cases below expect -1.
        assertEquals(List.of(0), caller.codes);
        assertEquals("ann@example.com", caller.results.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
        // The screen closes after a delay, so the clock is moved on a second before checking that
        // it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void redirectAsNewIntentAddsAccount() throws Exception {
        ActivityController<AuthenticatorActivity> screen = Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        // Here the redirect reaches the already open screen as an ACTION_VIEW new intent, as it
        // would from the browser, instead of as the start intent.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectFrom(page, "bob%40example.com"))));
        await(() -> accounts().length == 1);

        assertEquals("bob@example.com", accounts()[0].name);
        assertEquals(app.getString(R.string.account_added), text(screen));
    }

    @Test
    public void reloginSignsInAndReturnsAuthTokenAsResult() throws Exception {
        // The host knows the authenticator from the manifest.
        shadowOf(accountManager).addAuthenticator(Constant.ACCOUNT_TYPE);
        Answer answer = new Answer();
        // Besides the code and state, the intent carries the calling app's client id, the token
        // type and the framework's response object. The result goes to that response, not to a
        // ResultReceiver.
        Intent intent = redirect("RELOGIN_ON_TOKEN_LOST", signInPage(), signIn("cy%40example.com"))
                .putExtra("client_id", "other-app").putExtra("token_type", "token")
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(answer));
        ActivityController<AuthenticatorActivity> screen = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        await(() -> answer.result != null);

        assertEquals("cy@example.com", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        // The token's value comes from the backend, so only its presence is checked.
        assertTrue(answer.result.containsKey(AccountManager.KEY_AUTHTOKEN));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void refusedCodeShowsErrorAndSendsOneFailure() throws Exception {
        Caller caller = new Caller();
        // A code the backend never issued fails the token call. The caller gets a single -1 and
        // the screen shows the error text.
        ActivityController<AuthenticatorActivity> screen = iapSignIn("never-issued", caller);
        await(() -> !caller.codes.isEmpty());

        assertEquals(List.of(-1), caller.codes);
        assertEquals(app.getString(R.string.show_error), text(screen));
        assertEquals(0, accounts().length);
    }

    @Test
    public void userInfoRefusedWithAnotherCodeFailsOnce() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"success\":true,\"token\":\"a\",\"refresh_token\":\"r\"}"));
            // Tokens come back fine, then user info is refused with a code other than
            // EXPIRED_TOKEN. That ends the flow after two requests, while EXPIRED_TOKEN leads to a
            // third one below.
            server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"success\":false,\"code\":\"USER_BLOCKED\"}"));
            pointAt(server);
            bs5();
            Caller caller = new Caller();
            iapSignIn("code", caller);
            await(() -> !caller.codes.isEmpty());

            assertEquals(List.of(-1), caller.codes);
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void codeWithoutTheSignInPagesStateAddsNoAccount() throws Exception {
        signInPage();
        Caller caller = new Caller();
        // The redirect has a code but no state, so even a code the backend issued must add
        // nothing.
        iapSignIn(new Intent(null, Uri.parse(Constant.NOWGG_APP_REDIRECT_URL + "?code=" + signIn("eve%40example.com"))), caller);
        await(() -> !caller.codes.isEmpty());

        assertEquals(List.of(-1), caller.codes);
        assertEquals(0, accounts().length);
    }

    private static MockResponse answer(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    @Test
    public void emptyOrNonJsonAnswersFailOnce() throws Exception {
        String tokens = "{\"success\":true,\"token\":\"a\",\"refresh_token\":\"r\"}";
        String expired = "{\"success\":false,\"code\":\"EXPIRED_TOKEN\"}";
        String html = "<html>Unauthorized</html>";
        // Each script lists the answers in call order, and its length is the number of calls
        // expected. An HTML token answer ends at once, and empty user info after good tokens ends
        // at the second call. An EXPIRED_TOKEN user info brings one more call, whose empty 204 or
        // HTML 401 ends it.
        MockResponse[][] scripts = {
                {answer(401, html)},
                {answer(200, tokens), answer(401, "")},
                {answer(200, tokens), answer(401, expired), answer(204, "")},
                {answer(200, tokens), answer(401, expired), answer(401, html)}};
        bs5();
        for (MockResponse[] script : scripts) {
            // A new server for each script, so getRequestCount counts only that script's calls.
            try (MockWebServer server = new MockWebServer()) {
                for (MockResponse response : script) {
                    server.enqueue(response);
                }
                pointAt(server);
                Caller caller = new Caller();
                iapSignIn("code", caller);
                await(() -> !caller.codes.isEmpty());

                assertEquals(List.of(-1), caller.codes);
                assertEquals(script.length, server.getRequestCount());
            }
        }
    }

    @Test
    public void usedCodeIsRefused() throws Exception {
        String code = signIn("flo%40example.com");
        Caller first = new Caller();
        iapSignIn(code, first);
        await(() -> !first.codes.isEmpty());
        // The account is removed so the second attempt is not stopped as an existing account. The
        // refusal must come from reusing the code.
        accountManager.removeAccountExplicitly(accounts()[0]);

        Caller second = new Caller();
        iapSignIn(code, second);
        await(() -> !second.codes.isEmpty());
        assertEquals(List.of(-1), second.codes);
    }

    @Test
    public void existingAccountShowsTextAndClosesForIap() {
        // An account of the app's type already exists, so the IAP screen shows the text and starts
        // no sign-in page.
        accountManager.addAccountExplicitly(new Account("dee@example.com", Constant.ACCOUNT_TYPE), "refresh", null);
        ActivityController<AuthenticatorActivity> screen = Robolectric.buildActivity(AuthenticatorActivity.class,
                new Intent("IAP_ADD_ACCOUNT")).setup();

        assertEquals(app.getString(R.string.existing_account), text(screen));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The close is delayed, so two seconds of clock pass before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.get().isFinishing());
    }
}
