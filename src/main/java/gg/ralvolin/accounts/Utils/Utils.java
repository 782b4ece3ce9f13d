/*
 * Static helpers for the accounts app that work out backend hosts, environment, credentials and
 * device identifiers from system properties read through SystemPropertiesProxy, falling back to
 * JSON files on disk. getEnv feeds getHostUrl, getClientId, getClientSecret and getS3LogsPath, so
 * a change to how the environment is chosen moves all of them together. readFile is the shared
 * reader behind both JSON loaders, and its null on failure is what they test for. Network work
 * goes through reportAccountStatus and callURL, which hand a prepared Retrofit call to the network
 * executor and APIHelper.enqueueWithRetry. The class holds no state of its own; it reads static
 * fields of AccountApplication and AddAccountHelper at call time.
 */
package gg.ralvolin.accounts.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import gg.ralvolin.accounts.AccountApplication;
import gg.ralvolin.accounts.Constant;
import gg.ralvolin.accounts.Interfaces.BackendApiCallResponseHandler;
import gg.ralvolin.accounts.Interfaces.BackendApiCallService;
import gg.ralvolin.accounts.Interfaces.ReportAccountStatusService;
import gg.ralvolin.accounts.Network.APIClient;
import gg.ralvolin.accounts.Network.APIHelper;
import gg.ralvolin.accounts.Pojo.AccountStatus;
import gg.ralvolin.accounts.Pojo.AccountStatusBerlin;
import gg.ralvolin.accounts.authenticator.AddAccountHelper;
import gg.ralvolin.accounts.customException.AccountsTaskFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Resolves the base URL in priority order: the billing-service debug env, then the explicit
     * host URL override, then the Berlin host, then the mapping from getEnv. The first source that
     * matches returns, so a debug env of "qa" wins even when the host URL override is also set.
     */
    public static String getHostUrl() {

        String env = getEnv();

        String debugHostEnv = SystemPropertiesProxy.get(AccountApplication.getInstance(),
                "bst.config.billing_service_env", "");
        switch (debugHostEnv) {
            case "staging":
                return "https://staging.platform.example";
            case "qa":
                return "https://sandbox.platform.example";
            case "dev":
                return "https://dev.platform-test.example";
        }


        String url = SystemPropertiesProxy.get(AccountApplication.getInstance(),
                "nowgg.debug.accounts.hosturl", "");

        if (!url.equals("")) {
            Timber.tag(TAG).d("url : %s", url);
            return url;
        }

        if (isBerlin()) {
            return "https://" + SystemPropertiesProxy.get(AccountApplication.getInstance(), "ro.bst.nowgg_auth_service_host", "");
        }

        switch (env) {
            case "dev":
                return "https://dev.platform-test.example";
            case "staging":
                return "https://staging.platform.example";
            case "prod":
                return "https://platform.example";
            case "sandbox":
                return "https://sandbox.platform.example";
        }
        return "https://" + env + ".platform-test.example";

    }

    /**
     * Java evaluates the fallback argument before the lookup, so the userdata file is read, and a
     * failure reported, on every call even when "ro.bst.orch_url" is set.
     */
    public static String getOrchUrl() {
        return SystemPropertiesProxy.get(AccountApplication.getInstance(),
                "ro.bst.orch_url", readOrchUrlFromInstanceUserdataJson());
    }

    /**
     * Returns null when the file is unreadable, is not JSON, or lacks "orch_url" (getString
     * throws). Each case is reported to the error tracker rather than thrown.
     */
    public static String readOrchUrlFromInstanceUserdataJson() {
        File instanceUserDataJsonFile = new File(Constant.INSTANCE_USERDATA_FILE);
        String fileData = Utils.readFile(instanceUserDataJsonFile);
        if (fileData == null) {
            ErrorTrackerUtils.reportEventToErrorTracker(new Exception("Failed to read " + instanceUserDataJsonFile.getAbsolutePath()));
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(fileData);
            return jsonObject.getString("orch_url");
        } catch (Exception e) {
            ErrorTrackerUtils.reportEventToErrorTracker(new Exception("Exception while trying to parse as json : " + instanceUserDataJsonFile.getAbsolutePath(), e));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The test matches a substring, so any environment whose name contains "prod", "preprod" for
     * example, gets the production client ID. getClientSecret uses the same test, which keeps the
     * ID and the secret from the same pair.
     */
    public static String getClientId() {
        if (getEnv().contains("prod"))
            return Constant.CLIENT_ID_PROD;
        return Constant.CLIENT_ID_NON_PROD;
    }

    public static String getClientSecret() {
        if (getEnv().contains("prod"))
            return Constant.CLIENT_SECRET_PROD;
        return Constant.CLIENT_SECRET_NON_PROD;
    }


    /**
     * Takes the first account of type "ralvolin.gg" when several exist. Returns null when there are
     * none.
     */
    private static Account getNowggAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(Constant.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            Timber.tag(TAG).d("getNowggAccount: account found");
            return accounts[0];
        }
        return null;
    }

    /**
     * Removes whatever getNowggAccount returns. The result is the AccountManager's removal result,
     * or false when there is no account to remove.
     */
    public static boolean deleteOldAccount(Context context) {
        Timber.tag(TAG).d("deleteOldAccount() called with: context = [" + context + "]");
        Account account = getNowggAccount(context);
        // The && skips removeAccountExplicitly when no account exists, so a missing account gives
        // false without touching AccountManager.
        boolean result = account != null && AccountManager.get(context).removeAccountExplicitly(account);
        Timber.tag(TAG).d("deleteOldAccount: result: %s", result);
        return result;
    }

    /**
     * Fire-and-forget: the status call is only logged, never returned or retried here beyond what
     * enqueueWithRetry does, and callers get no signal of success.
     */
    public static void reportAccountStatus(String userId, boolean active, String description) {

        APIClient apiClient = APIClient.getInstance();
        Call<String> call;
        if (isBerlin()) {
            call = apiClient.getAccountStatusRetrofit().create(ReportAccountStatusService.class).accountStatusBerlin(
                    new AccountStatusBerlin(userId, active, description, getPlaySessionId())
            );
        } else {
            // The bearer token is read from the static AUTH_TOKEN when the call is built on the
            // caller's thread, not when it is sent, so a token set later is not picked up by this
            // call.
            call = apiClient.getBackendRetrofit().create(BackendApiCallService.class).accountStatus(
                    new AccountStatus(userId, active, description),
                    "Bearer " + AddAccountHelper.AUTH_TOKEN
            );
        }

        // The call is created on the caller's thread, and only the enqueue runs on the network
        // executor.
        AppExecutors.getInstance().networkIO().execute(() -> {
            APIHelper.enqueueWithRetry(call, new Callback<String>() {
                @Override
                public void onResponse(Call<String> responseCall, Response<String> response) {
                    Timber.tag(TAG).i("onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    // isSuccessful is Retrofit's 2xx test; any other status still arrives here as
                    // a response rather than in onFailure.
                    if (response.isSuccessful()) {
                        Timber.tag(TAG).i("Received successful response : [ " + response + " ]");
                    } else {
                        Timber.tag(TAG).e("Received failed response: [ " + response + " ]");
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Timber.tag(TAG).e("onFailure() called with: call = [" + call + "], t = [" + t + "]");
                }
            });
        });
    }

    /**
     * The handler may be null, and then the call is still sent and only logged. Otherwise exactly
     * one of three methods runs per call: successfulResponse for 2xx, failedResponse for any other
     * HTTP status, and callFailed when no response arrived.
     */
    public static void callURL(Call<String> call,
                               BackendApiCallResponseHandler backendApiCallResponseHandler) {
        AppExecutors.getInstance().networkIO().execute(() -> APIHelper.enqueueWithRetry(call, new Callback<String>() {
            @Override
            public void onResponse(Call<String> responseCall, Response<String> response) {
                Timber.tag(TAG).i("onResponse() called with: call = [" + call + "], response = [" + response + "]");
                if (response.isSuccessful()) {
                    if (backendApiCallResponseHandler != null) {
                        backendApiCallResponseHandler.successfulResponse(response);
                    }
                } else {
                    Timber.tag(TAG).e("onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    if (backendApiCallResponseHandler != null) {
                        backendApiCallResponseHandler.failedResponse(response);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Timber.tag(TAG).e("onFailure() called with: call = [" + call + "], t = [" + t + "]");
                if (backendApiCallResponseHandler != null) {
                    // callFailed gets the call rather than the Throwable, so the handler cannot
                    // tell timeouts from other transport errors.
                    backendApiCallResponseHandler.callFailed(call);
                }
            }
        }));
    }

    /*
        Used for logging messages only if the application is running on nowgg,
        i.e. not on BlueStacks.
     */
    public static void logIfRunningOnNowgg(String tag, String message) {
        if (!AccountApplication.isBluestacks()) {
            Timber.tag(tag).d("%s", message);
        }
    }

    /**
     * Builds a JSON string such as {"platform":"cloud","deviceType":...} from getPlatform and
     * AccountApplication.mDeviceType. If building fails, the result is an empty string, not
     * partial JSON.
     */
    public static String locationHeader() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", getPlatform())
                    .put("deviceType", AccountApplication.mDeviceType);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Maps the static player type to a platform label; any value other than BS5 or NOWGG,
     * including null, gives "unknown".
     */
    public static String getPlatform() {
        if (AccountApplication.mPlayerType == AccountApplication.PLAYERTYPE.BS5) {
            return "BS5";
        }
        if (AccountApplication.mPlayerType == AccountApplication.PLAYERTYPE.NOWGG) {
            return "cloud";
        }
        return "unknown";
    }

    /**
     * The BlueStacks branch defaults to "prod" when its property is missing, while the other
     * branches default to empty. An empty value, from either a missing property or one set to "",
     * becomes "dev" below.
     */
    public static String getEnv() {
        String env;
        if (AccountApplication.isBluestacks()) {
            env = SystemPropertiesProxy.get(AccountApplication.getInstance(),
                    "bst.sso_host_env", "prod");
        } else {
            if (isBerlin()) {
                env = SystemPropertiesProxy.get(AccountApplication.getInstance(),
                        "ro.bst.env", "");
            } else {
                env = SystemPropertiesProxy.get(AccountApplication.getInstance(),
                        "ro.aws.env", "");
            }
        }
        if (TextUtils.isEmpty(env)) {
            env = "dev";
        }
        return env;
    }

    /**
     * Returns an empty string when the property is unset; callers must treat "" as no user.
     */
    public static String getAuthUserId() {
        if (isBerlin()) {
            return SystemPropertiesProxy.get(AccountApplication.getInstance(), "bst.config.auth_user_id", "");
        }
        return SystemPropertiesProxy.get(AccountApplication.getInstance(), "bst.config.userid", "");
    }

    // Send the intent to gg.ralvolin.player for creating log upload marker file
    public static void sendIntentForLogUploadMarker(Context context, String eventName, String eventDescription, long timeStampMillis) {
        // Returns before building the intent when not Berlin, so nothing is started in that case.
        if (!isBerlin())
            return;

        Timber.tag(TAG).d("Sending intent to gg.ralvolin.player for creating log upload marker file");
        Intent uploadLogIntent = new Intent();
        // An explicit component targets the one service in the player package; startService then
        // delivers the action and the three extras to it.
        ComponentName componentName = new ComponentName(
                "gg.ralvolin.player",
                "gg.ralvolin.player.service.CreateUploadLogMarkerService"
        );
        uploadLogIntent.setAction("uploadLogs");
        uploadLogIntent.putExtra("eventName", eventName);
        uploadLogIntent.putExtra("eventDescription", eventDescription);
        uploadLogIntent.putExtra("timeStampMillis", timeStampMillis);
        uploadLogIntent.setComponent(componentName);
        context.startService(uploadLogIntent);
    }

    /**
     * Reads the whole file as UTF-8. Any exception while opening or reading is logged and added as
     * a breadcrumb, and the method returns null; the finally block closes the stream on both
     * paths.
     */
    public static String readFile(File file) {

        InputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // The buffer is sized from available(), which for a local file is its remaining
            // length, and one read fills it.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Exception while trying to read file : " + file.getName());
            ErrorTrackerUtils.addBreadcrumb("Exception while trying to read file : " + file.getName());
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Exception while trying to close stream");
            }
        }
        return null;
    }

    public static String getRegion() {
        return SystemPropertiesProxy.get(AccountApplication.getInstance(), "ro.bst.cloud_region", "");
    }

    public static String getBcpuId() {
        return SystemPropertiesProxy.get(AccountApplication.getInstance(), "ro.bst.bcpu_instance_id", "");
    }

    public static String getNowInstanceId() {
        return SystemPropertiesProxy.get(AccountApplication.getInstance(), "ro.bst.now_instance_id", "");
    }

    /**
     * Builds a console link from env, region and two instance IDs. Unset properties give empty
     * segments, e.g. "dev///" when region and both IDs are empty.
     */
    public static String getS3LogsPath() {
        return "https://s3.console.aws.amazon.com/s3/buckets/berlin-logs?region=us-east-1&prefix=berlin/bcpu/" + getEnv() + "/" + getRegion() + "/" + getBcpuId() + "/" + getNowInstanceId() + "/";
    }

    public static String getPlaySessionId() {
        return SystemPropertiesProxy.get(AccountApplication.getInstance(), "bst.config.session_id", "");
    }

    /**
     * Always returns false, so every caller in this class takes the non-Berlin path.
     */
    public static boolean isBerlin() {
        return false;
    }

    /**
     * Returns null when the file is absent (only logged as a warning), unreadable, or not valid
     * JSON (the last two are reported to the error tracker). Values keep their org.json types, so nested
     * objects stay JSONObject or JSONArray.
     */
    public static Map<String, Object> readMetadataFromReleaseInfo() {
        final File releaseInfoFile = new File(Constant.BST_RELEASE_INFO_FILE);
        if (!releaseInfoFile.exists()) {
            Timber.tag(TAG).w("nowgg metadata file %s not present", Constant.BST_RELEASE_INFO_FILE);
            return null;
        }
        String fileData = Utils.readFile(releaseInfoFile);
        if (fileData == null) {
            ErrorTrackerUtils.reportEventToErrorTracker(new AccountsTaskFailedException("Failed to read " + Constant.BST_RELEASE_INFO_FILE));
            return null;
        }
        // Copies only the top-level keys; values come from json.get unchanged, so nested objects
        // are shared with the parsed JSON, not converted.
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(fileData);
            Iterator<String> keysItr = json.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                map.put(key, json.get(key));
            }
        } catch (Exception e) {
            ErrorTrackerUtils.reportEventToErrorTracker(e);
            e.printStackTrace();
            // A parse failure discards any keys already copied, so callers see either the full map
            // or null.
            return null;
        }
        return map;
    }

    /**
     * True only when the package is part of the system image, so that no other app can hold its
     * name. Tokens are handed to another package only after this check.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            // getApplicationInfo throws for an unknown package, which the catch turns into false,
            // so a name that is not installed is never treated as a system package.
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends an implicit broadcast with only the action and no extras or permission, so receivers
     * learn that an account was added but not which one.
     */
    public static void sendAccountAddedBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("gg.ralvolin.accounts.ADD_ACCOUNT");
        context.sendBroadcast(intent);
    }
}
