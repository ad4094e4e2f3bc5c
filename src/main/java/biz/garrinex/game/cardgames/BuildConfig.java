package biz.garrinex.game.cardgames;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "biz.garrinex.game.cardgames";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20240801;
    public static final String VERSION_NAME = "1.0.46.a2";
}
