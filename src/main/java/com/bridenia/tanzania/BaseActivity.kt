/*
 * Base screen that turns a shared view model's check-version result into navigation, and offers a
 * modal alert, a blocking progress dialog, and root and proxy checks. The view model comes from
 * EXViewModelLazy, which is given handleViewModel so the version observer is attached to it. Each
 * handled result clears the shared updateProcessing flag in AppDataManager. From the splash screen
 * the result leads to MainActivity, directly or after updateWebVersion downloads the web
 * resources; on other screens a web update is offered through showDialog first.
 */
package com.bridenia.tanzania

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.airpesa.cash.tz.R
import com.bridenia.tanzania.extension.EXSavedStateViewModelFactory
import com.bridenia.tanzania.extension.EXViewModelLazy
import com.bridenia.tanzania.extension.IntentContractRegister
import com.bridenia.tanzania.extension.printLog
import com.bridenia.tanzania.model.datamanager.AppDataManager
import com.bridenia.tanzania.ui.MainActivity
import com.bridenia.tanzania.ui.SplashActivity
import java.io.DataOutputStream
import java.io.IOException

/**
 * layoutId goes straight to the AppCompatActivity constructor, which inflates it as the content
 * view.
 */
abstract class BaseActivity(layoutId: Int) : AppCompatActivity(layoutId) {

    private val intentRegisterLazy = lazy { IntentContractRegister() }

    /**
     * Builds the view model with the saved-state factory and hands it to handleViewModel;
     * viewModelsEx below does the same for a subclass's own view model type.
     */
    private val viewModelLazy = EXViewModelLazy({ this }, BaseViewModel::class, { viewModelStore },
            { EXSavedStateViewModelFactory(this, this).create() }) { handleViewModel(it) }

    private fun initObserve() {

    }

