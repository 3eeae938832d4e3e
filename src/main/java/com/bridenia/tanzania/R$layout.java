/*
 * Layout resource identifiers, inflated through setContentView or a LayoutInflater for activities
 * and a progress dialog.
 */
package com.bridenia.tanzania;

public final class R$layout {
  public static final int activity_main = 0x7f0b001c;

  public static final int activity_splash = 0x7f0b001d;

  public static final int activity_webview = 0x7f0b001e;

  public static final int ui_progress_dialog = 0x7f0b0070;

  private R$layout() {}
}
