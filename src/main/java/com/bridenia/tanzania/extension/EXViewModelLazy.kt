/*
 * Lazy delegate that obtains an EXBaseViewModel from the given store and factory on first read,
 * caches it, then binds it to whatever contextFun returns. For an activity or fragment it sets the
 * weak context, passes launch extras or fragment arguments to onAttach, and adds the view model as
 * a lifecycle observer; whenCreatedVM runs after that. Later reads return the cached instance.
 */
package com.bridenia.tanzania.extension

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

class EXViewModelLazy<VM : EXBaseViewModel>(
    val contextFun: (() -> Any?),
    val viewModelClass: KClass<VM>,
    val storeProducer: () -> ViewModelStore,
    val factoryProducer: () -> ViewModelProvider.Factory,
    val whenCreatedVM: (((VM) -> Unit)?)
) :
    Lazy<VM> {
    private var cached: VM? = null
    override val value: VM
        get() {
            var viewModel = cached
            // contextFun is invoked on every read, even when the view model is already cached.
            val context = contextFun.invoke()
            if (viewModel == null) {
                val factory = factoryProducer()
                val store = storeProducer()
                viewModel =
                    ViewModelProvider(store, factory)[viewModelClass.java]
                cached = viewModel
                // setContext, onAttach and whenCreatedVM run once, on the first read of value.
                when (context) {

                    is ComponentActivity -> {
                        viewModel.setContext(context)
                        viewModel.onAttach(context.intent.extras)
                        context.lifecycle.addObserver(viewModel)
                    }

                    is Fragment -> {
                        // requireContext throws if the fragment is not attached, so the first read
                        // must happen after attachment.
                        viewModel.setContext(context.requireContext())
                        viewModel.onAttach(context.arguments)
                        context.lifecycle.addObserver(viewModel)
                    }
                }
                whenCreatedVM?.invoke(viewModel)
            }
            return viewModel
        }

    override fun isInitialized(): Boolean = cached != null
}
