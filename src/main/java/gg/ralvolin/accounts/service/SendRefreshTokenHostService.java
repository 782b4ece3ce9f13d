/*
 * Runs as a started, never-bound service that, on the SEND_REFRESHTOKEN_HOST action, reads the
 * first account of the app's account type from AccountManager, puts its name and stored password
 * into a JSON response as the refresh token, and forwards it to a fixed external service with
 * action getNowggAccount. The forward happens only when that service's package passes
 * Utils.isSystemPackage. Each start then ends with stopSelf.
 */
package gg.ralvolin.accounts.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import gg.ralvolin.accounts.Constant;
import gg.ralvolin.accounts.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SendRefreshTokenHostService extends Service {

    String TAG = "SendRefreshTokenHostService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind attempt fail, so the service is reached only through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).d("onCreate() called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.tag(TAG).d("onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");

        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // This check must come before the equals call below, which would otherwise throw
        // NullPointerException.
        if (intent.getAction() == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.getAction().equals("SEND_REFRESHTOKEN_HOST")) {

            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = accountManager.getAccountsByType(Constant.ACCOUNT_TYPE);

            JSONObject responseObject = new JSONObject();
            try {
                JSONArray accountArray = new JSONArray();
                // Only accounts[0] is sent even when several exist. With no accounts the array
                // stays empty and {"accounts":[]} is still forwarded.
                if (accounts.length > 0) {
                    JSONObject accountObj = new JSONObject();
                    String accountName = accounts[0].name;
                    Timber.tag(TAG).d("REFRESHTOKEN called accountName %s", accountName);
                    String refreshToken = AccountManager.get(this).getPassword(accounts[0]);
                    accountObj.put("accountName", accountName);
                    accountObj.put("refreshToken", refreshToken);
                    accountArray.put(accountObj);
                }
                responseObject.put("accounts", accountArray);

            } catch (JSONException e) {
                // Rethrowing as unchecked aborts the command rather than sending a partial
                // response.
                throw new RuntimeException(e);
            }

            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName("com.bluestacks.BstCommandProcessor", "com.bluestacks.BstCommandProcessor.BstCommandProcessorService"));
            serviceIntent.setAction("getNowggAccount");
            serviceIntent.putExtra("response", responseObject.toString());
            // The token is forwarded only after the target package is confirmed to be a system
            // package.
            if (Utils.isSystemPackage(this, serviceIntent.getComponent().getPackageName())) {
                startService(serviceIntent);
            } else {
                Timber.tag(TAG).e("BstCommandProcessor is not a system package, refresh token not sent");
            }
        }


        // Unmatched actions also reach this point. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        stopSelf();

        return START_NOT_STICKY;
    }

}
