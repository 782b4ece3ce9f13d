/*
 * Routes error reporting to either Sentry or Bugsnag, chosen once by initErrorTracker from
 * ErrorTrackerConfig and kept in the static mErrorTracker. Every other method switches on that
 * stored name and calls the matching SDK. initErrorTracker must therefore run first, because a
 * switch on a null String throws NullPointerException. A name other than exactly "Sentry" or
 * "Bugsnag" only produces an error log in each method; the match is case-sensitive, so "sentry"
 * fails.
 */
package gg.ralvolin.accounts.Utils;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Use this class to abstract the error tracking system
 * (Bugsnag or Sentry).
 */

public class ErrorTrackerUtils {
    static private final String TAG = "Accounts-ErrorTrackerUtils";
    private static String mErrorTracker;

    /**
     * Initialize Error Tracker
     */
    public static void initErrorTracker(Context context) {
        // ErrorTrackerConfig caches its value after the first load, so calling this again
        // reinitialises the same tracker rather than switching to another.
        mErrorTracker = ErrorTrackerConfig.getErrorTrackerValue();

        switch (mErrorTracker) {
            case "Sentry":
                SentryUtils.initSentry(context);
                break;
            case "Bugsnag":
                BugsnagUtils.initBugsnag(context);
                break;
            default:
                Timber.tag(TAG).e("No valid error tracker configured: " + mErrorTracker);
        }
    }

    /**
     * Use this method to include an additional breadcrumb on the callstack
     */
    public static void addBreadcrumb(String message) {
        switch (mErrorTracker) {
            case "Sentry":
                // A null or empty message is logged as a warning and not sent; the Bugsnag branch
                // below applies the same rule.
                if (message != null && !message.isEmpty()) {
                    Sentry.addBreadcrumb(message);
                } else {
                    Timber.tag(TAG).w("Breadcrumb not added to Sentry: message is null or empty.");
                }
                break;
            case "Bugsnag":
                if (message != null && !message.isEmpty()) {
                    Bugsnag.leaveBreadcrumb(message);
                } else {
                    Timber.tag(TAG).w("Breadcrumb not added to Bugsnag: message is null or empty.");
                }
                break;
            default:
                Timber.tag(TAG).e("No valid error tracker configured: " + mErrorTracker);
        }
    }

    /**
     * Use this method to report the exception to the error tracker
     */
    public static void reportEventToErrorTracker(Throwable e) {
        switch (mErrorTracker) {
            case "Sentry":
                Sentry.captureException(e);
                break;
            case "Bugsnag":
                Bugsnag.notify(e);
                break;
            default:
                Timber.tag(TAG).e("No valid error tracker configured: " + mErrorTracker);
        }
    }

    /**
     * Adds a key/value pair to the given metadata section; Sentry keeps each section as a map
     */
    public static void setErrorTrackerMetadata(String sectionKey, String subKey, Object value) {
        switch (mErrorTracker) {
            case "Sentry":
                Sentry.configureScope(scope -> {
                    // Reads the section already stored under sectionKey, or starts an empty map,
                    // adds the pair and stores the map back. Keys already in that section, such as
                    // those set by setSentrySessionInfo, therefore stay alongside the new one. The
                    // stored section must be a Map for the cast to hold.
                    Map<String, Object> existingMetadata = (Map<String, Object>) scope.getContexts().getOrDefault(sectionKey, new HashMap<>());
                    existingMetadata.put(subKey, value);
                    scope.setContexts(sectionKey, existingMetadata);
                });
                break;
            case "Bugsnag":
                // Bugsnag merges subKey into the named section itself, so no read-back step is
                // needed here.
                Bugsnag.addMetadata(sectionKey, subKey, value);
                break;
            default:
                Timber.tag(TAG).e("No valid error tracker configured: " + mErrorTracker);
        }
    }
}
