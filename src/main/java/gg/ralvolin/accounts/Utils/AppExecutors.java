package gg.ralvolin.accounts.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the whole app, so network work stays off the main thread.
 */
public class AppExecutors {
    private static AppExecutors sInstance;
    private final Executor mNetworkIO = Executors.newFixedThreadPool(3);

    private AppExecutors() {
    }

    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
        return sInstance;
    }

    public Executor networkIO() {
        return mNetworkIO;
    }
}
