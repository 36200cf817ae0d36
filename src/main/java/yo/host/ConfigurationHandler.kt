/*
 * Keeps the app's locale in step with the system. When a configuration change reports a different
 * language, the locale is normalized, replaced by "en" if its language code is not in
 * HostConfig.supportedLanguages, and set in LocaleManager as both system and app locale.
 * Translations are then reloaded from the raw locale resource and DateNames is reset. Every load
 * method delegates to loadLocaleStream, which reads the JSON and stores its string entries under
 * the given locale key.
 */
package yo.host

import android.content.res.Configuration
import android.content.res.Resources
import app.core.DebugLog
import app.core.SystemContext
import app.jsonload.JsonUtil
import org.json.JSONException
import org.json.JSONObject
import rs.lib.core.ErrorLogger
import rs.lib.mp.locale.DateNames
import rs.lib.mp.locale.LocaleManager
import rs.lib.util.CoreUtils
import yo.app.R
import yo.host.migration2.HostConfig
import yo.host.migration2.HostReadyCondition
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class ConfigurationHandler {
    /**
     * Last applied locale; only its language is compared, so country-only changes are ignored.
     */
    private var currentLocale: Locale = Locale.getDefault()

    init {
        LocaleManager.provider = HostReadyCondition()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locale
        if (!CoreUtils.equal(newLocale.language, currentLocale.language)) {
            applyLocale(newLocale)
        }
    }


    private fun applyLocale(locale: Locale) {
        val localeLanguage = locale.language
        val countryCode = locale.country
        var localeString = LocaleManager.normalizeLocale(localeLanguage, countryCode)
        var languageCode = LocaleManager.getLanguageCode(localeString)
        // A language missing from the supported list makes the whole locale string fall back to
        // "en".
        if (HostConfig.supportedLanguages.indexOf(languageCode) == -1) {
            localeString = "en"
        }
        LocaleManager.setSystemLocale(localeString)
        LocaleManager.setLocale(localeString)
        val context = SystemContext.getInstance().context
        val resources: Resources = context.resources
        val stream = resources.openRawResource(R.raw.locale)
        loadLocaleStream(stream, localeString)
        // Stores the system Locale, not the fallback, so a repeat change to the same unsupported
        // language is skipped.
        currentLocale = locale
        DateNames.reset()
    }

    fun loadLocaleStream(stream: InputStream?, locale: String) {
        var json = try {
            JsonUtil.readJson(stream)
        } catch (e: IOException) {
            ErrorLogger.instance.recordException(e)
            null
        } catch (e: JSONException) {
            ErrorLogger.instance.recordException(e)
            null
        }
        // On a read or parse failure the method returns early and leaves the existing translations
        // for this locale in place.
        if (json == null) {
            DebugLog.logSevere("locale was not found, locale=" + locale)
            return
        }
        try {
            // Replaces the whole translation map for this locale key with a mutable copy of the
            // parsed strings.
            LocaleManager.getTranslations().put(locale, parseStrings(json).toMutableMap())
        } catch (e: JSONException) {
            ErrorLogger.instance.recordException(e)
            return
        }
    }

    fun loadTranslations(stream: InputStream?, locale: String) {
        loadLocaleStream(stream, locale)
    }

    fun loadLocale(stream: InputStream?, locale: String) {
        loadLocaleStream(stream, locale)
    }

    /**
     * Converts json objects to a map.
     */
    @Throws(JSONException::class)
    private fun parseStrings(json: JSONObject): Map<String, String> {
        val dictionary = HashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that are not strings, such as numbers or nested objects, are dropped rather
            // than converted.
            val value = json.get(key) as? String
            if (value != null) {
                dictionary[key] = value
            }
        }
        return dictionary
    }
}
