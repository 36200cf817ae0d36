/*
 * Shows the short name of the weather provider, with an antenna icon, as a button that opens the
 * provider's link. The button is built in the constructor; attach wires up its click listener and
 * font, and detach removes the listener. update shows the button only for weather that is present
 * and not expired, and enables it only when a link URL exists. A click reads the URL where the
 * listener runs and opens it through an Android VIEW intent posted to the main thread dispatcher.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.TextureSprite;
import app.render.ThreadStage;

import app.landscape2.Engine;

import rs.lib.gl.control.Button2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
    private TextureSprite myAntennaImage;
    private Button2 myButton;
    /**
     * Does nothing when the host is not interactive or the weather has no link; if the link's URL
     * is null, the posted task logs it and opens nothing.
     */
    private Listener<Event> onAction = event -> {
        if (myHost.isInteractive()) {
            WeatherLink link = myHost.getMomentModel().weather.link;
            if (link != null) {
                String url = link.getUrl();
                // Starting the activity is posted to the main thread dispatcher rather than done
                // inside the listener; the URL captured above is the one used there.
                SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                    if (url == null) {
                        DebugLog.logSevere("url missing");
                        return null;
                    }
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setFlags(268435456);
                    i.setData(Uri.parse(url));
                    SystemContext.getInstance().getContext().startActivity(i);
                    return null;
                });
            }
        }
    };

    /**
     * Unlike the other rows, this one builds its view at construction, so the view exists before
     * any host is attached; only the font style depends on the host and is set in doAttach.
     */
    public ProviderLine() {
        float point = ThreadStage.Companion.getInstance().getUiManager().getDpiScale();
        this.myButton = new Button2();
        this.myButton.name = "yo-transparent-button";
        this.myButton.init();
        this.myButton.handlesTouch = true;
        this.myButton.setAlignment(Button2.ALIGN_LEFT);
        this.myButton.setAlphaKey("alpha");
        this.myButton.setColorKey("color");
        this.myButton.setPaddingTop(point);
        this.myButton.setPaddingBottom(point);
        this.myButton.setPaddingLeft(point);
        this.myButton.setPaddingRight(point);
        this.myButton.setMinHeight(0.0f);
        this.myButton.setMinWidth(0.0f);
        // The minimum touch height keeps the tap area at 50 scaled points, even though the minimum
        // width and height are zero.
        this.myButton.minTouchHeight = 50.0f * point;
    }

    /**
     * Creates the antenna sprite on first use and returns that same instance afterwards.
     */
    private TextureSprite requestAntennaImage() {
        if (this.myAntennaImage == null) {
            this.myAntennaImage = Engine.getInstance().uiAtlas.createSprite("antenna");
            this.myAntennaImage.setFiltering(1);
        }
        return this.myAntennaImage;
    }

    /**
     * Clears the pending content first, so a null argument leaves the button with no image; only a
     * non-null sprite triggers validate.
     */
    private void setImage(TextureSprite bmp) {
        this.myButton.setPendingContent((TextureSprite) null);
        if (bmp != null) {
            this.myButton.setPendingContent(bmp);
            this.myButton.validate();
        }
    }

    public void doAttach() {
        // This pairs with the removal in doDetach, so repeated attach and detach cycles do not
        // stack listeners.
        this.myButton.onClick.add(this.onAction);
        this.myButton.fontStyle = this.myHost.smallFontStyle;
    }

    public void doDetach() {
        this.myButton.onClick.remove(this.onAction);
    }

    public DisplayObject getView() {
        return this.myButton;
    }

    public void update() {
        MomentWeather weather = this.myHost.getMomentModel().weather;
        boolean weatherVisible = weather.have && !weather.isExpired();
        if (weatherVisible) {
            String provider = weather.providerId;
            WeatherLink link = this.myHost.getMomentModel().weather.link;
            String url = link != null ? link.getUrl() : null;
            this.myButton.setEnabled(url != null);
            // Falls back to the localized "Unknown" both when the id is null and when the
            // short-name lookup returns null.
            if (provider != null) {
                provider = WeatherManager.getShortProviderName(provider);
            }
            if (provider == null) {
                provider = LocaleManager.getString("Unknown");
            }
            this.myButton.ensureLabel().setText(provider);
            this.myButton.setPendingContent(requestAntennaImage());
            this.myButton.validate();
        }
        // This is applied in both branches, so missing or expired weather hides the button while
        // it keeps its last label.
        this.myButton.setVisible(weatherVisible);
    }
}
