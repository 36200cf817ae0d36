/*
 * Styles the host's UI controls. The constructor reads a UI scale from the ComponentHost and
 * registers handlers keyed by control class, some also keyed by a style name such as "game-button"
 * or "background". It then takes textures from the engine's texture atlas to build shared
 * nine-slice and split-region pieces and six font specs. When the registry invokes a handler on a
 * control, the handler sets skins, paddings, sizes and font styles on it, scaled by the stored
 * factor. Sizes branch on the DisplayInfo flags, and the live button also branches on
 * LocaleManager.isRtl. Shared slices are built once and stored in fields, while the display
 * objects wrapping them are created anew for every control.
 */
package yo.host.skins;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.render.BitmapSprite;
import app.render.TextureRegion;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import app.landscape2.Engine;
import app.view.FpsLabel;
import app.stage.screen.DescriptionBanner;
import app.stage.screen.IconPanel;
import app.stage.screen.PanelWidget;
import app.stage.screen.ScaledLabel;
import app.stage.screen.SkinnedWidget;
import app.stage.screen.WeatherIcon2;
import app.home.social.WeatherTile;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.control.HandlerRegistry;
import rs.lib.gl.control.SkinnedComponent;
import rs.lib.gl.control.Tooltip;
import rs.lib.gl.control.TooltipSkin;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.NineSliceDisplay;
import rs.lib.gl.display.SplitRegionDisplay;
import rs.lib.gl.sprite.NineSlice;
import rs.lib.gl.sprite.SplitRegion;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.forecastPanel.DayTileSeparator;
import yo.lib.gl.ui.forecastPanel.DayTileSkin;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TemperatureLayer;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.timeBar.TimeBarCursor;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.wallpaper.view2.WallpaperWidget;

/**
 * Registers the skin and font handlers that style the host's UI controls.
 */
public final class SkinConfigurator extends HandlerRegistry {
    /**
     * Font family for the title, body and small fonts; the light, large and sans fonts name their
     * families as literals instead.
     */
    private static String fontFamily = "sans-serif";
    /**
     * Alpha for the dimmed shadow sprites and for the forecast panel background, exposed through
     * getDimAlpha and Companion.
     */
    private static float dimAlpha = 0.55F;
    /**
     * Feeds textColor at class initialization and the ForecastPanel background colour through
     * Companion.
     */
    private static int defaultColor = 8224125;
    /**
     * Receives a copy of defaultColor's value when the class initializes; from then on the two are
     * separate fields. It colours both shadow sprite factories.
     */
    private static int textColor = defaultColor;
    /**
     * Handed to PhoneInspector as its font colour through Companion.
     */
    private static int whiteColor = 16777215;
    /**
     * The only Defaults instance built in this file, since its constructor is private; it gives
     * instance-style access to the static values.
     */
    public static final Defaults Companion = new Defaults();
    /**
     * Split of the "live-button-up" region, shared by both the default and the focused live-button
     * skins.
     */
    private final SplitRegion liveButtonSkin;
    /**
     * Nine-slice of "round-rect", the background behind most button, inspector, stripe and
     * time-bar skins.
     */
    private final NineSlice roundRectSkin;
    /**
     * Tab slice behind DayTile front skins; the inverted slice below backs the DayTile back skins.
     */
    private final NineSlice roundTabSkin;
    private final NineSlice roundTabInvertedSkin;
    /**
     * Split of "time-stripe-round", wrapped per time bar as its time layer stripe.
     */
    private final SplitRegion timeStripeSkin;
    /**
     * The cursor textures are stored as the atlas returns them and become fresh sprites for every
     * TimeBar cursor.
     */
    private final TextureRegion cursorBodyTexture;
    private final TextureRegion cursorShadowTexture;
    private final TextureRegion cursorDotTexture;
    private final TextureRegion cursorGlowTexture;
    /**
     * Overwritten on the constructor's first line; every size and font computation multiplies by
     * it, so it has to be set before any compute method runs.
     */
    private float scale = 1.0f;

