/*
 * Base for view models that need a UI context but may outlive it: the context is held only weakly,
 * so viewContext yields null once that activity or fragment context is collected.
 */
package com.bridenia.tanzania.extension

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import java.lang.ref.WeakReference

/**
 * 类说明：带有context的ViewModel，很多时候我们是在入口页面（ComponentActivity）中处理一些相关的角度，
 * 但是这些上下文可能会有被销毁的风险。
 *
 */
abstract class EXBaseViewModel(application: Application) : AndroidViewModel(application),
    EXBasicCallback, DefaultLifecycleObserver {
    private var mContext: WeakReference<Context>? = null

    val viewContext: Context?
        get() = mContext?.get()

    fun setContext(context: Context) {
        this.mContext = WeakReference(context)
    }
}
