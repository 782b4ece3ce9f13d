/*
 * Starts the account services under Robolectric and checks the service Intent each one starts, and
 * that each stops itself. AuthCodeService is expected to run in the foreground and pass the
 * refresh token and email on with the action REFRESH_TOKEN. SendRefreshTokenHostService is
 * expected to send the stored accounts as JSON in the "response" extra with the action
 * getNowggAccount. It sends nothing when no action is given, or when setup used
 * installCommandProcessor(0) rather than bs5(), both from JobTestSupport.
 */
package gg.ralvolin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;

import gg.ralvolin.accounts.service.AuthCodeService;
import gg.ralvolin.accounts.service.SendRefreshTokenHostService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends JobTestSupport {

    private <T extends Service> T start(Class<T> service, Intent intent) {
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1, so the work done
        // on start is finished before the test inspects the service.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    private String sentRefreshTokens(Intent intent) {
        assertTrue(shadowOf(start(SendRefreshTokenHostService.class, intent)).isStoppedBySelf());
        // getNextStartedService removes the Intent it returns and gives null when none is left, so
        // each call uses up one started service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.bluestacks.BstCommandProcessor.BstCommandProcessorService", sent.getComponent().getClassName());
        assertEquals("getNowggAccount", sent.getAction());
        // Callers compare this JSON as an exact string, so key order and spacing matter.
        return sent.getStringExtra("response");
    }

    @Test
    public void authCodeServiceForwardsRefreshTokenInForeground() {
        AuthCodeService service = start(AuthCodeService.class,
                new Intent().putExtra("refreshToken", "refresh").putExtra("email", "pia@example.com"));

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("gg.ralvolin.billing.service.service.AuthCodeService", sent.getComponent().getClassName());
        assertEquals("REFRESH_TOKEN", sent.getAction());
        assertEquals("refresh", sent.getStringExtra("refreshToken"));
        assertEquals("pia@example.com", sent.getStringExtra("email"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendRefreshTokenHostSendsTheAccount() {
        bs5();
        // The account's password "refresh" is what the expected JSON reports as refreshToken.
        accountManager.addAccountExplicitly(new Account("quin@example.com", Constant.ACCOUNT_TYPE), "refresh", null);
        assertEquals("{\"accounts\":[{\"accountName\":\"quin@example.com\",\"refreshToken\":\"refresh\"}]}",
                sentRefreshTokens(new Intent("SEND_REFRESHTOKEN_HOST")));
    }

    @Test
    public void sendRefreshTokenHostWithoutAccountOrAction() {
        bs5();
        // With no account the service still sends a reply, with an empty accounts array.
        assertEquals("{\"accounts\":[]}", sentRefreshTokens(new Intent("SEND_REFRESHTOKEN_HOST")));

        assertTrue(shadowOf(start(SendRefreshTokenHostService.class, new Intent())).isStoppedBySelf());
        // The earlier Intent was already taken by sentRefreshTokens, so null here means the
        // action-less start sent nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshTokenGoesToNoCommandProcessorOutsideTheSystem() {
        // Unlike the bs5() tests, an account exists and the action is given, yet nothing must be
        // sent.
        installCommandProcessor(0);
        accountManager.addAccountExplicitly(new Account("rae@example.com", Constant.ACCOUNT_TYPE), "refresh", null);

        assertTrue(shadowOf(start(SendRefreshTokenHostService.class, new Intent("SEND_REFRESHTOKEN_HOST"))).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
