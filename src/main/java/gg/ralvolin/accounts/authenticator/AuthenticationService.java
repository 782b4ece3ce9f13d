/*
 * The system account framework reaches this app's Authenticator only through the binder returned
 * here.
 */
package gg.ralvolin.accounts.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import timber.log.Timber;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AuthenticationService extends Service {

    private static final String TAG ="AuthenticationService";

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        Timber.tag(TAG).d("onCreate() called");
        // onCreate runs before any onBind, so mAuthenticator is set by the time a binder is asked
        // for.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).d("onDestroy() called");

    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.tag(TAG).d("onBind() called with: intent = [" + intent + "]");
        // Every bind receives the binder of the same Authenticator created in onCreate.
        return mAuthenticator.getIBinder();
    }

}
