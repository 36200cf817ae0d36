/*
 * Picks the locale from the device default, falling back to English when the language is not in
 * HostConfig.supportedLanguages. It loads the English translation, then the device language's
 * translation if that differs. On finish it sets the result as both the system locale and the app
 * locale in LocaleManager.
 */
package yo.host.migration2;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.task.BaseTask;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.host.YoHost;

public class LocaleTask extends BaseTask {
    private String language;
    private String localeId;

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        LocaleManager.setSystemLocale(localeId);
        LocaleManager.setLocale(localeId);
    }

    @Override
    protected void doRun() {
        Locale systemLocale = Locale.getDefault();
        String systemLanguage = systemLocale.getLanguage();
        localeId = LocaleManager.normalizeLocale(systemLanguage, systemLocale.getCountry());
        language = LocaleManager.getLanguageCode(localeId);
        List<String> supported = new ArrayList<String>(Arrays.asList(HostConfig.supportedLanguages));
        // Example: a language outside the list makes both language and localeId "en", so only the
        // English file is loaded.
        if (supported.indexOf(language) == -1) {
            // unsupported language
            language = "en";
            localeId = language;
        }

        Context context = SystemContext.getInstance().getContext();

        // load English translation first
        InputStream stream = context.getResources().openRawResource(R.raw.locale_en);
        YoHost.getInstance().getConfigurationHandler().loadTranslations(stream, "en");

        DebugLog.logInfo("locale lang=" + language);

        // The second file is read from the single locale resource and loaded under localeId.
        if (language != null && !language.equals("en")) {
            stream = context.getResources().openRawResource(R.raw.locale);
            YoHost.getInstance().getConfigurationHandler().loadTranslations(stream, localeId);
        }
    }

    @Override
    protected void doStart() {
        super.doStart();
    }
}
