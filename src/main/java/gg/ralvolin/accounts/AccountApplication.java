/*
 * Holds process-wide state for the account app. On start it picks a logging tree from a system
 * property, sorts the host into a player type and a device type by two package-manager features,
 * and starts error tracking. The static fields, the self-close flag and the result receiver are
 * shared with the sign-in activity, which reads them after setSelfCloseAndResultReceiver has
 * stored them.
 */
package gg.ralvolin.accounts;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import gg.ralvolin.accounts.Utils.ErrorTrackerUtils;
import gg.ralvolin.accounts.Utils.ReleaseLogTree;
import gg.ralvolin.accounts.Utils.SystemPropertiesProxy;

import timber.log.Timber;

public class AccountApplication extends Application {
    private static final String TAG = "AccountApplication";
    private static AccountApplication mInstance;
    static boolean mIsDebugging = false;
    public boolean selfClose = false;
    public static PLAYERTYPE mPlayerType;
    public static String mDeviceType;
    public ResultReceiver mAccountResultReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object from here on.
        mInstance = this;
        mIsDebugging = SystemPropertiesProxy.getBoolean(getApplicationContext(), "bst.debug.accounts", false);
        if (mIsDebugging)
            Timber.plant(new Timber.DebugTree());
        else
            Timber.plant(new ReleaseLogTree());

        setPlayerTypeDeviceType(this);
        ErrorTrackerUtils.initErrorTracker(this);
    }


    /**
     * Only the outer feature decides between a known and an unknown host. Both features give BS5
     * with "desktop". The outer feature alone gives NOWGG with the system property's value, or
     * "desktop" when it is unset. Without the outer feature the result is UNKNOWN and "unknown",
     * even if the inner feature is present.
     */
    public void setPlayerTypeDeviceType(Context context) {
        String bluestacksFeatureName = "android.hardware.bluestacks";
        String nowggFeatureName = "android.hardware.nowgg";
        if (context.getPackageManager().hasSystemFeature(nowggFeatureName)) {
            if (context.getPackageManager().hasSystemFeature(bluestacksFeatureName)) {
                Timber.tag(TAG).d("Running on BlueStacks AppPlayer");
                mPlayerType = PLAYERTYPE.BS5;
                mDeviceType = "desktop";
            } else {
                mPlayerType = PLAYERTYPE.NOWGG;
                mDeviceType = SystemPropertiesProxy.get(context, "bst.config.deviceType", "desktop");
            }
        } else {
            mPlayerType = PLAYERTYPE.UNKNOWN;
            mDeviceType = "unknown";
        }
    }

    public static boolean isDebuggingOn() {
        return mIsDebugging;
    }

    public static AccountApplication getInstance() {
        return mInstance;
    }

    public static boolean isBluestacks() {
        return (mPlayerType == PLAYERTYPE.BS5);
    }

    /**
     * The receiver is replaced only when the extras hold the "resultReceiver" key, so otherwise an
     * earlier receiver stays in place.
     */
    public void setSelfCloseAndResultReceiver(Intent intent) {
        selfClose = true;
        if (intent.getExtras() != null && intent.getExtras().containsKey("resultReceiver")) {
            AccountApplication.getInstance().mAccountResultReceiver = intent.getExtras().getParcelable("resultReceiver");
        }
    }

    public enum PLAYERTYPE {
        BS5, NOWGG, UNKNOWN
    }
}
