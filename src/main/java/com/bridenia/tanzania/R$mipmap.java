/*
 * Mipmap resource identifiers for the launcher icon, its round form and its foreground layer.
 */
package com.bridenia.tanzania;

public final class R$mipmap {
  public static final int ic_launcher = 0x7f0d0000;

  public static final int ic_launcher_foreground = 0x7f0d0001;

  public static final int ic_launcher_round = 0x7f0d0002;

  private R$mipmap() {}
}
