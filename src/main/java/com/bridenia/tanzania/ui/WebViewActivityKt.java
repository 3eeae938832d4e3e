/*
 * Shared string key constants named for a color, a title and a URL.
 */
package com.bridenia.tanzania.ui;

public final class WebViewActivityKt
{
  public static final String KEY_COLOR = "key_color";
  public static final String KEY_TITLE = "key_title";
  public static final String KEY_URL = "key_url";
}
