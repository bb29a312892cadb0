package nl.peldevel.servicetoolapp_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.peldevel.servicetoolapp_android_dedietrich";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DeDietrich";
  public static final int VERSION_CODE = 40206;
  public static final String VERSION_NAME = "4.2.6";
  public static final Boolean DOWNLOAD_LANGUAGE_FILES = true;
  public static final String CONTENT_SERVER_CERTIFICATE = "cacertificate.crt";
  public static final String CONTENT_SERVER_CLIENT_IDENTITY_PASSWORD = "CLIENT_IDENTITY_PASSWORD_PLACEHOLDER";
  public static final String REVISION_NUMBER = "LOCAL";
}
