/*
 * Lets the user pick a widget type from a dialog and, where the launcher supports it, asks the
 * system to pin that widget to the home screen. showWidgetPicker() lists six options with scaled
 * previews, and a pick calls pinWidget(). pinWidget() registers a broadcast receiver for a success
 * PendingIntent and a listener on the host's new-widget signal. The receiver shows a confirmation
 * toast, and the listener applies a pending location id to the new widget; each removes its own
 * registration when it fires. release() removes whichever of the two is still registered.
 */
package yo.host.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.util.DensityUtils;

import rs.lib.mp.event.Listener;

import yo.app.R;
import yo.host.YoHost;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class WidgetPicker {

    private Activity activity;
    /**
     * Non-null only while a pin request awaits its success broadcast.
     */
    private PinResultReceiver pinReceiver;
    /**
     * Registered at most once at a time, because registerListener() returns early while this is
     * set.
     */
    private Listener widgetListener;

    /**
     * Forwards the pin-success broadcast to its WidgetPicker.
     */
    public static class PinResultReceiver extends BroadcastReceiver {
        private final WidgetPicker owner;

        public PinResultReceiver(WidgetPicker owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.owner.onWidgetAdded(context, intent);
        }
    }

    /**
     * Holds the preview drawable, label and provider class; the provider class builds the
     * ComponentName passed to the pin request.
     */
    private static class WidgetOption {
        public int previewResId;
        public String title;
        public Class providerClass;
        public WidgetOption(int previewResId, String title, Class providerClass, Class configurationActivityClass) {
            this.previewResId = previewResId;
            this.title = title;
            this.providerClass =  providerClass;
        }
    }
    /**
     * Location id written to the next new widget. applyPendingSetting() does nothing while it is
     * null.
     */
    private String pendingSetting;
    /**
     * Option whose pin request is outstanding. onWidgetAdded() shows the toast only while it is
     * set and then clears it.
     */
    private WidgetOption pendingWidget;

    public WidgetPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * One-shot listener: it removes itself on the first new widget id, so later widgets are left
     * untouched.
     */
    private class WidgetIdListener implements Listener<Integer> {

        @Override
        public void onEvent(Integer id) {
            unregisterListener();
            applyPendingSetting(id);
        }
    }

    private void registerListener() {
        if (widgetListener != null) return;
        widgetListener = new WidgetIdListener();
        YoHost.getInstance().getWidgetUpdater().onNewWidget.add(widgetListener);
    }

    /**
     * Unregistering a receiver that is not registered throws, so the field is nulled to make
     * repeat calls do nothing.
     */
    private void unregisterReceiver() {
        if (pinReceiver != null && activity != null) {
            activity.unregisterReceiver(pinReceiver);
            pinReceiver = null;
        }

    }

    private void unregisterListener() {
        if (widgetListener == null) return;
        YoHost.getInstance().getWidgetUpdater().onNewWidget.removeListener(widgetListener);
        widgetListener = null;
    }

    public void release() {
        unregisterReceiver();
        unregisterListener();
    }

    /**
     * The adapter indexes the options list directly, so the click position maps to the option at
     * that index.
     */
    public void showWidgetPicker() {
        final Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(rs.lib.mp.locale.LocaleManager.getString("Select a widget"));
        final List<WidgetOption> options = new ArrayList<WidgetOption>();
        options.add(new WidgetOption(R.drawable.nano_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Small"), NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.mini_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Medium"), MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.forecast_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Forecast"), ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.inspector_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Inspector"), InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.clock_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Clock"), ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class));
        options.add(new WidgetOption(R.drawable.clock_small_widget_preview, rs.lib.mp.locale.LocaleManager.getString("Small clock"), ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class));
        final LayoutInflater inflater = LayoutInflater.from(activity);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.widget_select_list_item, parent, false);
                }
                WidgetOption option = (WidgetOption) getItem(position);
                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(option.title);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                // Loaded only to read its intrinsic size for the fit calculation.
                Drawable drawable = ContextCompat.getDrawable(activity, option.previewResId);
                int imageViewHeight = activity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
                int imageViewWidth = DensityUtils.dpToPx(activity, 100);
                // Fit the preview into the row keeping its aspect ratio
                float scaleHeight = (float) imageViewHeight / (float) drawable.getIntrinsicHeight();
                float scaleWidth = (float) imageViewWidth / (float) drawable.getIntrinsicWidth();
                // The smaller factor wins. For example, with a 48 px row, a 200 px width box and a
                // 400×200 preview, scaleHeight is 0.12 and scaleWidth is 0.5, so the width becomes
                // round(400×0.12)=48 and the height stays 48.
                if (scaleHeight < scaleWidth) {
                    imageViewWidth = Math.round(drawable.getIntrinsicWidth() * scaleHeight);
                }
                else {
                    imageViewHeight = Math.round(drawable.getIntrinsicHeight() * scaleWidth);
                }
                // Picasso decodes the resource at the fitted size and fills the view
                // asynchronously.
                Picasso.get().load(option.previewResId).resize(imageViewWidth, imageViewHeight).into(imageView);
                return view;
            }
        };
        android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int witchButton) {
                // The argument is the tapped row index. pendingWidget is set right after the
                // request, and the success broadcast is delivered later on the main thread, after
                // this handler returns.
                pinWidget(options.get(witchButton));
                pendingWidget = options.get(witchButton);
                dialog.dismiss();
            }
        };
        // Row 0 starts checked.
        builder.setSingleChoiceItems(adapter, 0, clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Below API 26, or when the launcher cannot pin, nothing happens and no message is shown.
     */
    private void pinWidget(WidgetOption option) {
        Activity activity = this.activity;
        AppWidgetManager appWidgetManager = (AppWidgetManager)activity.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName thisWidget = new ComponentName(activity, option.providerClass);
        if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
            pinReceiver = new PinResultReceiver(this);
            // Register for success broadcast
            IntentFilter successFilter = new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            activity.registerReceiver(pinReceiver, successFilter);
            Intent successIntent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            // Restricting the broadcast to this package keeps other apps from receiving the
            // success intent.
            successIntent.setPackage(activity.getPackageName());
            // With request code 0 and FLAG_UPDATE_CURRENT, a later request updates any existing
            // matching PendingIntent instead of creating a second one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent successPendingIntent = PendingIntent.getBroadcast(
                    activity, 0, successIntent, flags);
            registerListener(); // will set selected location asynchronously

            // When the widget is placed, the system sends the success intent with
            // EXTRA_APPWIDGET_ID added.
            appWidgetManager.requestPinAppWidget(thisWidget, null, successPendingIntent);
        }
    }

    /**
     * The receiver is removed first, whatever the outcome. A missing id reads as -1 and ends the
     * handling without a toast.
     */
    private void onWidgetAdded(Context context, Intent intent) {
        unregisterReceiver();
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (id == -1) return;
        if (pendingWidget == null) return;
        Toast.makeText(activity, rs.lib.mp.locale.LocaleManager.getString("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
        pendingWidget = null;
    }

    /**
     * Writes the location id into the widget's stored record and then asks its controller, if one
     * exists yet, to pick up the new location.
     */
    private void applyPendingSetting(Integer widgetId) {
        if(pendingSetting == null) return;
        YoHost.getInstance().getModel().getWidgets().getWidget(widgetId).locationId = pendingSetting;
        WidgetController controller = YoHost.getInstance().getWidgetUpdater().getController(widgetId);
        if (controller != null) controller.selectLocation();
    }
}