    /**
     * Builds the registry and its shared resources. It throws NullPointerException if any of the
     * four checked atlas regions is missing, so construction needs a loaded atlas.
     */
    public SkinConfigurator(ComponentHost uiManager) {
        // Set first because the font sizes computed at the end of this constructor read it.
        this.scale = uiManager.getScale();
        // Handlers are registered before the skin fields are assigned. This works because a
        // handler reads those fields only inside handle, so no handler may be invoked while
        // construction is still running.
        this.addHandler(new SkinConfigurator.DefaultSkinInit(), Button2.class, null);
        this.addHandler(new SkinConfigurator.DimmedSkinInit(), FpsLabel.class, null);
        this.addHandler(new SkinConfigurator.GameButtonInit(), Button2.class, "game-button");
        this.addHandler(new SkinConfigurator.AlarmPromptButtonInit(), Button2.class, "alarm-prompt-button");
        this.addHandler(new SkinConfigurator.LiveButtonInit(), Button2.class, "yo-live-button");
        this.addHandler(new SkinConfigurator.TransparentButtonInit(), Button2.class, "yo-transparent-button");
        this.addHandler(new SkinConfigurator.TvButtonInit(), Button2.class, "tv-button");
        this.addHandler(new SkinConfigurator.TooltipInit(), Tooltip.class, null);
        this.addHandler(new SkinConfigurator.ToggleInit(), SkinnedComponent.class, null);
        this.addHandler(new SkinConfigurator.SkinOnlyInit(), PanelWidget.class, null);
        this.addHandler(new SkinConfigurator.ScaledLabelInit(), ScaledLabel.class, null);
        this.addHandler(new SkinConfigurator.EmptyInit(), TimeLabel.class, null);
        this.addHandler(new SkinConfigurator.TimeIndicatorInit(), TimeIndicator.class, null);
        this.addHandler(new SkinConfigurator.InspectorFolderInit(), InspectorFolder.class, null);
        this.addHandler(new SkinConfigurator.TemperatureIndicatorInit(), TemperatureIndicator.class, null);
        this.addHandler(new SkinConfigurator.PhoneInspectorInit(), PhoneInspector.class, null);
        this.addHandler(new SkinConfigurator.PhoneInspectorSkinInit(), PhoneInspector.class, "background");
        this.addHandler(new SkinConfigurator.ClassicInspectorInit(), ClassicInspector.class, null);
        this.addHandler(new SkinConfigurator.ClassicInspectorSkinInit(), ClassicInspector.class, "background");
        this.addHandler(new SkinConfigurator.CrumbBarInit(), CrumbBar.class, null);
        this.addHandler(new SkinConfigurator.IconPanelInit(), IconPanel.class, null);
        this.addHandler(new SkinConfigurator.WeatherTileInit(), WeatherTile.class, null);
        this.addHandler(new SkinConfigurator.TimeBarInit(), TimeBar.class, null);
        this.addHandler(new SkinConfigurator.ForecastPanelInit(), ForecastPanel.class, null);
        this.addHandler(new SkinConfigurator.DayTileInit(), DayTile.class, null);
        this.addHandler(new SkinConfigurator.DayTileSeparatorInit(), DayTileSeparator.class, null);
        this.addHandler(new SkinConfigurator.DefaultSkinPanelInit(), SkinnedComponent.class, null);
        this.addHandler(new SkinConfigurator.WeatherStatePanelInit(), WeatherStatePanel.class, null);
        // One handler class serves two control classes; both casts target SkinnedWidget, so
        // WeatherIcon2 and WallpaperWidget must be SkinnedWidget types.
        this.addHandler(new SkinConfigurator.SkinnedWidgetInit(), WeatherIcon2.class, null);
        this.addHandler(new SkinConfigurator.SkinnedWidgetInit(), WallpaperWidget.class, null);
        this.addHandler(new SkinConfigurator.ButtonWithFocusInit(), DescriptionBanner.class, null);
        // Read from the Engine singleton, which must already exist with its atlas.
        TextureAtlas atlas = Engine.getInstance().atlas;

        // Each checked region gates the next step; the first missing one throws and leaves all
        // later fields and fonts unset.
        TextureRegion liveButtonUp = atlas.getRegion("live-button-up");
        if (liveButtonUp != null) {
            // This local shadows the field but holds the same value.
            float scale = this.scale;
            String orientation = SplitRegion.HORIZONTAL;
            // With scale 2 the split gets 30 and 4 as its horizontal split values.
            this.liveButtonSkin = new SplitRegion(liveButtonUp, 15.0F * scale, 2.0F * scale, orientation);
            TextureRegion roundRect = atlas.getRegion("round-rect");
            // The insets are built before the region check and are not floored; with scale 1.5
            // they are 18, 18, 6 and 7.5.
            Rectangle roundRectInsets = new Rectangle(12.0F * this.scale, 12.0F * this.scale, 4.0F * this.scale, 5.0F * this.scale);
            if (roundRect != null) {
                this.roundRectSkin = new NineSlice(roundRect, roundRectInsets);
                TextureRegion roundTab = atlas.getRegion("round-tab");
                // Tab insets are floored; with scale 1.25, 6 × 1.25 = 7.5 becomes 7 and 16 × 1.25
                // = 20 stays 20.
                Rectangle roundTabInsets = new Rectangle((float)Math.floor(6.0F * this.scale), (float)Math.floor(6.0F * this.scale), (float)Math.floor(16.0F * this.scale), (float)Math.floor(6.0F * this.scale));
                if (roundTab != null) {
                    this.roundTabSkin = new NineSlice(roundTab, roundTabInsets);
                    TextureRegion roundTabInverted = atlas.getRegion("round-tab-inverted");
                    Rectangle roundTabInvertedInsets = new Rectangle((float)Math.floor(6.0F * this.scale), (float)Math.floor(6.0F * this.scale), (float)Math.floor(16.0F * this.scale), (float)Math.floor(6.0F * this.scale));
                    if (roundTabInverted != null) {
                        this.roundTabInvertedSkin = new NineSlice(roundTabInverted, roundTabInvertedInsets);
                        // Uses the constructor overload without an orientation argument; the
                        // region is passed without a null check.
                        this.timeStripeSkin = new SplitRegion(atlas.getRegion("time-stripe-round"), 14.0F * this.scale, 5.0F * this.scale);
                        this.cursorBodyTexture = atlas.getRegion("cursor");
                        this.cursorShadowTexture = atlas.getRegion("cursor-shadow");
                        this.cursorDotTexture = atlas.getRegion("cursor-dot");
                        this.cursorGlowTexture = atlas.getRegion("cursor-glow");
                        // Fonts are set last, after scale is known; each size comes from the
                        // matching compute method.
                        this.setTitleFont(new FontSpec(fontFamily, this.computeTitleFontSize()));
                        this.setBodyFont(new FontSpec(fontFamily, this.computeBodyFontSize()));
                        // The light and large fonts use the "sans-serif-light" family, and the
                        // sans font uses the "sans-serif" literal rather than fontFamily.
                        this.setLightFont(new FontSpec("sans-serif-light", this.computeLightFontSize()));
                        this.setSansFont(new FontSpec("sans-serif", this.computeSansFontSize()));
                        this.setSmallFont(new FontSpec(fontFamily, this.computeSmallFontSize()));
                        this.setLargeFont(new FontSpec("sans-serif-light", this.computeLargeFontSize()));
                    } else {
                        // Reached only when "round-tab-inverted" is missing, after every earlier
                        // region was found.
                        throw new NullPointerException();
                    }
                } else {
                    throw new NullPointerException();
                }
            } else {
                throw new NullPointerException();
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * There is nothing to release here; skins built by the handlers are handed to the controls
     * they style.
     */
    @Override
    protected void onDispose() {
    }

    /**
     * Skins are applied to each control as it initializes (dispatchEvent); there is nothing to run
     * for the whole registry.
     */
    @Override
    public void execute() {
    }

    /**
     * A skin with no background object and alpha zero; both the normal and dark key pairs name the
     * dark background entries, so switching modes leaves its keys unchanged.
     */
    private final HudAwareSkin createDarkSkin() {
        HudAwareSkin skin = new HudAwareSkin();
        skin.setAlphaKey("darkBackgroundAlpha");
        skin.setColorKey("darkBackgroundColor");
        skin.setAlpha(0.0F);
        skin.setDarkAlphaKey("darkBackgroundAlpha");
        skin.setDarkColorKey("darkBackgroundColor");
        return skin;
    }

    /**
     * A round-rect skin that reads the background keys normally and the dark background keys in
     * dark mode. It makes a new wrapper per call, so no two controls share one display object.
     */
    private final DisplayObject createStripeSkin() {
        DisplayObject background = (DisplayObject)(new NineSliceDisplay(roundRectSkin));
        HudAwareSkin skin = new HudAwareSkin(background);
        skin.setAlphaKey("backgroundAlpha");
        skin.setColorKey("backgroundColor");
        skin.setDarkAlphaKey("darkBackgroundAlpha");
        skin.setDarkColorKey("darkBackgroundColor");
        return skin;
    }

    /**
     * A solid sprite skin whose key pairs are the reverse of createStripeSkin's: the normal pair
     * reads the dark entries and the dark pair reads the plain ones.
     */
    private final DisplayObject createToneSkin() {
        DisplayObject background = (DisplayObject)(new BitmapSprite());
        HudAwareSkin skin = new HudAwareSkin(background);
        skin.name = "skin";
        skin.setAlphaKey("darkBackgroundAlpha");
        skin.setColorKey("darkBackgroundColor");
        skin.setDarkAlphaKey("backgroundAlpha");
        skin.setDarkColorKey("backgroundColor");
        return skin;
    }

    /**
     * A focus highlight with alpha fixed at 1 and colour from the "focusColor" key. It has no
     * dark-mode keys, so its keys stay the same in both modes.
     */
    private final HudAwareSkin createFocusedSkin() {
        DisplayObject result = (DisplayObject)(new BitmapSprite());
        HudAwareSkin skin = new HudAwareSkin(result);
        skin.name = "skin";
        skin.setAlpha(1.0F);
        skin.setColorKey("focusColor");
        skin.setColorAlpha(1.0F);
        return skin;
    }

    /**
     * Returns a textColor sprite at dimAlpha typed as a container; DayTileSeparatorInit uses it as
     * the separator's selected skin.
     */
    private final DisplayObjectContainer createShadowPaint() {
        BitmapSprite result = new BitmapSprite();
        result.setColor(textColor);
        result.setAlpha(dimAlpha);
        return result;
    }

    /**
     * Same colour and alpha as createShadowPaint but typed as BitmapSprite; ToggleInit uses it as
     * a default skin.
     */
    private final BitmapSprite createShadowFill() {
        BitmapSprite skin = new BitmapSprite();
        skin.setColor(textColor);
        skin.setAlpha(dimAlpha);
        return skin;
    }

    /**
     * Picks 12 with dpi scaling and 18 without, times scale; with scale 1.5 that gives 18 or 27.
     */
    private final int computeSmallFontSize() {
        int size = 0;
        if (DisplayInfo.dpiScalingEnabled) {
            size = Math.round(12.0F * this.scale);
        } else {
            size = Math.round(18.0F * this.scale);
        }
        return size;
    }

    /**
     * Depends on device type, not dpi scaling: phones get 18 × scale and tablets or desktops 21 ×
     * scale, so scale 2 gives 36 or 42.
     */
    private final int computeBodyFontSize() {
        int size = 0;
        if (!DisplayInfo.isTablet && !DisplayInfo.isDesktop) {
            size = Math.round(18.0F * this.scale);
        } else {
            size = Math.round(21.0F * this.scale);
        }
        return size;
    }

    /**
     * With scale 1.5, 15 × 1.5 = 22.5 rounds to 23 with dpi scaling, and 17 × 1.5 = 25.5 rounds to
     * 26 without.
     */
    private final int computeTitleFontSize() {
        int size = 0;
        if (DisplayInfo.dpiScalingEnabled) {
            size = Math.round(15.0F * this.scale);
        } else {
            size = Math.round(17.0F * this.scale);
        }

        return size;
    }

    /**
     * Dpi scaling is checked first (16); otherwise desktops get 26 and other devices 32, so at
     * scale 1 the results are 16, 26 or 32.
     */
    private final int computeSansFontSize() {
        int size = 0;
        if (DisplayInfo.dpiScalingEnabled) {
            size = Math.round(16.0F * this.scale);
        } else {
            if (DisplayInfo.isDesktop) {
                size = Math.round(26.0F * this.scale);
            } else {
                size = Math.round(32.0F * this.scale);
            }
        }
        return size;
    }

    /**
     * With scale 1.5, 43 × 1.5 = 64.5 rounds to 65 with dpi scaling and 50 × 1.5 gives 75 without.
     */
    private final int computeLargeFontSize() {
        int size = 0;
        if (DisplayInfo.dpiScalingEnabled) {
            size = Math.round(43.0F * this.scale);
        } else {
            size = Math.round(50.0F * this.scale);
        }
        return size;
    }

    /**
     * The desktop check comes before dpi scaling, so desktops get 35 whatever the dpi flag; others
     * get 29 with scaling or 42 without. At scale 2 that is 70, 58 or 84.
     */
    private final int computeLightFontSize() {
        int size = 0;
        if (DisplayInfo.isDesktop) {
            size = Math.round(35.0F * this.scale);
        } else {
            if (!DisplayInfo.dpiScalingEnabled) {
                size = Math.round(42.0F * this.scale);
            } else {
                size = Math.round(29.0F * this.scale);
            }
        }
        return size;
    }

    /**
     * The shared button baseline. Handlers call it first and set their own values afterwards, so
     * their later calls win. With scale 2 the paddings become 8 and 16, the minimum size 66 and
     * the touch minimum 88.
     */
    private final void applyBaseStyle(Button2 button) {
        button.setPaddingTop(4.0F * this.scale);
        button.setPaddingBottom(4.0F * this.scale);
        button.setPaddingLeft(8.0F * this.scale);
        button.setPaddingRight(8.0F * this.scale);
        button.setSpacing(6.0F * this.scale);
        button.setMinWidth(33.0F * this.scale);
        button.setMinHeight(33.0F * this.scale);
        button.minTouchWidth = 44.0F * this.scale;
        button.minTouchHeight = 44.0F * this.scale;
        // Uses the inherited default font style, which is not the small or title font.
        button.fontStyle = this.getFontStyle();
        button.setAlphaKey("alpha");
        button.setColorKey("color");
    }

    /**
     * Static getters read the private statics; Defaults forwards to them.
     */
    public static final float getDimAlpha() {
        return dimAlpha;
    }

    public static final int getDefaultColor() {
        return defaultColor;
    }

    public static final int getWhiteColor() {
        return whiteColor;
    }

    /**
     * Gives instance access to the three style values, reached through Companion.
     */
    public static final class Defaults {
        private Defaults() {
        }

        public final float getDimAlpha() {
            return SkinConfigurator.getDimAlpha();
        }

        public final int getDefaultColor() {
            return SkinConfigurator.getDefaultColor();
        }

        public final int getWhiteColor() {
            return SkinConfigurator.getWhiteColor();
        }
    }

    /**
     * Gives a SkinnedComponent a fresh round-rect stripe skin as its default skin; ToggleInit is
     * registered under the same class and empty style name.
     */
    private final class DefaultSkinPanelInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ((SkinnedComponent)control).setDefaultSkin(SkinConfigurator.this.createStripeSkin());
        }
    }

    /**
     * Gives a dimmed solid default skin and a focusColor highlight, each freshly built for this
     * control.
     */
    private final class ToggleInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            SkinnedComponent skinned = (SkinnedComponent)control;
            DisplayObject skin = (DisplayObject)SkinConfigurator.this.createShadowFill();
            skinned.setDefaultSkin(skin);
            skinned.setFocusedSkin((DisplayObject)SkinConfigurator.this.createFocusedSkin());
        }
    }

    /**
     * Casts to SkinnedWidget and sets a fresh stripe skin as the default.
     */
    private final class SkinnedWidgetInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            SkinnedWidget widget = (SkinnedWidget)control;
            widget.setDefaultSkin(SkinConfigurator.this.createStripeSkin());
        }
    }

    /**
     * Fetches both crumb textures from the atlas on every call rather than caching them; a missing
     * region is passed on as returned.
     */
    private final class CrumbBarInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            CrumbBar bar = (CrumbBar)control;
            TextureAtlas atlas = Engine.getInstance().atlas;
            bar.setSelectedCrumbTexture(atlas.getRegion("android-crumb-selected"));
            bar.setCrumbTexture(atlas.getRegion("android-crumb"));
        }
    }

    /**
     * Wraps the container and refresh regions in new sprites on each call, so panels do not share
     * sprites.
     */
    private final class IconPanelInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            IconPanel panel = (IconPanel)control;

            TextureAtlas atlas = Engine.getInstance().atlas;
            panel.background = new TextureSprite(atlas.getRegion("ic_circle_container_24dp"));
            panel.overlay = new TextureSprite(atlas.getRegion("ic_refresh_white_24dp"));
        }
    }

    /**
     * Reads the colour and alpha through Companion, which returns the same static values as the
     * direct getters.
     */
    private final class ForecastPanelInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ForecastPanel panel = (ForecastPanel)control;
            panel.background = SkinConfigurator.Companion.getDefaultColor();
            panel.backgroundAlpha = SkinConfigurator.Companion.getDimAlpha();
        }
    }

    /**
     * Builds three skins for a tile. The default skin is a tone skin. The selected skin pairs a
     * front tab reading the background keys in both modes with an inverted back tab reading the
     * dark keys in both modes, so it does not switch with dark mode.
     */
    private final class DayTileInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            DayTile tile = (DayTile)control;
            tile.setDefaultSkin(SkinConfigurator.this.createToneSkin());

            HudAwareSkin front = new HudAwareSkin((DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundTabSkin)));
            front.name = "front";
            front.setAlphaKey("backgroundAlpha");
            front.setColorKey("backgroundColor");
            front.setDarkAlphaKey("backgroundAlpha");
            front.setDarkColorKey("backgroundColor");
            HudAwareSkin back = new HudAwareSkin((DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundTabInvertedSkin)));
            back.name = "back";
            back.setAlphaKey("darkBackgroundAlpha");
            back.setColorKey("darkBackgroundColor");
            back.setDarkAlphaKey("darkBackgroundAlpha");
            back.setDarkColorKey("darkBackgroundColor");
            DisplayObject skin = (DisplayObject)(new DayTileSkin(front, back));
            skin.name = "skin";
            tile.setSelectedSkin(skin);
            // The focused skin and focusedColor are set only outside web builds; in web builds
            // this handler leaves both unset.
            if (!DebugLog.isWebBuild) {
                HudAwareSkin focusedFront = new HudAwareSkin((DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundTabSkin)));
                focusedFront.name = "frontFocusedSkin";
                // The focused front uses a fixed alpha of 1 with the focusColor key, while the
                // focused back keeps only the dark background keys and no dark-mode pair.
                focusedFront.setAlpha(1.0F);
                focusedFront.setColorKey("focusColor");
                focusedFront.setColorAlpha(1.0F);
                HudAwareSkin focusedBack = new HudAwareSkin((DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundTabInvertedSkin)));
                focusedBack.name = "backFocusedSkin";
                focusedBack.setAlphaKey("darkBackgroundAlpha");
                focusedBack.setColorKey("darkBackgroundColor");
                // Reassigning the local is safe because the selected DayTileSkin was already
                // handed to the tile above.
                skin = (DisplayObject)(new DayTileSkin(focusedFront, focusedBack));
                skin.name = "skin";
                tile.setFocusedSkin(skin);
                tile.focusedColor = 16777215;
            }

            // The fonts are set for every build, after the optional focus block.
            tile.smallFontStyle = SkinConfigurator.this.getSmallFontStyle();
            tile.mediumFontStyle = SkinConfigurator.this.getFontStyle();
        }
    }

    /**
     * Uses a tone skin as the default and a dimmed shadow sprite as the selected skin.
     */
    private final class DayTileSeparatorInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            DayTileSeparator separator = (DayTileSeparator)control;
            separator.setDefaultSkin(SkinConfigurator.this.createToneSkin());
            separator.selectedSkin = SkinConfigurator.this.createShadowPaint();
        }
    }


    /**
     * The "background" style variant sets the same fonts and colour as PhoneInspectorInit and adds
     * a round-rect skin that reads only the normal background keys.
     */
    private final class PhoneInspectorSkinInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            PhoneInspector inspector = (PhoneInspector)control;
            inspector.fontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.smallFontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.temperatureFontStyle = SkinConfigurator.this.getTemperatureFontStyle();
            inspector.windFontStyle = SkinConfigurator.this.getWindFontStyle();
            inspector.fontColor = SkinConfigurator.Companion.getWhiteColor();
            DisplayObject background = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin skin = new HudAwareSkin(background);
            skin.setAlphaKey("backgroundAlpha");
            skin.setColorKey("backgroundColor");
            skin.name = "skin";
            inspector.skin = skin;
        }
    }

    /**
     * The plain PhoneInspector handler sets only fonts and colour and assigns no skin.
     */
    private final class PhoneInspectorInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            PhoneInspector inspector = (PhoneInspector)control;
            inspector.fontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.smallFontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.temperatureFontStyle = SkinConfigurator.this.getTemperatureFontStyle();
            inspector.windFontStyle = SkinConfigurator.this.getWindFontStyle();
            inspector.fontColor = SkinConfigurator.Companion.getWhiteColor();
        }
    }

    /**
     * Sizes are scaled, then enlarged by 1.4 without dpi scaling. At scale 2 without scaling that
     * gives 392 × 126, and the touch area adds 40 × scale, giving 472 × 206.
     */
    private final class TemperatureIndicatorInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            TemperatureIndicator indicator = (TemperatureIndicator)control;
            float width = 140.0F * SkinConfigurator.this.scale;
            float height = 45.0F * SkinConfigurator.this.scale;
            if (!DisplayInfo.dpiScalingEnabled) {
                width *= 1.4F;
                height *= 1.4F;
            }

            indicator.setSize(width, height);
            indicator.minTouchHeight = height + 40.0F * SkinConfigurator.this.scale;
            indicator.minTouchWidth = width + 40.0F * SkinConfigurator.this.scale;
            indicator.fontStyle = SkinConfigurator.this.getTemperatureFontStyle();
        }
    }

    /**
     * Wraps a round-rect slice in a skin that follows both the normal and the dark background
     * keys.
     */
    private final class InspectorFolderInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            InspectorFolder inspector = (InspectorFolder)control;
            DisplayObject skin = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin folderSkin = new HudAwareSkin(skin);
            folderSkin.name = "skin";
            folderSkin.setAlphaKey("backgroundAlpha");
            folderSkin.setColorKey("backgroundColor");
            folderSkin.setDarkAlphaKey("darkBackgroundAlpha");
            folderSkin.setDarkColorKey("darkBackgroundColor");
            inspector.skin = folderSkin;
        }
    }

    /**
     * Sets a stripe skin as the default and explicitly clears the transparent skin.
     */
    private final class TimeIndicatorInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            TimeIndicator indicator = (TimeIndicator)control;
            DisplayObject skin = (DisplayObject)SkinConfigurator.this.createStripeSkin();
            indicator.setDefaultSkin(skin);
            indicator.setTransparentSkin(null);
        }
    }

    // Time labels need no styling.
    private final class EmptyInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
        }
    }

    /**
     * The offset works out to zero for any finite scale; the label gets a tone skin and the
     * default font.
     */
    private final class ScaledLabelInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ScaledLabel label = (ScaledLabel)control;
            // 0 × scale stays 0, so the offset does not change with scale.
            label.offsetY = 0F * scale;
            label.setSkin(createToneSkin());
            label.fontStyle = getFontStyle();
        }
    }

    /**
     * Gives a PanelWidget the key-driven dark skin with zero alpha; the cast requires PanelWidget
     * to be a SkinnedComponent.
     */
    private final class SkinOnlyInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            SkinnedComponent skinned = (SkinnedComponent)control;
            DisplayObject skin = (DisplayObject)SkinConfigurator.this.createDarkSkin();
            skinned.setDefaultSkin(skin);
        }
    }

    /**
     * The "background" style variant sets the same fonts as ClassicInspectorInit and adds a
     * round-rect skin with only the normal background keys.
     */
    private final class ClassicInspectorSkinInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ClassicInspector inspector = (ClassicInspector)control;
            inspector.fontStyle = SkinConfigurator.this.getFontStyle();
            inspector.smallFontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.temperatureFontStyle = SkinConfigurator.this.getTemperatureFontStyle();
            DisplayObject background = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin skin = new HudAwareSkin(background);
            skin.setAlphaKey("backgroundAlpha");
            skin.setColorKey("backgroundColor");
            skin.name = "skin";
            inspector.skin = skin;
        }
    }

    /**
     * The plain ClassicInspector handler sets only the three font styles.
     */
    private final class ClassicInspectorInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ClassicInspector inspector = (ClassicInspector)control;
            inspector.fontStyle = SkinConfigurator.this.getFontStyle();
            inspector.smallFontStyle = SkinConfigurator.this.getSmallFontStyle();
            inspector.temperatureFontStyle = SkinConfigurator.this.getTemperatureFontStyle();
        }
    }

    /**
     * Builds the whole time bar: today and tomorrow round-rect skins, a dark separator, the bar
     * and layer heights, the stripe, the cursor sprites and the layer fonts.
     */
    private final class TimeBarInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            TimeBar timeBar = (TimeBar)control;
            NineSliceDisplay todayBackground = new NineSliceDisplay(SkinConfigurator.this.roundRectSkin);
            // Only the today background gets these three reset calls before it is wrapped.
            todayBackground.resetTransform();
            todayBackground.resetColor();
            todayBackground.resetCache();
            HudAwareSkin todaySkin = new HudAwareSkin(todayBackground);
            todaySkin.name = "skin";
            todaySkin.setAlphaKey("backgroundAlpha");
            todaySkin.setColorKey("backgroundColor");
            timeBar.setTodaySkin(todaySkin);
            HudAwareSkin tomorrowSkin = new HudAwareSkin((DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin)));
            tomorrowSkin.name = "skin";
            tomorrowSkin.setAlphaKey("backgroundAlpha");
            tomorrowSkin.setColorKey("backgroundColor");
            timeBar.setTomorrowSkin(tomorrowSkin);
            HudAwareSkin separatorSkin = new HudAwareSkin((DisplayObject)(new BitmapSprite()));
            separatorSkin.name = "skin";
            separatorSkin.setAlphaKey("darkBackgroundAlpha");
            separatorSkin.setColorKey("darkBackgroundColor");
            timeBar.setSeparatorSkin(separatorSkin);
            // The values are floored after scaling: with scale 1.5 and dpi scaling that is 96, 37
            // and 6; without it, 127, 60 and 6.
            float barHeight = (float)Math.floor((double)(64.0F * SkinConfigurator.this.scale));
            timeBar.sideMargin = (float)Math.floor((double)(25.0F * SkinConfigurator.this.scale));
            timeBar.gap = (float)Math.floor((double)(4.0F * SkinConfigurator.this.scale));
            if (!DisplayInfo.dpiScalingEnabled) {
                barHeight = (float)Math.floor((double)(85.0F * SkinConfigurator.this.scale));
                timeBar.sideMargin = (float)Math.floor((double)(40.0F * SkinConfigurator.this.scale));
                timeBar.gap = (float)Math.floor((double)(4.0F * SkinConfigurator.this.scale));
            }

            timeBar.setHeight(barHeight);
            SplitRegionDisplay stripe = new SplitRegionDisplay(SkinConfigurator.this.timeStripeSkin);
            stripe.name = "timeStripe";
            timeBar.getTimeLayer().setStripe(stripe);
            // The time layer is 24 × scale without dpi scaling and 15 × scale with it, with no
            // flooring.
            float timeLayerHeight = 24.0F * SkinConfigurator.this.scale;
            if (DisplayInfo.dpiScalingEnabled) {
                timeLayerHeight = 15.0F * SkinConfigurator.this.scale;
            }

            timeBar.getTimeLayer().setHeight(timeLayerHeight);
            // Every bar gets new sprites over the four cursor textures loaded in the constructor.
            TimeBarCursor cursor = timeBar.getCursor();
            cursor.setBody((new TextureSprite(SkinConfigurator.this.cursorBodyTexture)));
            cursor.setShadow((new TextureSprite(SkinConfigurator.this.cursorShadowTexture)));
            cursor.setDot((new TextureSprite(SkinConfigurator.this.cursorDotTexture)));
            cursor.setGlow((new TextureSprite(SkinConfigurator.this.cursorGlowTexture)));
            TemperatureLayer temperatureLayer = timeBar.getTemperatureLayer();
            temperatureLayer.fontStyle = SkinConfigurator.this.getFontStyle();
            // Not floored, unlike the bar metrics: with scale 1.5 and dpi scaling it is 32.25.
            float temperatureLayerHeight = 24.0F * SkinConfigurator.this.scale;
            if (DisplayInfo.dpiScalingEnabled) {
                temperatureLayerHeight = 21.5F * SkinConfigurator.this.scale;
            }
            temperatureLayer.setHeight(temperatureLayerHeight);
            timeBar.getTimeLayer().fontStyle = SkinConfigurator.this.getTimeFontStyle();
        }
    }

    /**
     * Assigns the small font style to the tile's skin field.
     */
    private final class WeatherTileInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            WeatherTile tile = (WeatherTile)control;
            tile.skin = SkinConfigurator.this.getSmallFontStyle();
        }
    }

    /**
     * Sets a fresh stripe skin as the panel's default skin.
     */
    private final class WeatherStatePanelInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            ((WeatherStatePanel)control).setDefaultSkin(SkinConfigurator.this.createStripeSkin());
        }
    }

    /**
     * A tooltip skin with the atlas pointer centred on the point it marks, as TooltipInit gives.
     */
    public TooltipSkin getTooltipSkin() {
        // The pivot sits at half the pointer width; a 20-pixel-wide pointer gets pivot 10.
        TextureSprite pointer = new TextureSprite(Engine.getInstance().atlas.getRegion("tooltip-pointer"));
        pointer.setPivotX(pointer.getWidth() / 2.0F);
        return new TooltipSkin(pointer);
    }

    /**
     * Builds a new pointer skin the same way getTooltipSkin does, then sets the default text
     * format and a constant arrow colour.
     */
    private final class TooltipInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Tooltip tooltip = (Tooltip)control;
            TextureRegion pointerTexture = Engine.getInstance().atlas.getRegion("tooltip-pointer");
            TextureSprite pointer = new TextureSprite(pointerTexture);
            pointer.setPivotX(pointer.getWidth() / 2.0F);
            tooltip.setSkin(new TooltipSkin(pointer));
            tooltip.setTextFormat(SkinConfigurator.this.getFontStyle());
            tooltip.setArrowColor(6791472);
        }
    }

    /**
     * Starts from the base style, then narrows the side padding to 4 × scale and raises the
     * minimum size to 53 × scale; at scale 2 that is padding 8 on all sides and 106 × 106.
     */
    private final class TvButtonInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            SkinConfigurator.this.applyBaseStyle(button);
            button.setPaddingTop(4.0F * SkinConfigurator.this.scale);
            button.setPaddingBottom(4.0F * SkinConfigurator.this.scale);
            button.setPaddingLeft(4.0F * SkinConfigurator.this.scale);
            button.setPaddingRight(4.0F * SkinConfigurator.this.scale);
            float dim = 53F * scale;
            button.setMinWidth(dim);
            button.setMinHeight(dim);
            button.fontStyle = getFontStyle();
            button.setDefaultSkin(SkinConfigurator.this.createStripeSkin());
            button.setFocusedSkin(SkinConfigurator.this.createFocusedSkin());
            button.setFocusable(true);
        }
    }

    /**
     * Uses the base style with the zero-alpha dark skin as the default and a focus highlight when
     * focused.
     */
    private final class TransparentButtonInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            SkinConfigurator.this.applyBaseStyle(button);
            HudAwareSkin skin = SkinConfigurator.this.createDarkSkin();
            button.setDefaultSkin((DisplayObject)skin);
            button.setFocusedSkin((DisplayObject)SkinConfigurator.this.createFocusedSkin());
        }
    }

    /**
     * Builds the live button by hand without applyBaseStyle. It mirrors the skins and icon under
     * RTL, uses truncated integer metrics, and puts a rewind icon on the left.
     */
    private final class LiveButtonInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            button.supportsRtl = true;
            TextureAtlas atlas = Engine.getInstance().atlas;
            DisplayObject backSkin = (DisplayObject)(new SplitRegionDisplay(SkinConfigurator.this.liveButtonSkin));
            // The horizontal flip mirrors the split background for right-to-left locales.
            if (LocaleManager.isRtl) {
                backSkin.setScaleX(-1.0f);
            }

            HudAwareSkin upSkin = new HudAwareSkin(backSkin);
            upSkin.name = "skin";
            upSkin.setAlphaKey("backgroundAlpha");
            upSkin.setColorKey("backgroundColor");
            upSkin.setDarkAlphaKey("darkBackgroundAlpha");
            upSkin.setDarkColorKey("darkBackgroundColor");
            button.setAlphaKey("alpha");
            button.setColorKey("color");
            // This later assignment replaces the "skin" name set above.
            upSkin.name = "liveButton upSkin";
            button.setDefaultSkin((DisplayObject)upSkin);
            // A second display object is built so the default and focused skins do not share one.
            backSkin = (DisplayObject)(new SplitRegionDisplay(SkinConfigurator.this.liveButtonSkin));
            if (LocaleManager.isRtl) {
                backSkin.setScaleX(-1.0f);
            }

            HudAwareSkin focusedSkin = new HudAwareSkin(backSkin);
            focusedSkin.name = "skin";
            focusedSkin.setAlpha(1.0F);
            focusedSkin.setColorKey("focusColor");
            focusedSkin.setColorAlpha(1.0F);
            button.setFocusedSkin((DisplayObject)focusedSkin);
            button.setFocusable(true);
            // The int cast truncates, so scale 1.5 gives 18 and scale 1.25 gives 15.
            button.setSpacing((float)(int)(12.0F * scale));
            float leftPadding;
            float rightPadding;
            // With dpi scaling, the top and bottom padding is zero and the sides are 5 and 8 ×
            // scale. Without it, all four are truncated to 10 and 20 × scale, so scale 1.5 gives
            // 15 and 30.
            if (DisplayInfo.dpiScalingEnabled) {
                button.setPaddingTop(0.0F * scale);
                button.setPaddingBottom(0.0F * scale);
                leftPadding = 5.0F * scale;
                rightPadding = 8.0F * scale;
            } else {
                button.setPaddingTop((float)(int)(10.0F * scale));
                button.setPaddingBottom((float)(int)(10.0F * scale));
                leftPadding = (float)(int)(20.0F * scale);
                rightPadding = (float)(int)(20.0F * scale);
            }

            // In RTL the left side gets the right padding, so both sides match. In LTR at scale
            // 1.5 with dpi scaling, 7.5 truncates to 7 and 12 stays 12.
            button.setPaddingLeft((float)(int)(LocaleManager.isRtl ? rightPadding : leftPadding));
            button.setPaddingRight((float)(int)rightPadding);
            button.setLabel(new StyledTextField(getFontStyle()));
            button.setMinWidth((float)(int)(70.0F * scale));
            button.setMinHeight((float)(int)(35.0F * scale));
            // The touch minimums are not truncated; at scale 2 they are 60 wide and 150 high.
            button.minTouchWidth = 30.0F * scale;
            button.minTouchHeight = 75.0F * scale;
            TextureRegion rewindTexture = atlas.getRegion("live-rewind");
            TextureSprite icon = new TextureSprite(rewindTexture);
            button.setPendingContent(icon);
            // The mirrored icon moves its pivot by +12 × scale; the unmirrored icon moves it by -5
            // × scale.
            if (LocaleManager.isRtl) {
                icon.setScaleX(-1.0f);
                icon.setPivotX(icon.getPivotX() + 12.0F * scale);
            } else {
                icon.setPivotX(icon.getPivotX() - 5.0F * scale);
            }
            button.setColorOverride(16777215);
            button.setAlignment(Button2.ALIGN_LEFT);
        }
    }

    /**
     * Uses the base style with 8 × scale padding on all sides and a round-rect skin with fixed
     * alpha and colour values instead of theme keys.
     */
    private final class AlarmPromptButtonInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            SkinConfigurator.this.applyBaseStyle(button);
            button.setPaddingLeft(8.0F * SkinConfigurator.this.scale);
            button.setPaddingRight(8.0F * SkinConfigurator.this.scale);
            button.setPaddingTop(8.0F * SkinConfigurator.this.scale);
            button.setPaddingBottom(8.0F * SkinConfigurator.this.scale);
            DisplayObject skin = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin node = new HudAwareSkin(skin);
            node.name = "skin";
            node.setAlpha(0.4F);
            node.setColor(0x222222);
            node.setColorAlpha(0.8F);
            node.setColorValue(0x222222);

            button.setDefaultSkin((DisplayObject)node);
        }
    }

    /**
     * Raises the touch height to 60 × scale and clears the alpha and colour keys set by
     * applyBaseStyle. The label and skin then use constant colours and alphas.
     */
    private final class GameButtonInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            SkinConfigurator.this.applyBaseStyle(button);
            button.minTouchHeight = 60.0F * SkinConfigurator.this.scale;
            button.setAlphaKey(null);
            button.setColorKey(null);
            // A new label with colour and alpha set directly, since the button no longer takes
            // them from keys.
            StyledTextField label = new StyledTextField(SkinConfigurator.this.getFontStyle());
            label.setColor(16777215);
            label.setAlpha(1.0F);
            button.setLabel(label);
            DisplayObject background = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin skin = new HudAwareSkin(background);
            skin.name = "skin";
            skin.setAlpha(0.8F);
            skin.setColor(1130351);
            skin.setColorValue(1130351);
            skin.setColorAlpha(0.6F);
            button.setDefaultSkin((DisplayObject)skin);
        }
    }

    /**
     * Gives the banner alpha and colour keys, a round-rect skin following the normal and dark
     * background keys, and a focus highlight.
     */
    private final class ButtonWithFocusInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            DescriptionBanner banner = (DescriptionBanner)control;
            banner.setAlphaKey("alpha");
            banner.setColorKey("color");

            DisplayObject skin = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin node = new HudAwareSkin(skin);
            node.name = "skin";
            node.setAlphaKey("backgroundAlpha");
            node.setColorKey("backgroundColor");

            node.setDarkAlphaKey("darkBackgroundAlpha");
            node.setDarkColorKey("darkBackgroundColor");
            banner.setDefaultSkin((DisplayObject)node);
            banner.setFocusedSkin((DisplayObject)SkinConfigurator.this.createFocusedSkin());
        }
    }

    /**
     * Runs the full default button setup first, then replaces the font with the small style;
     * reversing the order would let applyBaseStyle overwrite it.
     */
    private final class DimmedSkinInit extends SkinConfigurator.DefaultSkinInit {
        @Override
        public void handle(UiControl control) {
            super.handle(control);
            ((Button2)control).fontStyle = SkinConfigurator.this.getSmallFontStyle();
        }
    }

    /**
     * Not final, so DimmedSkinInit can extend it. It applies the base style and a round-rect skin
     * that follows the normal and dark background keys.
     */
    private class DefaultSkinInit extends HandlerRegistry.Handler {
        @Override
        public void handle(UiControl control) {
            Button2 button = (Button2)control;
            SkinConfigurator.this.applyBaseStyle(button);
            DisplayObject skin = (DisplayObject)(new NineSliceDisplay(SkinConfigurator.this.roundRectSkin));
            HudAwareSkin node = new HudAwareSkin(skin);
            node.name = "skin";
            node.setAlphaKey("backgroundAlpha");
            node.setColorKey("backgroundColor");

            node.setDarkAlphaKey("darkBackgroundAlpha");
            node.setDarkColorKey("darkBackgroundColor");
            button.setDefaultSkin((DisplayObject)node);
        }
    }
}
