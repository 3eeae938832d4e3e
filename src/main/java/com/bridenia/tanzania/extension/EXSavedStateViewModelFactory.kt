/*
 * Wraps creation of a SavedStateViewModelFactory so callers only pass any context and a
 * saved-state owner; the factory then builds AndroidViewModel subclasses with saved state restored
 * from that owner.
 */
package com.bridenia.tanzania.extension

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Creates a [SavedStateViewModelFactory] for the given context and owner.
 *
 */
class EXSavedStateViewModelFactory(
    private val context: Context,
    private val owner: SavedStateRegistryOwner,
    private val defaultArgs: Bundle? = null,
) {

    fun create(): SavedStateViewModelFactory {
        // applicationContext must be an Application, or this cast throws ClassCastException.
        val application = context.applicationContext as Application
        return SavedStateViewModelFactory(application, owner, defaultArgs)
    }
}
