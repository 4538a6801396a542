package at.ovos.micro;

public final class BuildConfig {
    public static final String APPLICATION_ID = "at.ovos.micro";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 20578555;
    public static final String VERSION_NAME = "2.48.0";
}
