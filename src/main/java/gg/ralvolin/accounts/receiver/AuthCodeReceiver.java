/*
 * Receives account broadcasts and hands their extras to AddAccountHelper. An "AUTH_CODE" intent
 * always adds an account, directly from the code when AccountApplication.isBluestacks() is true
 * and otherwise after fetching instance user data. A "REFRESH_TOKEN" intent adds an account from
 * its tokens and email only when that check is true.
 */
package gg.ralvolin.accounts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import gg.ralvolin.accounts.AccountApplication;
import gg.ralvolin.accounts.authenticator.AddAccountHelper;

import timber.log.Timber;

public class AuthCodeReceiver extends BroadcastReceiver {

    private static final String TAG = "AuthCodeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(TAG).d("onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        // Only handle intents that carry both an action and extras.
        if (intent != null
                && intent.getAction() != null
                && intent.getExtras() != null) {
            String intentAction = intent.getAction();
            // Actions are compared exactly and case-sensitively, so any other action falls through
            // both branches and is ignored.
            if (intentAction.equals("AUTH_CODE")) {
                Timber.tag(TAG).d("onStartCommand: intentAction is AUTH_CODE");
                String authCode = "";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Bundle.getString returns null for a missing key, so the "" default is
                    // replaced by null when "authCode" is absent.
                    authCode = extras.getString("authCode");
                }
                // A fresh helper is built per broadcast from the receiver's context; no state
                // carries over between broadcasts.
                AddAccountHelper addAccountHelper = new AddAccountHelper(context);
                // On BlueStacks the account is added directly from the auth code
                if (AccountApplication.isBluestacks())
                    addAccountHelper.addAccount(authCode);
                else {
                    Timber.tag(TAG).d("onStartCommand: authCode received");
                    addAccountHelper.getInstanceUserDataAndAddAccount(authCode);
                }
            } else if (intentAction.equals("REFRESH_TOKEN")) {
                Timber.tag(TAG).d("onStartCommand: intentAction is REFRESH_TOKEN");
                String refreshToken = "";
                String accessToken = "";
                String email = "";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Each of the three values becomes null independently if its key is missing,
                    // and is passed on unchecked.
                    refreshToken = extras.getString("refreshToken");
                    accessToken = extras.getString("accessToken");
                    email = extras.getString("email");
                }
                // When the isBluestacks() check is false, this helper is created but no account
                // method is called.
                AddAccountHelper addAccountHelper = new AddAccountHelper(context);
                // Tokens are only applied on BlueStacks
                if (AccountApplication.isBluestacks())
                    addAccountHelper.addAccount(refreshToken, accessToken, email);
            }
        }
    }
}
