/*
 * Footer tile with two text buttons. On the left is a link chosen at random in doInit, or the
 * photo author on picture landscapes; on the right is the forecast provider name. doInit creates
 * both buttons and subscribes to location and landscape changes, and each such event only
 * invalidates, so doLayout recomputes the titles, URLs and positions. A tap acts at pointer-up
 * over its button and opens the URL on the main thread. setShown toggles a lazily created
 * background sprite and a fixed text color.
 */
package app.home.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.BitmapSprite;
import app.render.RsMotionEvent;
import app.text.layout.StyledTextField;
import app.util.DeviceUtils;

import app.stage.screen.StageScreen;

import rs.lib.gl.control.TooltipContent;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.WeatherLink;

public class WeatherTile extends UiControl {
	private StageScreen screen;
	public FontSpec skin;
	private BitmapSprite background;
	private Landscape landscape;
	private TooltipContent socialLinkButton;
	private TooltipContent forecastButton;
	private String socialName;
	private String socialUrl;
	private String activeUrl;
	private int margin;
	private Location location;

	/**
	 * Only stores the screen; doInit builds the labels from skin, so assign skin before init.
	 */
	public WeatherTile(StageScreen screen) {
		this.screen = screen;
	}

	@Override
	protected void doDispose() {
		// Undoes every subscription made by doInit and landscapeListener, then drops the
		// references.
		this.screen.yostage.onLandscapeChange.remove(this.landscapeListener);
		TooltipContent socialLink = this.socialLinkButton;
		socialLink.getOnMotion().remove(this.socialLinkListener);
		this.socialLinkButton = null;
		this.location.onChange.remove(this.invalidateListener);
		this.location = null;
		Landscape landscape = this.landscape;
		if (landscape != null) {
			landscape.onViewChange.remove(this.viewChangeListener);
			this.landscape = null;
		}
		this.screen = null;
	}

	@Override
	protected void doInit() {
		Location weather = screen.getApp().getModel().getLocation();
		this.location = weather;
		weather.onChange.add(this.invalidateListener);
		YoStage stage = this.screen.yostage;
		stage.onLandscapeChange.add(this.landscapeListener);
		this.landscape = stage.getLandscape();
		// t picks one of five links in bands of 0.2, so t = 0.35 takes the second band. Under a
		// Russian locale, a separate draw first takes the Russian-specific link half the time.
		double t = Math.random();
		String url;
		String name;
		String localeId = LocaleManager.getLanguage(LocaleManager.getLocale());
		boolean isRussian = CoreUtils.areEqual(localeId, "ru");
		if (isRussian && (Math.random() < 0.5f)) {
			name = "\u0412\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435/SampleSky";
			url = "http://vk.com/samplesky";
		} else if (t < 0.2) {
			name = "Reddit/SampleSky";
			url = "https://www.reddit.com/r/SampleSky";
		} else if (t < 0.4) {
			name = "Instagram/SampleSky";
			url = "http://instagram.com/samplesky";
			if (isRussian) url = "http://instagram.com/samplesky.ru";
		} else if (t < 0.6) {
			name = "facebook/SampleSky";
			url = "http://facebook.com/samplesky";
		} else if (t < 0.8) {
			name = "Twitter/@SampleSky";
			url = "http://twitter.com/samplesky";
		}
		else {
			name = "SampleSky.example";
			url = "http://samplesky.example?ref=android";
		}
		
		this.socialName = name;
		this.socialUrl = url;
		
        // The UI scale sizes the margin and the touch height, so scale 2 gives margin 4 and touch
        // height 88.
        float dpr = getStage().getUiManager().getUiScale();
        int textColor = pickTextColor();
        this.margin = (int)(2.0f * dpr);
        StyledTextField socialLinkLabel = new StyledTextField(this.skin);
        socialLinkLabel.setColor(textColor);
        TooltipContent socialLink = new TooltipContent(null, socialLinkLabel);
        this.socialLinkButton = socialLink;
        addChild(socialLink);
        socialLink.setInteractive(true);
        socialLink.name = "socialLink";
        socialLink.buttonMode = true;
        socialLink.minTouchHeight = dpr * 44.0f;
        socialLink.getOnMotion().add(this.socialLinkListener);
        StyledTextField forecastLabel = new StyledTextField(this.skin);
        forecastLabel.setColor(textColor);
        TooltipContent forecastButton = new TooltipContent(null, forecastLabel);
        this.forecastButton = forecastButton;
        addChild(forecastButton);
        forecastButton.setInteractive(true);
        forecastButton.buttonMode = true;
        // Both buttons share the same minimum touch height.
        forecastButton.minTouchHeight = socialLink.minTouchHeight;
        // The forecast listener starts attached; updateForecastButton detaches it when there is no
        // forecast URL.
        forecastButton.getOnMotion().add(this.forecastListener);
        
	}

