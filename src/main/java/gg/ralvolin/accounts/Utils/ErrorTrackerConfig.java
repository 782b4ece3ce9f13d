package gg.ralvolin.accounts.Utils;

import static gg.ralvolin.accounts.Utils.Utils.isBerlin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Class to load the error tracker configuration
 */

public class ErrorTrackerConfig {
    private static final String TAG = "Accounts-ErrorTrackerConfig";

    private static String mErrorTrackerValue;


    private ErrorTrackerConfig() {
    }

    /*
     * Synchronized method to load and retrieve the error tracker
     */
    public static synchronized String getErrorTrackerValue() {
        // The value is cached for the life of the process. loadConfig always leaves it non-null,
        // so the file is read at most once and later edits to it are ignored.
        if (mErrorTrackerValue == null) {
            loadConfig();
        }

        return mErrorTrackerValue;
    }

    private static void loadConfig() {
        // If it is not Berlin, default to Sentry
        if (!isBerlin()) {
            mErrorTrackerValue = "Sentry";
            return;
        }

        String errorTrackerFile = "/oem/shared/error_tracker";

        try (InputStream is = new FileInputStream(errorTrackerFile)) {
            // Read the file content as a string
            byte[] buffer = new byte[is.available()];
            is.read(buffer);

            // Trimmed so a trailing newline is ignored. The result must match "Sentry" or
            // "Bugsnag" exactly, including case.
            mErrorTrackerValue = new String(buffer, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(TAG).i("Failed to load error tracker from file. Falling back to sentry.");
            // A missing or unreadable file behaves like a non-Berlin device.
            mErrorTrackerValue = "Sentry";
        }
    }
}
