package gg.ralvolin.accounts.Network;

import android.os.Handler;
import android.os.Looper;

import gg.ralvolin.accounts.AccountApplication;
import gg.ralvolin.accounts.Constant;
import gg.ralvolin.accounts.Utils.SystemPropertiesProxy;
import gg.ralvolin.accounts.Utils.Utils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit clients of the backend, the account-status service and the instance metadata service.
 * Base URLs are read at each call, since the system properties that choose them may change.
 */
public class APIClient {
    private static APIClient sInstance;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private APIClient() {
    }

    public static synchronized APIClient getInstance() {
        if (sInstance == null) {
            sInstance = new APIClient();
        }
        return sInstance;
    }

    public Retrofit getBackendRetrofit() {
        return build(Utils.getHostUrl() + "/");
    }

    public Retrofit getAccountStatusRetrofit() {
        return build(Utils.getOrchUrl() + "/");
    }

    public Retrofit getMetaDataRetrofit() {
        return build(SystemPropertiesProxy.get(AccountApplication.getInstance(),
                "nowgg.debug.accounts.metadataurl", Constant.META_DATA_URL_AWS));
    }

    private Retrofit build(String baseUrl) {
        // Callbacks come on the main thread, where RetryableCallback posts its retries.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .callbackExecutor(mMainHandler::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
