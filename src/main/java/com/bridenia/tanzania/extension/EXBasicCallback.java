/*
 * Single-method callback that hands an implementer a Bundle through onAttach.
 */
package com.bridenia.tanzania.extension;

import android.os.Bundle;

public abstract interface EXBasicCallback
{
  public abstract void onAttach(Bundle bundle);
}
