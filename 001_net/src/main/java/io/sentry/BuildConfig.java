package io.sentry;

/** BuildConfig for Sentry SDK. */
public final class BuildConfig {
  public static final String SENTRY_JAVA_SDK_NAME = "sentry.java";
  public static final String VERSION_NAME = "8.37.1";

  private BuildConfig() {}
}
