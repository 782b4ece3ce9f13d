/*
 * Starts Sentry when the DSN string resource is non-empty, then stores a "Session Info" context
 * describing where the app runs. initSentry sets breadcrumb, sampling and attachment options and
 * labels events by environment. Its beforeSend hook sends a log-upload marker under isBerlin() and
 * clears the dist, release and device family fields of each event. After init,
 * setSentrySessionInfo builds one map per call and writes it into the scope; under isBerlin()
 * several of the same values are also set as tags.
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
import android.text.TextUtils;
import android.util.Log;

import gg.ralvolin.accounts.R;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

public class SentryUtils {
    private static final String TAG = "Accounts-SentryUtils";

    /**
     * Initialize Sentry
     */
    public static void initSentry(Context context) {
        String sentryApiKey = context.getResources().getString(R.string.sentry_dsn);

        // An empty DSN leaves Sentry uninitialised and only logs an error; TextUtils.isEmpty also
        // treats null as empty.
        if (!TextUtils.isEmpty(sentryApiKey)) {
            Sentry.init(options -> {
                options.setDsn(sentryApiKey);

                // Keeps at most the 100 most recent breadcrumbs, dropping the oldest as new ones
                // arrive.
                options.setMaxBreadcrumbs(100);

                // A rate of 1.0 samples every performance transaction.
                options.setTracesSampleRate(1.0);

                // Adds thread information to exceptions
                options.setAttachThreads(true);

                // Stacktrace attached to message
                options.setAttachStacktrace(true);

                // Under isBluestacks() events get an appType tag and no environment is set;
                // otherwise getEnv() becomes the environment.
                if (isBluestacks()) {
                    options.setTag("appType", "bluestacks");
                } else {
                    options.setEnvironment(getEnv());
                }

                // Scrub identifying details before the event is sent
                options.setBeforeSend((event, hint) -> {
                    // For an event with no throwable, such as a captured message,
                    // getStackTraceString returns an empty string, so the marker intent still goes
                    // out with empty text.
                    String throwableStackTrace = Log.getStackTraceString(event.getThrowable());

                    if (isBerlin())
                        sendIntentForLogUploadMarker(context, "AndroidAccountError", throwableStackTrace, System.currentTimeMillis());

                    // Nullify specific fields
                    event.setDist(null);
                    event.setRelease(null);

                    // The device context can be absent, so the family is cleared only when it
                    // exists.
                    io.sentry.protocol.Device device = event.getContexts().getDevice();
                    if (device != null) {
                        device.setFamily(null); // Remove Model Family
                    }

                    // Returning the event keeps it; returning null here would drop it, so this
                    // hook only edits events and never suppresses them.
                    return event;
                });

                options.setBeforeBreadcrumb((breadcrumb, hint) -> {
                    // Every breadcrumb passes through unchanged.
                    return breadcrumb;
                });
            });
            // Called after Sentry.init so the configureScope calls reach the initialised hub.
            setSentrySessionInfo(context);
        } else {
            Log.e(TAG, "Failed to initialize Sentry; API Key is empty");
        }
    }

    /**
     * Set metadata under the "Session Info" context
     */

    private static void setSentrySessionInfo(Context context) {
        // Filled by exactly one branch below and stored as the Session Info context.
        // isBluestacks() wins over isBerlin(), and the else branch covers every other case.
        // Missing properties are recorded as empty strings.
        Map<String, String> metadataMap = new HashMap<>();
        if (isBluestacks()) {
            metadataMap.put("GUID", get(context, "bst.guid", ""));
            Sentry.configureScope(scope -> {
                scope.setContexts("Session Info", metadataMap);
            });
        } else if (isBerlin()) {
            metadataMap.put("InstanceId", get(context, "ro.bst.cloud_instance_id", ""));
            metadataMap.put("BcpuInstanceId", getBcpuId());
            metadataMap.put("NowInstanceId", getNowInstanceId());
            metadataMap.put("Region", getRegion());
            metadataMap.put("Now Public IP", get(context, "ro.bst.container_public_ip", ""));
            metadataMap.put("Bcpu Public IP", get(context, "ro.bst.bcpu_public_ip", ""));
            metadataMap.put("Renderer IP", get(context, "ro.bst.renderer_ip", ""));
            metadataMap.put("Renderer Port", get(context, "ro.bst.renderer_port", ""));
            metadataMap.put("Availability Zone", get(context, "ro.bst.cloud_availability_zone", ""));
            metadataMap.put("AuthUserId", getAuthUserId());
            metadataMap.put("PlaySessionId", getPlaySessionId());
            metadataMap.put("Package Name", get(context, "bst.config.play_package_name", ""));
            metadataMap.put("S3 logs path", getS3LogsPath());

            // A null release-info map skips these five build fields and the matching tags below;
            // the map's "Tag" entry is stored as ReleaseTag.
            Map metadata = readMetadataFromReleaseInfo();
            if (metadata != null) {
                metadataMap.put("AndroidVersion", metadata.get("AndroidVersion").toString());
                metadataMap.put("TargetArch", metadata.get("TargetArch").toString());
                metadataMap.put("Branch", metadata.get("Branch").toString());
                metadataMap.put("ReleaseTag", metadata.get("Tag").toString());
                metadataMap.put("CloudProvider", metadata.get("CloudProvider").toString());
            }

            // A missing is_cloudphone property reads as false, so Mode is "Nowgg" unless the
            // property says otherwise.
            Boolean isCloudphone = getBoolean(context, "bst.config.is_cloudphone", false);
            metadataMap.put("Mode", isCloudphone ? "Cloudphone" : "Nowgg");

            Sentry.configureScope(scope -> {
                scope.setContexts("Session Info", metadataMap);
                // Tags are set separately from the context. BcpuInstanceType appears only as a
                // tag; the other tag values repeat entries already in the map and are read again
                // from their properties and helpers.
                scope.setTag("BcpuInstanceType", get(context, "ro.bst.bcpu_instance_type", ""));
                scope.setTag("BcpuInstanceId", getBcpuId());
                scope.setTag("NowInstanceId", getNowInstanceId());
                scope.setTag("Region", getRegion());
                scope.setTag("PlayPackageName", get(context, "bst.config.play_package_name", ""));
                scope.setTag("AvailabilityZone", get(context, "ro.bst.cloud_availability_zone",""));

                if (metadata != null) {
                    scope.setTag("AndroidVersion", metadata.get("AndroidVersion").toString());
                    scope.setTag("Branch", metadata.get("Branch").toString());
                    scope.setTag("TargetArch", metadata.get("TargetArch").toString());
                    scope.setTag("ReleaseTag", metadata.get("Tag").toString());
                    scope.setTag("CloudProvider", metadata.get("CloudProvider").toString());
                }
            });
        } else {
            metadataMap.put("userid", get(context, "bst.config.userid", ""));
            metadataMap.put("SessionId", get(context, "bst.config.sessionId", ""));
            metadataMap.put("nowInstanceId", get(context, "bst.config.nowInstanceId", ""));
            Sentry.configureScope(scope -> {
                scope.setContexts("Session Info", metadataMap);
            });
        }
    }
}
