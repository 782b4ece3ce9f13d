/*
 * Calls the authenticator through the binder interface the account framework uses, with Answer
 * catching each reply. It covers addAccount with and without bs5(), and the fixed answers of the
 * other authenticator calls. Most cases cover getAuthToken. They check tokens issued per requested
 * type and a revoked access token minted again from the refresh token. They also check a refused
 * refresh token: reported off bs5(), and deleting the account with a relogin intent on it. The
 * rest are error bodies that are empty or not JSON, and an unknown token type.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.Intent;
import android.os.Bundle;

import gg.ralvolin.accounts.Interfaces.BackendApiCallService;
import gg.ralvolin.accounts.Network.APIClient;
import gg.ralvolin.accounts.Utils.Utils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;

public class AuthenticatorTest extends JobTestSupport {

    private IAccountAuthenticator authenticator;

    @Before
    public void bindAuthenticator() {
        authenticator = authenticator();
    }

    /**
     * Asks for tokens as the client other-app, and the type may list several types separated by
     * spaces. The returned bundle is whatever reached onResult, and it is null when only onError
     * was called.
     */
    private Bundle getAuthToken(Account account, String type) throws Exception {
        Bundle options = new Bundle();
        options.putString("client_id", "other-app");
        Answer answer = new Answer();
        authenticator.getAuthToken(answer, account, type, options);
        return answer.result;
    }

    @Test
    public void addAccountAndTheOtherCallsAnswerAsWritten() throws Exception {
        Answer other = new Answer();
        authenticator.addAccount(other, Constant.ACCOUNT_TYPE, null, null, new Bundle());
        // Without bs5() addAccount sends no result bundle.
        assertNull(other.result);

        bs5();
        Answer bs5 = new Answer();
        authenticator.addAccount(bs5, Constant.ACCOUNT_TYPE, null, null, new Bundle());
        // With bs5() the answer holds an intent for the sign-in screen instead of an added
        // account.
        Intent screen = bs5.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), screen.getComponent().getClassName());

        Account account = new Account("eve@example.com", Constant.ACCOUNT_TYPE);
        Answer features = new Answer();
        authenticator.hasFeatures(features, account, new String[]{"any"});
        // true is the default, so this fails unless the authenticator explicitly puts false.
        assertFalse(features.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        Answer label = new Answer();
        authenticator.getAuthTokenLabel(label, "token");
        assertNull(label.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
        Answer confirm = new Answer();
        authenticator.confirmCredentials(confirm, account, new Bundle());
        // Both credential calls share one Answer, and a null result after both means neither sent
        // a result.
        authenticator.updateCredentials(confirm, account, "token", new Bundle());
        assertNull(confirm.result);
        Answer properties = new Answer();
        authenticator.editProperties(properties, Constant.ACCOUNT_TYPE);
        // editProperties answers through onError, so only errorCode is set.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, properties.errorCode);
    }

    @Test
    public void getAuthTokenReturnsWhatTheBackendIssues() throws Exception {
        // Each requested type comes back under its own key, with the prefix the backend gives that
        // type.
        Bundle result = getAuthToken(addAccount("fay%40example.com"), "token id_token code");

        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(result.getString("token").startsWith("token-"));
        assertTrue(result.getString("id_token").startsWith("id_token-"));
        assertTrue(result.getString("code").startsWith("code-"));
        // The result also names the host the app currently uses, which is the URL pointAt set.
        assertEquals(Utils.getHostUrl(), result.getString("hostUrl"));
    }

    @Test
    public void revokedAccessTokenIsMintedAgainFromRefreshToken() throws Exception {
        Account account = addAccount("gus%40example.com");
        String revoked = accountManager.peekAuthToken(account, "accessToken");
        // Logging out with the access token revokes it at the backend. execute makes the call
        // synchronously, so the revocation is done before getAuthToken runs.
        APIClient.getInstance().getBackendRetrofit().create(BackendApiCallService.class).logout("Bearer " + revoked).execute();

        Bundle result = getAuthToken(account, "token");
        assertTrue(result.getString("token").startsWith("token-"));
        // The newly minted access token replaces the stored one.
        assertNotEquals(revoked, accountManager.peekAuthToken(account, "accessToken"));
    }

    @Test
    public void refusedRefreshTokenDeletesAccountOnBs5AndReportsElsewhere() throws Exception {
        Account account = addAccount("hal%40example.com");
        // The access token is stale and the refresh token is one the backend never issued, so the
        // refresh attempt is refused.
        accountManager.setAuthToken(account, "accessToken", "revoked");
        accountManager.setPassword(account, "refused");

        Bundle other = getAuthToken(account, "token");
        assertFalse(other.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        // Off bs5() the refusal is reported to the account-status service with accountAdded false
        // and this reason. The report arrives asynchronously, so it is awaited.
        await(() -> backend.accountStatuses.stream().anyMatch(status -> !status.get("accountAdded").getAsBoolean()
                && "unable to create access token from refresh token".equals(status.get("reason").getAsString())));

        bs5();
        // With bs5() the same refusal answers with a relogin intent carrying the caller's client
        // id, and the account is deleted.
        Intent relogin = getAuthToken(account, "token").getParcelable(AccountManager.KEY_INTENT);
        assertEquals("RELOGIN_ON_TOKEN_LOST", relogin.getAction());
        assertEquals("other-app", relogin.getStringExtra("client_id"));
        assertEquals(0, accounts().length);
    }

    @Test
    public void errorAnswerWithEmptyOrNonJsonBodyIsAnError() throws Exception {
        Account account = addAccount("jan%40example.com");
        try (MockWebServer server = new MockWebServer()) {
            // One queued failure per getAuthToken call below: a 401 with no body, then a 401 with
            // an HTML body. Each must come back as a false result.
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setResponseCode(401).setBody("<html>Unauthorized</html>"));
            pointAt(server);

            assertFalse(getAuthToken(account, "token").getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
            assertFalse(getAuthToken(account, "token").getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        }
    }

    @Test
    public void unknownTokenTypeIsAnError() throws Exception {
        // The account was never added, yet the type alone decides the error message.
        Bundle result = getAuthToken(new Account("ida@example.com", Constant.ACCOUNT_TYPE), "password");
        assertEquals("invalid authTokenType", result.getString(AccountManager.KEY_ERROR_MESSAGE));
    }
}
