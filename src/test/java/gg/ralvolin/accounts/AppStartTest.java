package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import gg.ralvolin.accounts.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensSignInPage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AccountApplication);
        assertEquals(AccountApplication.PLAYERTYPE.UNKNOWN, AccountApplication.mPlayerType);
        assertEquals("unknown", AccountApplication.mDeviceType);

        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        String url = tab.getData().toString();
        assertTrue(url, url.startsWith(Utils.getHostUrl() + "/accounts/auth/v1/identifier?client_id=" + Utils.getClientId()
                + "&redirect_uri=" + Constant.NOWGG_APP_REDIRECT_URL));
        assertEquals(View.GONE, activity.findViewById(R.id.textview).getVisibility());
    }
}
