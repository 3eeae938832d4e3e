/*
 * View identifiers used with findViewById to reach views such as the web view, its title area, a
 * back button and loading progress.
 */
package com.bridenia.tanzania;

public final class R$id {
  public static final int backBtn = 0x7f08005a;

  public static final int pb_progressbar = 0x7f08016d;

  public static final int progress = 0x7f080175;

  public static final int titleLine = 0x7f0801e1;

  public static final int tvLoading = 0x7f0801ef;

  public static final int webView = 0x7f0801ff;

  public static final int webViewTitle = 0x7f080200;

  public static final int webViewTop = 0x7f080201;

  private R$id() {}
}
