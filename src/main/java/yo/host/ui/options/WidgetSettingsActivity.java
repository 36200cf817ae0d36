/*
 * Global widget settings screen: it embeds the shared widget configuration layout, drives it
 * through a WidgetConfigurator set up for global use, and offers a Create Widget button that opens
 * a WidgetPicker. Edits are saved and all widgets refreshed in onStop. The configurator is
 * disposed in onPreDestroy, and the null checks in the callbacks make later calls do nothing.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.ui.base.BaseActivity;

import app.core.util.CollectionUtil;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.widget.WidgetPicker;
import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurator;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends BaseActivity implements ColorPickerDialogListener {
    private WidgetConfigurator widgetManager;
    private WidgetPicker widgetCreator;

    public WidgetSettingsActivity() {
        super(YoHost.getInstance().activityController);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        this.setTitle(LocaleManager.getString("Widgets"));
        this.setContentView(R.layout.widget_settings_layout);

        ViewGroup configSection = this.findViewById(R.id.config_section);
        Button createWidgetButton = findViewById(R.id.create_widget_button);
        createWidgetButton.setText(LocaleManager.getString("Create Widget"));
        createWidgetButton.setOnClickListener(v -> widgetCreator.showWidgetPicker());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Pinning widgets needs API 26 or later and launcher support; otherwise the button keeps
        // the visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            createWidgetButton.setVisibility(View.VISIBLE);
        }

        // The configuration views are attached to configSection before the configurator is created
        // and its view initialized below.
        LayoutInflater.from(this)
                .inflate(R.layout.widget_configuration_layout, configSection, true);

        widgetManager = new WidgetConfigurator(this);
        widgetManager.setGlobal(true);
        widgetManager.setMode(6);
        widgetManager.setWidgetId(-100);

        WidgetConfig widgetConfig = new WidgetConfig();
        // True when at least one existing widget has a providerId other than 3; only whether find
        // returns non-null matters, not which controller matched.
        widgetConfig.hasConfigurableWidgets = CollectionUtil.find(YoHost.getInstance().getWidgetUpdater().getControllers(), new CollectionUtil.Condition<WidgetController>(){
            @Override
            protected boolean condition() {
                return item.getWidgetData().getWidgetInfo().providerId != 3;
            }
        }) != null;

        // Additionally requires an API level above JELLY_BEAN.
        widgetConfig.hasConfigurableWidgets = (widgetConfig.hasConfigurableWidgets && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN);
        widgetManager.setConfig(widgetConfig);
        widgetManager.initView();

        widgetCreator = new WidgetPicker(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.widgetManager != null) {
            this.widgetManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // Saving on each stop, not only on exit, pushes edits to the widgets as soon as the screen
        // is left.
        this.widgetManager.save();
        YoHost.getInstance().getWidgetUpdater().updateAll();
        super.onStop();
    }

    @Override
    protected void onPreDestroy() {
        if (this.widgetManager != null) {
            this.widgetManager.dispose();
            // Cleared so permission and color callbacks arriving after destruction are ignored.
            this.widgetManager = null;
        }

        super.onPreDestroy();
    }

    @Override
    public void onColorSelected (int dialogId, int color) {
        if (this.widgetManager != null) {
            this.widgetManager.onColorSelected(dialogId, color);
        }

    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
}
