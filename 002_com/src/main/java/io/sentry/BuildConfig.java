package io.sentry;

/**
 * Build configuration.
 */
public final class BuildConfig {
  private BuildConfig() {}

  public static final String SENTRY_JAVA_SDK_NAME = "sentry.java";
  public static final String VERSION_NAME = "5.2.2";
}
