/*
 * Integer identifiers for string resources, resolved through Resources.getString, including Google
 * and Firebase configuration entries such as google_app_id and project_id.
 */
package com.bridenia.tanzania;

public final class R$string {
  public static final int app_name = 0x7f10001d;

  public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f100030;

  /**
   * Entries ending in _tz name user-facing texts for loading, network and download errors, flash,
   * focus and update prompts; the wording itself lives in the string resources.
   */
  public static final int download_resource_error_tz = 0x7f100044;

  public static final int gcm_defaultSenderId = 0x7f10004d;

  public static final int google_api_key = 0x7f10004e;

  public static final int google_app_id = 0x7f10004f;

  public static final int google_crash_reporting_api_key = 0x7f100050;

  public static final int google_storage_bucket = 0x7f100051;

  public static final int network_error_tz = 0x7f1000b9;

  public static final int no_flash_tz = 0x7f1000ba;

  public static final int project_id = 0x7f1000c0;

  public static final int resource_loading_please_wait_tz = 0x7f1000c1;

  public static final int touch_to_focus_tz = 0x7f1000c9;

  public static final int update_non_mandatory_now_btn_tz = 0x7f1000ca;

  private R$string() {}
}
