/*
 * Drives the app's receiver for the AUTH_CODE and REFRESH_TOKEN broadcasts on a bs5() device. It
 * checks what lands in the account manager and what is sent to the command processor service. Each
 * broadcast is followed by idling the main looper so the receiver runs, and await then lets its
 * network calls finish. Two cases swap in a MockWebServer to count or forbid backend calls.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AuthCodeReceiverTest extends JobTestSupport {

    @Before
    public void onBs5() {
        bs5();
    }

    /**
     * Under Robolectric sendBroadcast only queues delivery, and idling the main looper delivers
     * it. The checks that follow therefore see the receiver's synchronous work.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The access token extra may be null. The cases below pass null, except when the removed
     * account's own access token is handed back.
     */
    private static Intent refreshToken(String refreshToken, String accessToken, String email) {
        return new Intent("REFRESH_TOKEN").putExtra("refreshToken", refreshToken)
                .putExtra("accessToken", accessToken).putExtra("email", email);
    }

    @Test
    public void authCodeAddsAccountAndTellsCommandProcessor() throws Exception {
        broadcast(new Intent("AUTH_CODE").putExtra("authCode", signIn("kim%40example.com")));
        await(() -> accounts().length == 1);

        // The add is announced by starting the command processor service with a JSON string extra.
        // Its addAccountCaller is android on this AUTH_CODE path and bsx on the REFRESH_TOKEN path
        // below.
        Intent added = shadowOf(app).getNextStartedService();
        assertEquals("com.bluestacks.BstCommandProcessor.BstCommandProcessorService", added.getComponent().getClassName());
        assertEquals("nowggAccountAdded", added.getAction());
        JSONObject response = new JSONObject(added.getStringExtra("response"));
        // Token carries the stored password, which is the refresh token, not the access token.
        assertEquals(accountManager.getPassword(accounts()[0]), response.getString("Token"));
        assertEquals("kim@example.com", response.getString("email"));
        assertTrue(response.getString("UserId").startsWith("user-"));
        assertEquals("android", response.getString("addAccountCaller"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "gg.ralvolin.accounts.ADD_ACCOUNT".equals(intent.getAction())));
    }

    @Test
    public void reusedAuthCodeMakesNoSecondCall() throws Exception {
        // The server answers the token call and then the user info call, in that order. The two
        // takeRequest calls below drain exactly those two requests.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"success\":true,\"token\":\"a\",\"refresh_token\":\"r\"}"));
            server.enqueue(new MockResponse().setBody("{\"success\":true,\"userData\":{\"email\":\"lu@example.com\",\"userId\":\"u\"}}"));
            pointAt(server);
            broadcast(new Intent("AUTH_CODE").putExtra("authCode", "code"));
            await(() -> accounts().length == 1);
            server.takeRequest();
            server.takeRequest();

            // The repeated code must reach no server. takeRequest waits one second and returns
            // null when nothing arrived.
            broadcast(new Intent("AUTH_CODE").putExtra("authCode", "code"));
            assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refreshTokenAddsAccount() throws Exception {
        // An account is added only to obtain a refresh token the backend issued. It is then
        // removed, so the broadcast has to add it back.
        String refresh = accountManager.getPassword(addAccount("max%40example.com"));
        accountManager.removeAccountExplicitly(accounts()[0]);
        // Clears the service start from the first add, so getNextStartedService later returns only
        // what this broadcast starts.
        shadowOf(app).clearStartedServices();

        broadcast(refreshToken(refresh, null, "max@example.com"));
        await(() -> accounts().length == 1);
        assertEquals("max@example.com", accounts()[0].name);
        assertEquals(refresh, accountManager.getPassword(accounts()[0]));
        assertEquals("bsx", new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("response")).getString("addAccountCaller"));
    }

    @Test
    public void refreshTokenKeepsUpdatesOrReplacesTheAccount() throws Exception {
        // Tokens are minted for ned and that account is removed, leaving oz as the only account.
        // Ned's tokens are replayed at the end to replace it.
        Account other = addAccount("ned%40example.com");
        String otherRefresh = accountManager.getPassword(other);
        String otherAccess = accountManager.peekAuthToken(other, "accessToken");
        accountManager.removeAccountExplicitly(other);
        Account account = addAccount("oz%40example.com");
        String refresh = accountManager.getPassword(account);
        shadowOf(app).clearStartedServices();

        // The same refresh token and email as the stored account change nothing and start no
        // service.
        broadcast(refreshToken(refresh, null, "oz@example.com"));
        assertEquals(refresh, accountManager.getPassword(account));
        assertNull(shadowOf(app).getNextStartedService());

        // A new token for the same user is stored at once, with no network call.
        pointAt("http://127.0.0.1:1");
        broadcast(refreshToken("new-refresh", null, "oz@example.com"));
        assertEquals("new-refresh", accountManager.getPassword(account));

        // The backend is restored because a different user's token does go to the network. The
        // wait is for oz to be replaced by ned, not for a second account.
        pointAt(backend.url());
        broadcast(refreshToken(otherRefresh, otherAccess, "ned@example.com"));
        await(() -> accounts().length == 1 && accounts()[0].name.equals("ned@example.com"));
        assertEquals(otherRefresh, accountManager.getPassword(accounts()[0]));
    }
}