    /**
     * Every emission dismisses the progress dialog, even a null one, but only non-null results are
     * handled.
     */
    fun handleViewModel(viewModel: BaseViewModel) {
        val checkVersionLiveData = viewModel.checkVersionLiveData
        checkVersionLiveData.observe(this, Observer {
            dismissProgress()
            if (it != null) {
                viewModel.setCheckVersionLiveData()
                // A null status skips both branches and reaches only the final flag reset.
                if (it.status == true) {
                    if (it.payload?.newAppFlag == true) {
                        AppDataManager.instance.updateProcessing = false
                        if (AppDataManager.instance.currentActivityName?.contains(SplashActivity::class.java.simpleName) == true) {
                            startActivity(Intent(this@BaseActivity, MainActivity::class.java))
                            finish()
                        }
                    } else if (it.payload?.newWebFlag == true) {
                        if (AppDataManager.instance.currentActivityName?.contains(SplashActivity::class.java.simpleName) == true) {
                            updateWebVersion(it.payload?.webUpgradeUrl ?: "")
                        } else {
                            showDialog(this, null, it.payload?.webUpgradeRemark, getString(R.string.update_non_mandatory_now_btn_tz), positiveAction = { updateWebVersion(it.payload?.webUpgradeUrl ?: "") })
                        }
                    } else {
                        AppDataManager.instance.updateProcessing = false
                        if (AppDataManager.instance.currentActivityName?.contains(SplashActivity::class.java.simpleName) == true) {
                            startActivity(Intent(this@BaseActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                } else if (it.status == false) {
                    printLog("=====CheckVersion 报错：${it.error?.errorMsg}")
                    AppDataManager.instance.updateProcessing = false
                    if (AppDataManager.instance.currentActivityName?.contains(SplashActivity::class.java.simpleName) == true) {
                        startActivity(Intent(this@BaseActivity, MainActivity::class.java))
                        finish()
                    }
                }
                // Runs for every non-null result, so the web-update path also ends with
                // updateProcessing false before its download finishes.
                AppDataManager.instance.updateProcessing = false
            }
        })
    }


    /**
     * Holds the dialog last built by showDialog, so a new call dismisses the one already showing.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * context must not be null; a null message falls back to the network-error string, and a
     * button is added only when its text is given.
     */
    fun showDialog(context: Context?, title: String?, message: String?, positiveText: String?, negativeText: String? = null,
                   positiveAction: (() -> Unit)? = null, negativeAction: (() -> Unit)? = null) {
        alertDialog?.dismiss()

        val builder = AlertDialog.Builder(context!!)
                .apply {
                    if (title != null) {
                        setTitle(title)
                    }
                    setCancelable(false)
                    setMessage(message ?: getString(R.string.network_error_tz))
                    if (positiveText != null) {
                        setPositiveButton(positiveText) { dialog, id ->
                            alertDialog?.dismiss()
                            positiveAction?.invoke()
                        }
                    }
                    if (negativeText != null) {
                        setNegativeButton(negativeText) { dialog, id ->
                            alertDialog?.dismiss()
                            negativeAction?.invoke()
                        }
                    }
                }

        // Cancelable is set false on both builder and dialog, so only a button closes it.
        alertDialog = builder.create().apply {
            setCancelable(false)
        }
        alertDialog?.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intentRegister.register(this)
        initObserve()
    }


    /**
     * True if either check succeeds; the two package-name checks run only when hasRoot is false.
     */
    fun isDeviceRooted(context: Context): Boolean {
        return hasRoot(context.packageCodePath) || isPackageInstalled("eu.chainfire.supersu", context) || isPackageInstalled("eu.chainfire.supersu.pro", context)
    }

    /**
     * Lookup failure is reported as false through NameNotFoundException.
     */
    fun isPackageInstalled(packagename: String, context: Context): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    /**
     * 判断是否 root
     */
    fun hasRoot(filePath: String): Boolean {
        // The result depends only on whether starting su and writing these commands throw; the
        // exit status from waitFor is not read.
        val cmd = "chmod 777 $filePath"
        var os: DataOutputStream? = null
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("su") //切换到root帐号
            os = DataOutputStream(process.outputStream)
            os.writeBytes(cmd + "\n")
            os.writeBytes("exit\n")
            os.flush()
            process.waitFor()
            return true
        } catch (e: Exception) {
            return false
        } finally {
            // Stream and process are released on both paths; a failed close is ignored.
            try {
                os?.close()
            } catch (e: IOException) {
            }

            process?.destroy()
        }
    }

    /**
     * Built on first access, so the first dismissProgress call also creates the dialog.
     */
    private val progressDialogLazy = lazy { createProgressDialog(this) }
    fun createProgressDialog(context: Context) = Dialog(context, R.style.dialog_half_transparent).apply {
        setContentView(R.layout.ui_progress_dialog)
        setCancelable(false)
    }

    val progressDialog by progressDialogLazy
    fun showProgress() {
        // Skips showing while the activity is finishing.
        if (!isFinishing) {
            progressDialog.show()
        }
    }

    fun dismissProgress() = progressDialog.dismiss()

    /**
     * open so subclasses can supply their own view model, typically through viewModelsEx.
     */
    open val viewModel: BaseViewModel by viewModelLazy
    val intentRegister by intentRegisterLazy


    /**
     * 检测是否有代理
     *
     * @return true 有代理 false 无代理
     */
    fun isProxyDetected(): Boolean {
        val host = System.getProperty("http.proxyHost")
        val portString = System.getProperty("http.proxyPort")
        val port = Integer.parseInt(if (portString != null) {
            portString
        } else {
            "-1"
        })
        return !TextUtils.isEmpty(host) && port != -1
    }

    fun updateWebVersion(url: String) {
        try {
            // Progress is shown only on MainActivity; on splash the download runs without it.
            if (AppDataManager.instance.currentActivityName?.contains(MainActivity::class.java.simpleName) == true) {
                showProgress()
            }
            // The callback dismisses progress either way; success moves splash to MainActivity,
            // failure shows a toast posted to the UI thread.
            viewModel.downloadFile(url, null) { isSuccessful, filePath ->
                dismissProgress()
                if (isSuccessful == true) {
                    if (AppDataManager.instance.currentActivityName?.contains(SplashActivity::class.java.simpleName) == true) {
                        startActivity(Intent(this@BaseActivity, MainActivity::class.java))
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, getString(R.string.download_resource_error_tz), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the download are only logged.
            printLog("BaseActivity updateWebVersion error: ${e.message}")
        }
    }
}

/** The screen's own view model, whose check-version result the screen handles. */
inline fun <reified VM : BaseViewModel> BaseActivity.viewModelsEx(): Lazy<VM> =
    EXViewModelLazy({ this }, VM::class, { viewModelStore },
            { EXSavedStateViewModelFactory(this, this).create() }) { handleViewModel(it) }
