/*
 * Hosts the settings screen for one home-screen widget, identified by the widget id in the
 * launching intent. It builds a WidgetConfigurator, hands it the widget id, a WidgetConfig,
 * whether the widget is new and the style id given to the constructor, and forwards colour-picker,
 * permission and activity results to it. The configurator saves on every stop and is disposed
 * before the activity is destroyed.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.core.DebugLog;
import app.ui.base.BaseActivity;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetConfigurationActivity extends BaseActivity implements ColorPickerDialogListener {

	private WidgetConfig settings = new WidgetConfig();
	private int widgetId;
	private WidgetConfigurator configurator;
	private boolean isNewWidget;
	private int styleId;

	/**
	 * There is no no-argument constructor, so the system can only create subclasses that pass
	 * their own style id.
	 */
	public WidgetConfigurationActivity(int styleId) {
		super(YoHost.getInstance().startupCondition);
		this.styleId = styleId;
	}

	private void handleIntent(Intent intent) {
		setIntent(intent);
		DebugLog.logInfo("WidgetConfigurationActivity.onNewIntent()");
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		if(configurator == null) return;
		configurator.onColorSelected(dialogId, color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context,
							 AttributeSet attrs) {
		// Below API 11, returning null lets the inflater fall back to its default view creation.
		if (android.os.Build.VERSION.SDK_INT >= 11) return super.onCreateView(parent, name, context, attrs);
		return null;
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		if (DebugLog.soundLogEnabled) {
			DebugLog.logInfo("WidgetConfigurationActivity.onCreate()");
		}

		Intent intent = getIntent();
		// A missing extra reads as 0, which is treated as no widget to configure, so the activity
		// closes before any layout is set.
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		if (widgetId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.widget_configuration_layout);

		handleIntent(getIntent());
		configurator = new WidgetConfigurator(this);
		// Without the extra the widget counts as new; intents from
		// WidgetController.createWidgetIntent set it to false for existing widgets.
		isNewWidget = getIntent().getBooleanExtra("extra_new_widget", true);
        configurator.setNewWidget(isNewWidget);
		configurator.setWidgetId(widgetId);
		configurator.setConfig(settings);
		configurator.setMode(styleId);
		configurator.initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.logInfo("onActivityResult, requestCode=" + requestCode);
		// Results that arrive while isReady is false are dropped.
		if (!isReady()) return;
		// Request code 1 carries a chosen location id; every other code is left to the
		// configurator.
		if(requestCode != 1) {
			configurator.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// The returned id is looked up in the location collection to get the title the
		// configurator shows.
		String locationId = intent.getStringExtra("extraLocationId");
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		configurator.setLocation(locationId, info.formatTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (configurator != null) {
			configurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStop() {
		// Saving on every stop keeps edits when the user simply leaves; configurator is still null
		// if the activity finished for a missing widget id.
		if(configurator != null) {
			configurator.save();
		}
		super.onStop();
	}

	@Override
	protected void onPreDestroy() {
		if (DebugLog.soundLogEnabled) {
			DebugLog.logInfo("WidgetConfigurationActivity.onDestroy()");
		}
		if(configurator != null) {
			configurator.dispose();
			configurator = null;
		}
	}

	/**
	 * Replaces only this field; setUpContent hands the object to the configurator, so a call after
	 * setup does not reach the configurator.
	 */
	public void setSettings(WidgetConfig config) {
		settings = config;
	}

}
