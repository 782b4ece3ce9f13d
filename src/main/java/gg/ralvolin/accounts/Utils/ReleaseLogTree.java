package gg.ralvolin.accounts.Utils;

import android.util.Log;

import timber.log.Timber;

/**
 * Timber tree planted when debugging is off: logs to android.util.Log, leaving out VERBOSE and DEBUG.
 */
public class ReleaseLogTree extends Timber.Tree {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority > Log.DEBUG;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag, message);
    }
}
