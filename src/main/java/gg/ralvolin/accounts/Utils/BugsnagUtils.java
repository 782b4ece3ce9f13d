/*
 * Starts Bugsnag crash reporting when the app's Bugsnag key string resource is non-empty, then
 * attaches a "Session Info" metadata section describing where the app runs. initBugsnag loads the
 * configuration and labels it by environment. It installs an error callback that logs each error
 * and, under isBerlin(), sends a log-upload marker intent. It then starts Bugsnag and only
 * afterwards calls setBugsnagSessionInfo, which picks its identifiers using the same
 * isBluestacks() and isBerlin() checks, reading system properties and Utils helpers.
 */
package gg.ralvolin.accounts.Utils;

import static gg.ralvolin.accounts.AccountApplication.isBluestacks;
import static gg.ralvolin.accounts.Utils.SystemPropertiesProxy.get;
import static gg.ralvolin.accounts.Utils.SystemPropertiesProxy.getBoolean;
import static gg.ralvolin.accounts.Utils.Utils.getAuthUserId;
import static gg.ralvolin.accounts.Utils.Utils.getBcpuId;
import static gg.ralvolin.accounts.Utils.Utils.getEnv;
import static gg.ralvolin.accounts.Utils.Utils.getNowInstanceId;
import static gg.ralvolin.accounts.Utils.Utils.getPlaySessionId;
import static gg.ralvolin.accounts.Utils.Utils.getRegion;
import static gg.ralvolin.accounts.Utils.Utils.getS3LogsPath;
import static gg.ralvolin.accounts.Utils.Utils.isBerlin;
import static gg.ralvolin.accounts.Utils.Utils.readMetadataFromReleaseInfo;
import static gg.ralvolin.accounts.Utils.Utils.sendIntentForLogUploadMarker;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;

import gg.ralvolin.accounts.R;

import java.util.Map;

import timber.log.Timber;

public class BugsnagUtils {

    private static final String TAG = "Accounts-BugsnagUtils";

    /**
     * Initialize Bugsnag
     */
    public static void initBugsnag(Context context) {
        String bugsnagApiKey = context.getResources().getString(R.string.bugsnag_api_key);

        // The key comes from a string resource, so a build with an empty value leaves Bugsnag off
        // and only logs an error.
        if (!bugsnagApiKey.isEmpty()) {
            Configuration config = Configuration.load(context);

            // Under isBluestacks() only the app type is set and the release stage stays as
            // Configuration.load produced it; otherwise getEnv() becomes the release stage.
            if (isBluestacks()) {
                config.setAppType("bluestacks");
            } else {
                config.setReleaseStage(getEnv());
            }

            // Runs for each error before it is sent; returning true keeps the event, so this
            // callback only observes and never suppresses a report.
            config.addOnError(event -> {
                Timber.tag(TAG).e(event.getOriginalError());
                // The marker intent carries the error's toString text and the current time in
                // milliseconds.
                if (isBerlin())
                    sendIntentForLogUploadMarker(context, "AndroidAccountError", event.getOriginalError().toString(), System.currentTimeMillis());
                return true;
            });

            Bugsnag.start(context, config);
            // Session info is added only after start, because the static Bugsnag.addMetadata calls
            // go to the client that start creates.
            setBugsnagSessionInfo(context);
        } else {
            Timber.tag(TAG).e("Failed to initialize BugSnag; API Key is empty");
        }
    }

    /**
     * Set metadata under the "Session Info" section
     */

    private static void setBugsnagSessionInfo(Context context) {
        // Exactly one of three branches runs: isBluestacks() takes precedence over isBerlin(), and
        // every other case gets the three bst.config identifiers. Property reads default to an
        // empty string, so a missing property is recorded as an empty value rather than skipped.
        if (isBluestacks()) {
            Bugsnag.addMetadata("Session Info", "GUID", get(context, "bst.guid", ""));
        } else if (isBerlin()) {
            Bugsnag.addMetadata("Session Info", "InstanceId", get(context, "ro.bst.cloud_instance_id", ""));
            Bugsnag.addMetadata("Session Info", "BcpuInstanceId",  getBcpuId());
            Bugsnag.addMetadata("Session Info", "NowInstanceId",  getNowInstanceId());
            Bugsnag.addMetadata("Session Info", "Region",  getRegion());
            Bugsnag.addMetadata("Session Info", "Now Public IP", get(context, "ro.bst.container_public_ip", ""));
            Bugsnag.addMetadata("Session Info", "Bcpu Public IP", get(context, "ro.bst.bcpu_public_ip", ""));
            Bugsnag.addMetadata("Session Info", "Renderer IP", get(context, "ro.bst.renderer_ip", ""));
            Bugsnag.addMetadata("Session Info", "Renderer Port", get(context, "ro.bst.renderer_port", ""));
            Bugsnag.addMetadata("Session Info", "Availability Zone", get(context, "ro.bst.cloud_availability_zone", ""));
            Bugsnag.addMetadata("Session Info", "AuthUserId", getAuthUserId());
            Bugsnag.addMetadata("Session Info", "PlaySessionId", getPlaySessionId());
            Bugsnag.addMetadata("Session Info", "Package Name", get(context, "bst.config.play_package_name", ""));
            Bugsnag.addMetadata("Session Info", "S3 logs path", getS3LogsPath());

            // The release-info map may be null, in which case the five build fields are simply not
            // added; the map's "Tag" entry is reported as ReleaseTag.
            Map metadata = readMetadataFromReleaseInfo();
            if (metadata != null) {
                Bugsnag.addMetadata("Session Info", "AndroidVersion", metadata.get("AndroidVersion").toString());
                Bugsnag.addMetadata("Session Info", "TargetArch", metadata.get("TargetArch").toString());
                Bugsnag.addMetadata("Session Info", "Branch", metadata.get("Branch").toString());
                Bugsnag.addMetadata("Session Info", "ReleaseTag", metadata.get("Tag").toString());
                Bugsnag.addMetadata("Session Info", "CloudProvider", metadata.get("CloudProvider").toString());
            }

            // A missing is_cloudphone property reads as false, so Mode is "Nowgg" unless the
            // property says otherwise.
            Boolean isCloudphone = getBoolean(context, "bst.config.is_cloudphone", false);
            Bugsnag.addMetadata("Session Info", "Mode", isCloudphone ? "Cloudphone" : "Nowgg");
        } else {
            Bugsnag.addMetadata("Session Info", "userid", get(context, "bst.config.userid", ""));
            Bugsnag.addMetadata("Session Info", "SessionId", get(context, "bst.config.sessionId", ""));
            Bugsnag.addMetadata("Session Info", "nowInstanceId", get(context, "bst.config.nowInstanceId", ""));
        }
    }
}
