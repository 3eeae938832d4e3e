/*
 * Identifiers for XML resources covering backup rules, data extraction rules and file paths.
 */
package com.bridenia.tanzania;

public final class R$xml {
  public static final int backup_rules = 0x7f130000;

  public static final int data_extraction_rules = 0x7f130001;

  public static final int mine_file_paths_public = 0x7f130004;

  private R$xml() {}
}
