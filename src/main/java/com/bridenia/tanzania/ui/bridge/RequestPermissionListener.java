/*
 * Callback receiving a boxed Boolean permission result, which may therefore be null.
 */
package com.bridenia.tanzania.ui.bridge;

public abstract interface RequestPermissionListener
{
  public abstract void getRequestPermissionResult(Boolean granted);
}
