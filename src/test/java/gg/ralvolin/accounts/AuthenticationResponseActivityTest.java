/*
 * Opens AuthenticationResponseActivity with an AUTH_CODE intent on a device without bs5(). It
 * checks that the screen adds the account, toasts the result and finishes, reports the add to the
 * account-status service, and saves the code and add time in the app's shared preferences. It also
 * checks that a missing action, another action or a missing code each give the error toast and add
 * nothing.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthenticationResponseActivityTest extends JobTestSupport {

    @Test
    public void authCodeAddsAccountReportsStatusAndShowsResult() throws Exception {
        Intent intent = new Intent("AUTH_CODE").putExtra("authCode", signIn("jo%40example.com"));
        AuthenticationResponseActivity screen = Robolectric.buildActivity(AuthenticationResponseActivity.class, intent).setup().get();
        // The wait is on the recorded status because the assertions below read it, along with the
        // account and preferences saved in the same flow.
        await(() -> !backend.accountStatuses.isEmpty());

        assertEquals("jo@example.com", accounts()[0].name);
        assertEquals(app.getString(R.string.account_added), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Off BS5 the add is reported with the instance token from the metadata service.
        JsonObject status = backend.accountStatuses.get(0);
        assertTrue(status.get("accountAdded").getAsBoolean());
        assertTrue(status.get("authorization").getAsString().startsWith("Bearer instance-token-"));
        SharedPreferences account = app.getSharedPreferences(Constant.SHARED_PREF_NAME, 0);
        assertEquals(intent.getStringExtra("authCode"), account.getString("auth_code", null));
        // 0 is the getLong default here, so any positive stored time passes.
        assertTrue(account.getLong(Constant.ACCOUNT_ADD_TIME_KEY, 0) > 0);
    }

    @Test
    public void noActionAnotherActionOrNoCodeShowsError() {
        for (Intent intent : new Intent[]{new Intent(), new Intent("OTHER").putExtra("authCode", "c"),
                new Intent("AUTH_CODE").putExtra("other", "c")}) {
            // Resets the toast record so that the latest toast is the one this intent produced.
            ShadowToast.reset();
            AuthenticationResponseActivity screen = Robolectric.buildActivity(AuthenticationResponseActivity.class, intent).setup().get();
            assertEquals(app.getString(R.string.show_error), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
        assertEquals(0, accounts().length);
    }
}
