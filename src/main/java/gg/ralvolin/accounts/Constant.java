/*
 * Holds the string constants shared by the accounts code: client credentials for production and
 * non-production, the account type, key names for tokens and bundle parameters, backend base URLs
 * for each environment, a shared preference name, paths of on-device files, the redirect URI and
 * request defaults. Every member is a public static final String, so it is inlined where used and
 * only changes on recompile.
 */
package gg.ralvolin.accounts;

public class Constant {
    public static final String CLIENT_ID_PROD = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_PROD = "YOUR_CLIENT_SECRET";
    public static final String CLIENT_ID_NON_PROD = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_NON_PROD = "YOUR_CLIENT_SECRET";

    public static final String ACCOUNT_TYPE = "ralvolin.gg";

    /**
     * Key names such as "token" or "id_token" match the field names in AuthResponse, so the same
     * strings can label those values wherever they are stored or passed.
     */
    public static final String TOKEN = "token";
    public static final String CODE = "code";
    public static final String ID_TOKEN = "id_token";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_USERNAME = "username";

    /**
     * The backend base URLs differ by environment; one of them has to be picked when the HTTP
     * client is built.
     */
    public static final String BACKEND_API_URL_PROD = "https://api.example";
    public static final String BACKEND_API_URL_SANDBOX = "https://sandbox.example";
    public static final String BACKEND_API_URL_STAGING = "https://staging.example";
    public static final String BACKEND_API_URL_DEV = "https://dev.example";
    public static final String SHARED_PREF_NAME = "account";
    public static final String BST_RELEASE_INFO_FILE = "/system/etc/bst_release";
    public static final String INSTANCE_USERDATA_FILE = "/oem/shared/instance_userdata.json";
    public static final String NOWGG_APP_REDIRECT_URL = "nowggaccounts://getauthresponse";
    public static final String USER_AGENT = "Chrome";
    public static final String HOST_URL = "hostUrl";
    public static final String META_DATA_URL_AWS = "http://169.254.169.254/";
    public static final String ACCOUNT_ADD_TIME_KEY = "account_add_time";
}
