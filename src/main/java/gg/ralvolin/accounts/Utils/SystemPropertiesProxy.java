/*
 * Each call loads the class again, looks up the method by name and parameter types, and invokes it
 * with a null receiver because the methods are static. Any exception, from a missing class to a
 * refused call, is logged under the same tag. The two getters then return their default, and set
 * returns without any signal.
 */
package gg.ralvolin.accounts.Utils;

import android.content.Context;

import timber.log.Timber;

/**
 * Reads and writes android.os.SystemProperties, a hidden class, by reflection through the
 * context's class loader. A failed read gives the default.
 */
public class SystemPropertiesProxy {
    private static final String TAG = "SystemPropertiesProxy";

    private SystemPropertiesProxy() {
    }

    public static String get(Context context, String key, String def) {
        try {
            return (String) systemProperties(context).getMethod("get", String.class, String.class)
                    .invoke(null, key, def);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "get(%s) failed", key);
            return def;
        }
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            // If invoke gave back null, unboxing would throw inside the try, so the default still
            // comes back.
            return (Boolean) systemProperties(context).getMethod("getBoolean", String.class, boolean.class)
                    .invoke(null, key, def);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "getBoolean(%s) failed", key);
            return def;
        }
    }

    public static void set(Context context, String key, String value) {
        try {
            // A failed write leaves the property as it was and only logs, so callers cannot tell
            // that it failed.
            systemProperties(context).getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "set(%s) failed", key);
        }
    }

    private static Class<?> systemProperties(Context context) throws ClassNotFoundException {
        // A missing class throws ClassNotFoundException here, and each public method catches it.
        return context.getClassLoader().loadClass("android.os.SystemProperties");
    }
}
