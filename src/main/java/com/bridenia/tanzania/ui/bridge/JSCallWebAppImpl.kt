/*
 * Declares, without bodies, the operations a subclass must supply. Every method returns Unit, so
 * any result travels back through a callback parameter. Several string arguments are nullable, so
 * implementations must handle null.
 */
package com.bridenia.tanzania.ui.bridge

abstract class JSCallWebAppImpl {
    abstract fun checkVersion()
    abstract fun killApp()
    abstract fun openWebPage(url: String, isOpenOutBrowser: Boolean)
    /**
     * The null default for color belongs to this declaration; overrides inherit it and cannot
     * declare their own.
     */
    abstract fun openOutLink(url: String, title: String, color: String? = null)
    /**
     * The callback itself may be null, so an implementation needs a safe call before delivering
     * the result.
     */
    abstract fun getDeviceInfo(callback: ((String?) -> Unit)?)
    abstract fun getCountryCode(callback: ((Any?) -> Unit)?)
    abstract fun getData(key: String, callback: ((Any?) -> Unit)?)
    abstract fun saveData(key: String, value: String?)
    abstract fun initAppParam(params: String?)
    abstract fun goPhoneHome()
    abstract fun callPhone(phone: String?)
    abstract fun callWhatsUp(phone: String?)
    /**
     * Unlike the other callbacks this one cannot be null, so an implementation can invoke it
     * directly.
     */
    abstract fun showAppRating(callback: (Boolean) -> Unit)
    abstract fun openAppStoreDetail()
    abstract fun openAppSysSettings()
    abstract fun setSystemBackground(color: String?)
    abstract fun setUserInfo(info: String?)
    abstract fun showLoading()
    abstract fun dismissLoading()
    abstract fun showToast(message: String)
}
