/*
 * Abstract PopupWindow that also receives global layout callbacks; it adds no members.
 */
package com.bridenia.tanzania.components;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public abstract class HeightProvider extends PopupWindow
  implements ViewTreeObserver.OnGlobalLayoutListener
{
}
