package expo.modules.gaodemap.modules

import android.content.Context

object SDKInitializer {
    fun restorePersistedState(context: Context): Unit = TODO()
    fun initSDK(context: Context, apiKey: String): Unit = TODO()
    fun isPrivacyReady(): Boolean = TODO()
    fun applyPrivacyState(context: Context): Unit = TODO()
    fun setPrivacyConfig(context: Context, hasShow: Boolean, hasContainsPrivacy: Boolean, hasAgree: Boolean, privacyVersion: String?, versionProvided: Boolean): Unit = TODO()
    fun setPrivacyVersion(context: Context, version: String): Unit = TODO()
    fun resetPrivacyConsent(context: Context): Unit = TODO()
    fun getPrivacyStatus(): Map<String, Any?> = TODO()
    fun setLoadWorldVectorMap(context: Context, enabled: Boolean): Unit = TODO()
    fun getVersion(): String = TODO()
}
