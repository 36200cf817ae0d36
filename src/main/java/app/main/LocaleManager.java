/*
 * Holds the locales that the screenshot flow cycles through, and applies one of them to the app.
 * getLocales builds the list once and caches it. applyLocale loads the locale's strings from a raw
 * resource, resets date names, and sets the unit system and the clock format. Each LocaleInfo has
 * ten city-name slots and ten city-id slots indexed by screenshot number, and getCityName fills
 * empty name slots from a shared default table.
 */
package app.main;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.ArrayList;

import app.units.UnitManager;
import app.core.SystemContext;

import rs.lib.mp.locale.DateNames;
import rs.lib.mp.time.TimeFormat;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;

public class LocaleManager {
	private static ArrayList<LocaleInfo> localeList;
	
	/**
	 * English is always first. The Arabic entry is added only when the layout is right-to-left, so
	 * the list holds one or two entries.
	 */
	private static ArrayList<LocaleInfo> buildLocales() {
		ArrayList<LocaleInfo> out = new ArrayList<LocaleInfo>();

		LocaleInfo i = new LocaleInfo();
		i.code = "en";
		i.fallbackCode = "en";
		i.cityNames[0] = "Oxford";
		i.cityNames[8] = "London";
		i.cityIds[8] = "1717";
		out.add(i);

		if (rs.lib.mp.locale.LocaleManager.isRtlLayout) {
			i = new LocaleInfo();
			i.code = "ar";
			i.cityNames[0] = "أكسفورد"; // Oxford
			i.cityNames[3] = "شرم الشيخ"; // Sharm el-Sheikh
			i.cityNames[4] = "طوكيو"; // Tokyo
			i.cityNames[5] = "براغ"; // Prague
			i.cityNames[6] = "انسبروك"; // Innsbruck
			i.cityNames[8] = "Dubai";
			i.cityIds[8] = "1910";
			out.add(i);
		}
		
		return out;
	}
	
	public static ArrayList<LocaleInfo> getLocales() {
		// Built on the first call and then reused, so a later change to the RTL flag does not
		// alter the list.
		if (localeList == null) {
			localeList = buildLocales();
		} 
		
		return localeList;
	}
	
	public static void applyLocale(LocaleInfo info) {
		// The fallback code wins when set. The English entry loads "en"; the Arabic entry has
		// none, so it loads "ar".
		String code = info.fallbackCode;
		if (code == null) {
			code = info.code;
		}
		
		Resources r = SystemContext.getInstance().getContext().getResources();
		InputStream is = r.openRawResource(R.raw.locale);
		YoHost.getInstance().getConfigurationHandler().loadLocale(is, code);

		rs.lib.mp.locale.LocaleManager.setLocale(code);
		DateNames.reset();

		String unitManagerKey = info.units;
		if (unitManagerKey == null) unitManagerKey = "metric";
		UnitManager.getInstance().setUnitSystem(unitManagerKey);

		// Uses a 24-hour clock unless the locale code is exactly "en_us", which gets a 12-hour
		// clock.
		TimeFormat timeFormat = TimeFormat.parse("H:mm:ss");
		if (CoreUtils.areEqual(info.code, "en_us")) {
			timeFormat = TimeFormat.parse("h:mm:ss");
		}

		SystemContext.getInstance().setClock(timeFormat);
	}
	
	/**
	 * A locale given by its code and language, applied as a LocaleInfo.
	 */
	public static class LocaleSettings extends LocaleInfo {
		public String locale;
		public String language;

		public String getName(int index) {
			return getCityName(index);
		}
	}

	public static void apply(LocaleSettings settings) {
		// Maps the settings onto LocaleInfo fields, so applyLocale loads strings for the language
		// and uses the locale code when the language is null.
		settings.code = settings.locale;
		settings.fallbackCode = settings.language;
		applyLocale(settings);
	}

	public static class LocaleInfo {
		private static String[] defaultCityNames = new String[] {
			"Oxford",
				"Oxford",
				"New York",
				"Bali",
				"Tokyo",
				"Prague",
				"Mansfield",
				"Innsbruck",
				"New York",
				"Budapest"
			};
		public String code;
		public String fallbackCode;
		
		/**
		 * Both arrays have ten slots, one per screenshot index 0..9. A null slot means the entry
		 * gives no value for that shot.
		 */
		public String[] cityNames = new String[10];
		public String[] cityIds = new String[10];

		public String units;
		
		public String getCityName(int index) {
			// The index must be 0..9 or the array access throws. For example, index 2 on the
			// English entry finds null and returns "New York" from the defaults.
			String name =  cityNames[index];
			if (name == null) {
				name = defaultCityNames[index];
			}
			
			return name;
		}
	}
}
