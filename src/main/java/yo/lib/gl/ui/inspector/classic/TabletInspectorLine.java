/*
 * Base class for the rows of the classic inspector. Each row builds its view in doAttach, exposes
 * it through getView, refreshes it in update and tears it down in doDetach; attach and detach
 * drive that sequence and hold the host reference. The helper methods map a data entity's source
 * and error state to colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.landscape2.Engine;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.yodata.YoDataEntity;

public abstract class TabletInspectorLine {
    protected ClassicInspector myHost;

    public abstract void doAttach();

    public abstract DisplayObject getView();

    public abstract void update();

    public void onSchemeChange() {
    }

    /**
     * The host is stored before doAttach because subclasses read its font styles there; update
     * runs only after the view has joined the parent.
     */
    public void attach(ClassicInspector host, DisplayObjectContainer parent) {
        this.myHost = host;
        doAttach();
        parent.addChild(getView());
        update();
    }

    public void detach() {
        doDetach();
        DisplayObject view = getView();
        // The view must still have a parent at this point, so detach works only after a matching
        // attach.
        view.parent.removeChild(view);
        this.myHost = null;
    }

    public abstract void doDetach();

    public boolean isAttached() {
        return this.myHost != null;
    }

    protected int getParamColor(YoDataEntity data) {
        return getParamColor(data, -1);
    }

    protected int getParamColor(YoDataEntity data, int defaultColor) {
        // A default of -1 means none was given, so 16777215 is used instead.
        int color = defaultColor != -1 ? defaultColor : 16777215;
        if (data.error == null) {
            this.myHost.getMomentModel().weather.isExpired();
            WeatherUi wui = Engine.getInstance().weatherUi;
            // With no error, the base color is kept unless the source is "pws" and the weather UI
            // highlights such params, in which case 9795 is returned.
            return (!"pws".equals(data.source) || !wui.highlightPwsParams) ? color : 9795;
        } else if ("notProvided".equals(data.error)) {
            return color;
        } else {
            return 14818589;
        }
    }

    /**
     * Expired weather takes precedence over the source; NaN is returned when neither condition
     * applies.
     */
    protected float getParamHighlightColor(YoDataEntity data) {
        if (this.myHost.getMomentModel().weather.isExpired()) {
            return 8469761.0f;
        }
        if (!"pws".equals(data.source)) {
            return Float.NaN;
        }
        return 9795.0f;
    }
}