	@Override
	protected void doLayout() {
		String title;
		// The background is inserted at index 0, under the labels, and stretched to the tile; when
		// hidden it is detached but kept for reuse.
		if (shown) {
			BitmapSprite bg = ensureBackground();
			if (bg.parent == null) addChildAt(bg, 0);

			bg.setX(0);
			bg.setY(0);
			bg.setSize(getWidth(), getHeight());
		} else {
			BitmapSprite bg = this.background;
			if (bg != null) {
				DisplayObjectContainer parent = bg.parent;
				if (parent != null) {
					parent.removeChild(bg);
				}
			}
		}
		
        float dpr = getStage().getUiManager().getUiScale();
        
        TooltipContent socialLink = this.socialLinkButton;
        // The labels shift down by 2 UI-scaled units only when DPI scaling is off, so scale 2
        // gives 4; otherwise the shift is 0.
        float padding = 2 * (!DisplayInfo.dpiScalingEnabled ? dpr : 0);
        title = this.socialName;
        // Reset to the chosen link on each layout, so leaving a picture landscape restores it.
        this.activeUrl = this.socialUrl;
        Landscape landscape = this.screen.yostage.getLandscape();
        if (landscape != null) {
            // A landscape without info is fatal; the message includes its disposed and initialised
            // flags.
            if (landscape.info == null) {
                throw new RuntimeException("lanscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
            }
            String landscapeType = landscape.info.getManifest().getType();
            // Picture landscapes that have a photo author show the author and link to the photo
            // URL instead.
            if (CoreUtils.areEqual(landscapeType, "picture")) {
                LandscapeViewManifest viewManifest = landscape.getView().getInfo().getManifest();
                String author = viewManifest.getPhotoAuthor();
                if (author != null) {
                    this.activeUrl = viewManifest.getPhotoUrl();
                    title = author;
                }
            }
        }
        
        socialLink.setText(title);
        socialLink.apply();
        socialLink.setX((float)Math.floor((float)this.margin));
        // Centred vertically plus the padding, floored to whole pixels.
        socialLink.setY((float)Math.floor(getHeight() / 2 + padding - socialLink.getHeight() / 2));
        int x = (int)(socialLink.getX() + socialLink.getWidth());
        TooltipContent link = this.forecastButton;
        int availableWidth = (int)(getWidth() - ((float)x + 10 * dpr));
        updateForecastButton(availableWidth);
        link.apply();
        // Right-aligned to actualWidth minus the margin, floored to whole pixels.
        link.setX((float)((int)Math.floor((float)actualWidth - link.getWidth() - (float)this.margin)));
        link.setY((float)Math.floor(padding + getHeight() / 2 - link.getHeight() / 2));
	}



	private BitmapSprite ensureBackground() {
		// Created on the first layout while shown; later calls return the same sprite.
		if (this.background == null) {
			BitmapSprite bitmapSprite = new BitmapSprite();
			this.background = bitmapSprite;
			// Vertices 0 and 1 get one color and vertices 2 and 3 another, so the fill is not
			// uniform.
			bitmapSprite.setVertexColor24(0, 0);
			this.background.setVertexColor24(1, 0);
			this.background.setVertexColor24(2, -872415232);
			this.background.setVertexColor24(3, -872415232);
		}
		return this.background;
	}

	private void updateForecastButton(int availableWidth) {
		float dpr = getStage().getUiManager().getUiScale();
		
		String provider = this.location.weather.forecast.getLastResponseProviderId();
		if (provider == null) {
			// A missing provider id falls back to "default" before formatting.
			provider = "default";
		}
		String message = WeatherUtil.formatForecastProvider(provider);
		this.forecastButton.setText(message);
		WeatherLink link = this.location.weather.forecast.getWeatherLink();
		String url = link != null ? link.getUrl() : null;
		boolean interactive = url != null;
		// The listener, touch size and color change only when interactivity flips, so the listener
		// is never added twice.
		if (this.forecastButton.isInteractive() != interactive) {
			if (interactive) {
				this.forecastButton.getOnMotion().add(this.forecastListener);
			} else {
				this.forecastButton.getOnMotion().remove(this.forecastListener);
			}
			this.forecastButton.setInteractive(interactive);
			TooltipContent tooltipContent = this.forecastButton;
			tooltipContent.buttonMode = interactive;
			tooltipContent.minTouchHeight = dpr * 44.0f;
			int color = pickTextColor();
			this.forecastButton.getTxt().setColor(color);
		}
	}

	public void setShown(boolean value) {
		// Repeated values are ignored, so layout reruns only on a real change.
		if (this.shown == value) {
			return;
		}
		this.shown = value;
		invalidate();
	}

	private int pickTextColor() {
		boolean nightMode = YoHost.getInstance().getModel().getPrefs().isNightMode();
		int textColor = nightMode ? 10526880 : 5263440;
		// When shown, a fixed color overrides the night or day choice.
		if (this.shown) {
			textColor = 11184810;
		}
		return textColor;
	}

	/**
	 * Moves the view-change subscription from the previous landscape to the new one, then re-lays
	 * out the tile.
	 */
	private Listener<Event> landscapeListener = new Listener<Event>() {
		public void onEvent(Event e) {
			Landscape landscape = WeatherTile.this.screen.yostage.getLandscape();
			if (WeatherTile.this.landscape != null) {
				WeatherTile.this.landscape.onViewChange.remove(WeatherTile.this.viewChangeListener);
			}
			landscape.onViewChange.add(WeatherTile.this.viewChangeListener);
			WeatherTile.this.landscape = landscape;
			WeatherTile.this.invalidate();
		}
	};
	
	
    private Listener<Event> viewChangeListener = (Event event) -> {
    	invalidate();
    };
    
    /**
     * Any location change reruns doLayout, which re-reads the forecast provider and link.
     */
    private Listener<Event> invalidateListener = (Event e) -> {
    	invalidate();
    };
    
    private boolean shown = false;
	
	private Listener<Event> socialLinkListener = new Listener<Event>() {
		public void onEvent(Event e) {
			// Acts only on a pointer-up that ends over the button, and only if a URL is set.
			if(!((RsMotionEvent)e).isUp()) return;
			if (!WeatherTile.this.socialLinkButton.isHit()) return;
			if (WeatherTile.this.activeUrl == null) return;
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				DeviceUtils.openUrl(WeatherTile.this.activeUrl);
				return null;
			});
		}
	};
	
	private Listener<Event> forecastListener = new Listener<Event>() {
		public void onEvent(Event e) {
			boolean up = ((RsMotionEvent)e).isUp();
			if (up && WeatherTile.this.forecastButton.isHit()) {
				WeatherLink weatherLink = WeatherTile.this.location.weather.forecast.getWeatherLink();
				if (weatherLink == null) return;
				
				String url = weatherLink.getUrl();
				// A link without a URL is logged as severe and ignored.
				if (url == null) {
					DebugLog.logSevere("url missing");
					return;
				}

				SystemContext.getInstance().mainThreadDispatcher.post(() -> {
					try {
					    Intent i = new Intent("android.intent.action.VIEW");
					    // NEW_TASK lets startActivity work from a context that is not an Activity.
					    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    i.setData(Uri.parse(url));
					    SystemContext.getInstance().getContext().startActivity(i);
					} catch (ActivityNotFoundException e2) {
					    DebugLog.logThrowable(e2);
					} catch (SecurityException e3) {
					    DebugLog.logThrowable(e3);
					}
					return null;
				});
			}
		}
	};
}
