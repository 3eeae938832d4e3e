/*
 * Integer identifiers for drawable resources, such as launcher layers, splash artwork, a loading
 * image and icons, resolved to Drawables through Android resource APIs.
 */
package com.bridenia.tanzania;

public final class R$drawable {
  public static final int bg_bankcard = 0x7f070079;

  public static final int gen_loading = 0x7f07009a;

  public static final int ic_arrow_left_white = 0x7f07009e;

  public static final int ic_launcher_background = 0x7f0700a8;

  public static final int ic_launcher_foreground = 0x7f0700a9;

  public static final int ic_switch = 0x7f0700b2;

  public static final int progressbar_image_style = 0x7f0700fb;

  public static final int splash_bg = 0x7f0700fc;

  public static final int splash_icon = 0x7f0700fd;

  /**
   * Private, so the class serves only as a namespace of constants.
   */
  private R$drawable() {}
}
