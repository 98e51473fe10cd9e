package expo.modules.gaodemap.modules

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer

/**
 * Holds the user's privacy consent, persists it in the app's SharedPreferences and hands it to the
 * Gaode SDK, which refuses to work until the privacy policy has been shown and agreed to.
 */
object SDKInitializer {
    private const val PREFS_NAME = "expo_gaode_map_privacy"

    private var hasShow = false
    private var hasContainsPrivacy = false
    private var hasAgree = false
    private var privacyVersion: String? = null
    // The version that was current when the user agreed; a newer version needs a new consent.
    private var agreedPrivacyVersion: String? = null

    fun restorePersistedState(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        hasShow = prefs.getBoolean("hasShow", false)
        hasContainsPrivacy = prefs.getBoolean("hasContainsPrivacy", false)
        hasAgree = prefs.getBoolean("hasAgree", false)
        privacyVersion = prefs.getString("privacyVersion", null)
        agreedPrivacyVersion = prefs.getString("agreedPrivacyVersion", null)
        applyPrivacyState(context)
    }

    fun initSDK(context: Context, apiKey: String) {
        if (!isPrivacyReady()) throw SecurityException("隐私协议未完成确认，请先调用 setPrivacyConfig")
        MapsInitializer.setApiKey(apiKey)
        AMapLocationClient.setApiKey(apiKey)
        applyPrivacyState(context)
    }

    fun isPrivacyReady(): Boolean =
        hasShow && hasContainsPrivacy && hasAgree && (privacyVersion == null || privacyVersion == agreedPrivacyVersion)

    fun applyPrivacyState(context: Context) {
        AMapLocationClient.updatePrivacyShow(context, hasContainsPrivacy, hasShow)
        AMapLocationClient.updatePrivacyAgree(context, isPrivacyReady())
    }

    /** An absent version ([versionProvided] false) keeps the stored one; an explicit null clears it. */
    fun setPrivacyConfig(
        context: Context,
        hasShow: Boolean,
        hasContainsPrivacy: Boolean,
        hasAgree: Boolean,
        privacyVersion: String?,
        versionProvided: Boolean
    ) {
        this.hasShow = hasShow
        this.hasContainsPrivacy = hasContainsPrivacy
        this.hasAgree = hasAgree
        if (versionProvided) this.privacyVersion = privacyVersion
        agreedPrivacyVersion = if (hasAgree) this.privacyVersion else null
        persist(context)
    }

    fun setPrivacyVersion(context: Context, version: String) {
        privacyVersion = version
        persist(context)
    }

    fun resetPrivacyConsent(context: Context) {
        hasAgree = false
        agreedPrivacyVersion = null
        persist(context)
    }

    fun getPrivacyStatus(): Map<String, Any?> = mapOf(
        "hasShow" to hasShow,
        "hasContainsPrivacy" to hasContainsPrivacy,
        "hasAgree" to hasAgree,
        "privacyVersion" to privacyVersion,
        "agreedPrivacyVersion" to agreedPrivacyVersion,
        "isReady" to isPrivacyReady()
    )

    fun setLoadWorldVectorMap(context: Context, enabled: Boolean) {
        MapsInitializer.loadWorldVectorMap(enabled)
    }

    fun getVersion(): String = MapsInitializer.getVersion()

    // Saves the state and hands it to the SDK, as every change must.
    private fun persist(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("hasShow", hasShow)
            .putBoolean("hasContainsPrivacy", hasContainsPrivacy)
            .putBoolean("hasAgree", hasAgree)
            .putString("privacyVersion", privacyVersion)
            .putString("agreedPrivacyVersion", agreedPrivacyVersion)
            .apply()
        applyPrivacyState(context)
    }
}
