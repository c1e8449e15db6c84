package lk.vipgem.adminapp;

/** Flavor-aware build constants (customer vs admin). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "lk.vipgem.app";
    public static final String FLAVOR = "customer";
    public static final boolean IS_ADMIN = false;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String HOME_URL = "https://shop.example/index.php";
    public static final String SITE_HOST = "shop.example";
    public static final boolean ASK_MIC = false;
    public static final String DEEP_SCHEME = "vipgem";
    /** Server endpoint that registers an FCM token. */
    public static final String TOKEN_PATH = "/chat.php?action=fcm_sub";
    public static final String UA_TAG = "VipgemApp";
    public static final String VERSION_NAME = "1.0.9";
    public static final int VERSION_CODE = 9;
}
