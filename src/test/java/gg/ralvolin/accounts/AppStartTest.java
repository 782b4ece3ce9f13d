/*
 * Checks the application's state right after Robolectric starts it, without bs5(). It also checks
 * that opening the sign-in screen with no account launches the backend's identifier page in a
 * custom tab. That page must carry the client id, the redirect URI and the location header, and
 * the status text must stay hidden.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import gg.ralvolin.accounts.Utils.ReleaseLogTree;
import gg.ralvolin.accounts.Utils.Utils;

import io.sentry.Sentry;

import org.junit.Test;
import org.robolectric.Robolectric;

import timber.log.Timber;

public class AppStartTest extends JobTestSupport {

    @Test
    public void applicationStartsWithPlayerTypeLogTreeAndQuietTracker() {
        assertTrue(app instanceof AccountApplication);
        // No player feature is set before these checks, so the player and device types keep their
        // unknown values.
        assertEquals(AccountApplication.PLAYERTYPE.UNKNOWN, AccountApplication.mPlayerType);
        assertEquals("unknown", AccountApplication.mDeviceType);
        assertTrue(Timber.forest().get(0) instanceof ReleaseLogTree);
        // Sentry is the config's pick off Berlin, and its empty DSN leaves it off.
        assertFalse(Sentry.isEnabled());
    }

    @Test
    public void signInScreenOpensSignInPageInCustomTab() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();

        // Setup starts the custom tab at once, so it is the next started activity. No user action
        // is needed first.
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertTrue(tab.getDataString().startsWith(Utils.getHostUrl() + "/accounts/auth/v1/identifier?client_id="
                + Utils.getClientId() + "&redirect_uri=" + Constant.NOWGG_APP_REDIRECT_URL));
        assertEquals(Utils.locationHeader(), tab.getStringExtra("X-Location"));
        assertEquals(View.GONE, activity.findViewById(R.id.textview).getVisibility());
    }
}
