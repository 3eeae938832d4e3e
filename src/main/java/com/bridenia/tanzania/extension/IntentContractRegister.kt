/*
 * Registers three activity-result launchers on a ComponentActivity and relays each result to a
 * callback held in a field. register must be called before the activity reaches STARTED, since
 * registerForActivityResult throws after that. requestPermission stores its callback, then
 * launches a one-permission request; the answer map is reduced to a single granted flag.
 */
package com.bridenia.tanzania.extension

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts

class IntentContractRegister {

    private var permissionRegister: ActivityResultLauncher<Array<String>>? = null
    private var activityResultRegister: ActivityResultLauncher<Intent>? = null
    private var activitySenderIntentRegister: ActivityResultLauncher<IntentSenderRequest>? = null
    private var activityResultCallback: ((ActivityResult) -> Unit)? = null
    private var activityResultSenderCallback: ((ActivityResult) -> Unit)? = null
    /**
     * Only one callback is kept at a time; a later request replaces it.
     */
    private var permissionCallback: ((isGranted: Boolean) -> Unit)? = null

    fun register(activity: ComponentActivity) {
        permissionRegister =
            activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
                // An interrupted request answers an empty map, which grants nothing.
                val isGranted = map.isNotEmpty() && map.filter { it.value }.mapNotNull { it.key }.size == map.size
                permissionCallback?.invoke(isGranted)
            }
        activityResultRegister =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                activityResultCallback?.invoke(result)
            }
        activitySenderIntentRegister =
            activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                activityResultSenderCallback?.invoke(result)
            }
    }

    fun requestPermission(permission: String, permissionCallback: ((isGranted: Boolean) -> Unit)?) {
        this.permissionCallback = permissionCallback
        // Does nothing if register has not been called, because the launcher is still null.
        this.permissionRegister?.launch(arrayOf(permission))
    }
}
