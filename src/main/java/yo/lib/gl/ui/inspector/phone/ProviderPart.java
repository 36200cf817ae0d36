/*
 * Shows the weather provider as a tappable button with an antenna icon and the provider's short
 * name, and tapping opens the provider's link. The button is built in the constructor; doAttach
 * and doDetach only set its font and add or remove the click listener. update refreshes the label,
 * enabled state and icon from the host's moment weather.
 */
package yo.lib.gl.ui.inspector.phone;

import app.core.SystemContext;
import app.render.TextureSprite;
import app.render.ThreadStage;
import app.util.DeviceUtils;

import app.landscape2.Engine;

import rs.lib.gl.control.Button2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.part.WeatherLink;

public class ProviderPart extends PhoneInspectorPart {
    private Button2 myButton;
    private TextureSprite myAntennaImage;
    private TextureSprite myWundergroundImage;
    

    /**
     * The DPI scale comes from the current ThreadStage, so the part has to be created on a thread
     * with a current stage.
     */
    public ProviderPart() {
        float scale = ThreadStage.Companion.current().getUiManager().getDpiScale();
        myButton = new Button2();
        myButton.name = "yo-transparent-button";
        myButton.init();
        myButton.handlesTouch = true;
        myButton.setAlignment(Button2.ALIGN_LEFT);
        myButton.setAlphaKey("alpha");
        myButton.setColorKey("color");
        float padding = 1 * scale;
        myButton.setPaddingTop(padding);
        myButton.setPaddingBottom(padding);
        myButton.setPaddingLeft(padding);
        myButton.setPaddingRight(padding);
        myButton.setMinHeight(0);
        myButton.setMinWidth(0);
        // Padding of one scaled pixel and zero minimum size let the button hug its content, while
        // the touch area stays at least 50 scaled pixels tall.
        myButton.minTouchHeight = scale * 50;
    }
    
    /**
     * Created from the UI atlas on first request and reused afterwards.
     */
    private TextureSprite requestAntennaImage() {
        if (myAntennaImage == null) {
            myAntennaImage = Engine.current().uiAtlas.createSprite("antenna");
            myAntennaImage.setFiltering(1);
        }
        
        return myAntennaImage;
    }

    private TextureSprite requestWundergroundImage() {
        if (myWundergroundImage == null) {
            TextureSprite image = Engine.current().uiAtlas.createSprite("wunderground_logo");
            myWundergroundImage = image;
            image.setKeepAspectRatio(true);
            image.setFiltering(1);
        }
        return myWundergroundImage;
    }

    private void setImage(TextureSprite image) {
        myButton.setPendingContent((TextureSprite)null);
        if (image == null) return;
        myButton.setPendingContent(image);
        myButton.validate();
        
    }

    @Override
    public void doAttach() {
        myButton.fontStyle = myHost.smallFontStyle;
        myButton.onClick.add(onAction);
    }

    @Override
    public void doDetach() {
        myButton.onClick.remove(onAction);
    }

    @Override
    public DisplayObject getView() {
        return myButton;
    }
    
    @Override
    public void update() {
        String providerId = myHost.getMomentModel().weather.providerId;
        WeatherLink link = myHost.getMomentModel().weather.link;
        String url = link != null ? link.getUrl() : null;
        // The button is enabled only when the link has a URL; without a provider id or a short
        // name the label falls back to the localized "Unknown".
        myButton.setEnabled(url != null);
        String provider = providerId != null ? WeatherManager.getShortProviderName(providerId) : null;
        if (provider == null) {
            provider = LocaleManager.getString("Unknown");
        }
        
        myButton.ensureLabel().setText(provider);
        myButton.setPendingContent(requestAntennaImage());
        myButton.validate();
    }
    
    
    private Listener onAction = (event) -> {
        // Taps are ignored while the host is not interactive.
        if (!myHost.isInteractive()) {
            return;
        }
        
        // The link is read again at click time so the URL matches the latest weather, and opening
        // it is posted to the main thread dispatcher.
        WeatherLink link = myHost.getMomentModel().weather.link;
        if (link == null) return;
        String value = link.getUrl();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            DeviceUtils.openUrl(value);
            return null;
        });  
    };
}
