/*
 * Drives the widget settings screen's predefined-theme and icon-style pickers plus two color
 * boxes. setSourceSettings and setSettings must be called before setup. setup reads the initial
 * theme and colors from the source settings, while applyTheme writes into the editable settings.
 * Tapping a theme applies its preset colors and icon set, rebuilds both item lists and dispatches
 * themeEvent. Tapping an icon style switches to theme 2, rebuilds and dispatches styleEvent.
 * selectedTheme and selectedStyle are the shared state that decides which items show as activated.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import app.events.Signal;
import app.util.DrawableUtils;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

public class ThemePickerController {
	public Signal<String> styleEvent = new Signal<String>();
	public Signal<Integer> themeEvent = new Signal<Integer>();
	/**
	 * Defaults hold until setup copies the theme from the source settings.
	 */
	private String selectedStyle = "shape";
	private int selectedTheme = 1;
	/**
	 * Read only in setup, for the starting theme and box colors.
	 */
	private WidgetSettings sourceSettings;
	/**
	 * Mutated by applyTheme and read by showColorPicker; it must be set before either runs.
	 */
	private WidgetSettings settings;
	private ColorBoxTextView backgroundColorBox;
	private ColorBoxTextView textColorBox;
	private final Activity activity;

	public ThemePickerController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The clicked view id selects which color to edit and also becomes the dialog id.
	 */
	private void showColorPicker(int id) {
		int color = (id == R.id.background_color ? settings.backgroundColor : settings.textColor);

		ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
		builder.setDialogType(ColorPickerDialog.TYPE_CUSTOM);
		builder.setShowAlphaSlider(false);
		builder.setDialogId(id);
		// The alpha slider is hidden, so the alpha byte is forced to opaque: 0x00ff0000 becomes
		// 0xffff0000.
		builder.setColor(0xff000000 | color);
		// The activity must be a FragmentActivity, or this cast throws ClassCastException.
		builder.show((androidx.fragment.app.FragmentActivity) activity);
	}

	/**
	 * Every child of predefined_themes must carry one of three ids, or an Error is thrown. It is
	 * re-run after each theme click to refresh the activated states; setOnClickListener replaces
	 * the previous listeners.
	 */
	private void buildPredefinedThemes() {
		ViewGroup predefinedThemesView = (ViewGroup) activity.findViewById(R.id.predefined_themes);
		for (int i=0; i<predefinedThemesView.getChildCount(); i++) {
			ViewGroup themeItemView = (ViewGroup) predefinedThemesView.getChildAt(i);
			View contentContainer = themeItemView.findViewById(R.id.content_container);
			contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
			themeItemView.setOnFocusChangeListener((view, hasFocus) -> themeItemView.setSelected(hasFocus));
			TextView textView = (TextView) themeItemView.findViewById(R.id.text);
			// Each preview shows the same sample temperature of 5.0.
			textView.setText(WeatherUtil.formatTemperature(5.0f, false, true));
			textView.setTextColor(0xffffffff);
			ImageView imageView = (ImageView) themeItemView.findViewById(R.id.icon);

			int theme;
			switch(themeItemView.getId()) {
				case R.id.dark_theme_item:
					ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
					theme = 1;
					break;
				case R.id.dark_with_color_theme_item:
					theme = 3;
					break;
				case R.id.light_theme_item:
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
					textView.setTextColor(0xff303030);
					theme = 0;
					break;
				default:
					throw new Error("NOT implemented");
			}
			themeItemView.setTag(theme);
			// Only the item whose tag matches selectedTheme appears activated.
			themeItemView.setActivated(theme == selectedTheme);

			int t = theme;
			themeItemView.setOnClickListener(v -> {
				if (t == 2) {
					if (selectedTheme == 1) {
						setSelectedStyle("shape");
					}
					else if (selectedTheme == 0) {
						setSelectedStyle("color");
					}
				}

				// Applies the theme first so the rebuilt lists see the new selectedTheme.
				applyTheme(t);
				buildPredefinedThemes();
				buildIconColorItems();
				themeEvent.dispatch(t);
			});
		}
	}

	/**
	 * Requires sourceSettings; the color boxes looked up here are also needed by applyTheme and
	 * the setters below.
	 */
	public void setup() {
		backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
		textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);
		backgroundColorBox.setText(LocaleManager.getString("Background color"));
		textColorBox.setText(LocaleManager.getString("Text color"));
		backgroundColorBox.setOnClickListener(v -> {
			showColorPicker(v.getId());
		});
		textColorBox.setOnClickListener(v -> {
			showColorPicker(v.getId());
		});
		// Copied before the lists are built so their activated states match the stored theme.
		selectedTheme = sourceSettings.theme;

		buildPredefinedThemes();
		buildIconColorItems();

		backgroundColorBox.setBoxColor(sourceSettings.backgroundColor);
		textColorBox.setBoxColor(sourceSettings.textColor);
	}

	public void clearListeners() {
		styleEvent.removeAll();
	}

	/**
	 * Rebuilds the style items, although they show as activated only while the theme is 2.
	 */
	public void setSelectedStyle(String style) {
		this.selectedStyle = style;
		buildIconColorItems();
	}

	/**
	 * Returns currently selected icon style
	 */
	public String getSelectedStyle() {
		// current style is derived from current theme when theme is light, dark or dark-with-color
		if (selectedTheme == 0) {
			return "color";
		}
		else if (selectedTheme == 1) {
			return "shape";
		}else if (selectedTheme == 3) {
			return "colorBright";
		}

		// for any other theme the previously selected style is used
		if ("color".equals(selectedStyle)) {
			return "color";
		}
		else if ("colorBright".equals(selectedStyle)) {
			return "colorBright";
		}

		return "shape";
	}

	public void setSourceSettings(WidgetSettings source) {
		this.sourceSettings = source;
	}

	public void setTextColor(int color) {
		textColorBox.setBoxColor(color);
	}

	/**
	 * Every child of icon_colors_items must be one of the three style ids, or an Error is thrown.
	 * The style string is stored as the view tag and read back on click.
	 */
	public void buildIconColorItems() {
		ViewGroup iconColorsItemsView = (ViewGroup) activity.findViewById(R.id.icon_colors_items);
		for (int i=0; i<iconColorsItemsView.getChildCount(); i++) {
			ViewGroup iconColorItemView = (ViewGroup)iconColorsItemsView.getChildAt(i);
			View contentContainer = iconColorItemView.findViewById(R.id.content_container);
			iconColorItemView.setOnFocusChangeListener((view, hasFocus) -> iconColorItemView.setSelected(hasFocus));
			ImageView imageView = (ImageView) iconColorItemView.findViewById(R.id.icon);
			String style;
			switch (iconColorItemView.getId()) {
				case R.id.color_icon_item:{
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
					style = "color";
					break;
				}

				case R.id.color_bright_icon_item:{
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
					imageView.setImageResource(R.drawable.weather_icons_color_bright_large_10);
					style = "colorBright";
					break;
				}

				case R.id.shape_icon_item:{
					ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
					contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
					style = "shape";
					break;
				}

				default: throw new Error("NOT implemented");
			}
			iconColorItemView.setTag(style);

			iconColorItemView.setOnClickListener((v) -> {
					selectedStyle = (String)iconColorItemView.getTag();

					// picking an icon style explicitly switches to theme 2
					if (selectedTheme != 2) {
						// applyTheme(2) matches no preset, so the current colors stay and only the
						// theme number changes. The theme list is rebuilt to clear its highlight.
						applyTheme(2);
						buildPredefinedThemes();
					}

					buildIconColorItems();
					styleEvent.dispatch(selectedStyle);
				});

			// In preset themes no style item is highlighted; the style is then derived from the
			// theme in getSelectedStyle.
			iconColorItemView.setActivated(selectedTheme == 2 && style.equals(selectedStyle));
		}
	}

	/**
	 * Themes 0, 1 and 3 overwrite alpha, colors and icon set. Any other value, such as 2, keeps
	 * the current colors but still refreshes the boxes and records the theme.
	 */
	public void applyTheme(int newTheme) {
		switch(newTheme) {
			// light
			case 0:
				settings.setBackgroundAlpha(0.6f);
				settings.backgroundColor = 0xffffffff;
				settings.textColor = 0xff303030;
				settings.setIconSet("color");
				break;
			// dark
			case 1:
				settings.setBackgroundAlpha(0.4f);
				settings.backgroundColor = 0xff02192e;
				settings.textColor = 0xffffffff;
				settings.setIconSet("shape");
				break;
			// dark with color
			case 3: {
				settings.setBackgroundAlpha(0.4f);
				settings.backgroundColor = 0xff02192e;
				settings.textColor = 0xffffffff;
				settings.setIconSet("colorBright");
				break;
			}
		}

		backgroundColorBox.setBoxColor(settings.backgroundColor);
		textColorBox.setBoxColor(settings.textColor);
		// Both the edited settings and the local selection are updated, so later rebuilds and
		// getSelectedStyle agree.
		settings.theme = newTheme;
		selectedTheme = newTheme;
	}

	public void setSettings(WidgetSettings settings) {
		this.settings = settings;
	}

	public void setBackgroundColor(int color) {
		backgroundColorBox.setBoxColor(color);
	}
}
