/*
 * Loads small English and German tables into LocaleManager's shared translations and makes German
 * current. It then checks lookup fallbacks and placeholder formatting. Lookup tries the current
 * language, then English, then gives back the key itself.
 */
package rs.lib.mp.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocaleManagerTest {

    @Before
    public void setUp() {
        Map<String, String> en = new HashMap<>();
        en.put("Rain", "Rain");
        en.put("id_short_minute", "min");
        en.put("Snow", "Snow");
        Map<String, String> de = new HashMap<>();
        de.put("Rain", "Regen");
        de.put("Snow", "");
        de.put("{0} ago", "vor {0}");
        de.put("{1} of {0}", "{1} von {0}");
        // The tables go straight into the map that getString reads.
        LocaleManager.getTranslations().put("en", en);
        LocaleManager.getTranslations().put("de", de);
        LocaleManager.INSTANCE.setOurSystemLocale("de-DE");
        LocaleManager.setLocale("de");
    }

    @Test
    public void fallsBackFromLanguageToEnglishToKey() {
        assertEquals("Regen", LocaleManager.getString("Rain"));
        // German has no entry for this key, so the English "min" is used.
        assertEquals("min", LocaleManager.getString("id_short_minute"));
        // An empty translation counts as missing.
        assertEquals("Snow", LocaleManager.getString("Snow"));
        assertEquals("Unknown key", LocaleManager.getString("Unknown key"));
    }

    @Test
    public void fillsPlaceholdersByIndex() {
        // The single argument replaces {0} in the German "vor {0}".
        assertEquals("vor 5 min", LocaleManager.getFormattedString("{0} ago", "5 min"));
        // Placeholders go by argument index, not by their order in the text: {1} takes "7", the
        // second argument.
        assertEquals("7 von 10", LocaleManager.getFormattedString("{1} of {0}", "10", "7"));
        // A key with no translation anywhere is formatted as it stands.
        assertEquals("3 of 4", LocaleManager.getFormattedString("{0} of {1}", "3", "4"));
    }

    @Test
    public void lookupWithoutLocaleFails() {
        // With no current locale, lookup throws instead of falling back.
        LocaleManager.setLocale(null);
        assertThrows(IllegalStateException.class, () -> LocaleManager.getString("Rain"));
    }
}
