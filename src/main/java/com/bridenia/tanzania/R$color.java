/*
 * Integer identifiers for color resources, which Android resource APIs resolve to actual colors.
 * The private constructor blocks instantiation.
 */
package com.bridenia.tanzania;

public final class R$color {
  public static final int black = 0x7f050021;

  public static final int color_000000 = 0x7f050034;

  public static final int color_afff = 0x7f050035;

  public static final int preview_mock = 0x7f0502fe;

  public static final int selector_ic = 0x7f05030d;

  public static final int transparent = 0x7f050316;

  public static final int white = 0x7f050317;

  private R$color() {}
}
