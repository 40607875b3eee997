package io.pika.pika_staff;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.pika.pika_staff";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.0.36";
  public static final String F_B_STORAGE_LOCATION = "gs://storage.sampleapp.example";
  public static final String F_B_URL = "https://db.sampleapp.example";
  public static final String PIKA_BASE_URl = "https://api.sampleapp.example";
}
