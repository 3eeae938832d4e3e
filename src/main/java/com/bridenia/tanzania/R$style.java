/*
 * Style and theme resource identifiers, applied as activity themes or passed to dialog
 * constructors.
 */
package com.bridenia.tanzania;

public final class R$style {
  public static final int Base_Theme_Loan_app_v2 = 0x7f110059;

  public static final int CustomAlertDialogStyle = 0x7f110123;

  public static final int Theme_Loan_app_v2 = 0x7f110229;

  public static final int dialog_half_transparent = 0x7f110460;

  private R$style() {}
}
