/*
 * A push button control: it shows a swappable skin, an optional icon (content), and an optional
 * text label, and sizes itself from these plus padding. Touches arrive through touchListener and
 * drive the up/down state; setState marks the skin dirty and invalidates, and the next doLayout
 * swaps the skin, applies pending content, measures, and places icon and label. Colour and alpha
 * come from the stage's ComponentHost through colorKey and alphaKey, with a listener held only
 * while a key is set and the button is on stage. Focus forces a white, fully opaque tint on icon
 * and label.
 */
package rs.lib.gl.control;

import android.view.MotionEvent;

import app.events.Signal;
import app.render.RsKeyEvent;
import app.render.RsMotionEvent;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.CoreUtils;

public class Button2 extends UiControl {
    public static int ALIGN_LEFT = 0;
    public static int ALIGN_CENTER = 1;
    public static int ALIGN_RIGHT = 2;
    public static int STATE_UP = 1;
    public static int STATE_DOWN = 2;
    /**
     * Host property names looked up in ComponentHost for tint and alpha; each non-null key adds
     * one to colorRefCount.
     */
    private String alphaKey;
    private String colorKey;
    private HudConflictModel hudConflict;
    private DisplayObject currentSkin;
    private DisplayObject defaultSkin;
    private DisplayObject downSkin;
    private DisplayObject focusedSkin;
    /**
     * Default font style to be used for labels
     */
    public FontSpec fontStyle;
    private StyledTextField label;
    private String text;
    /**
     * content is the icon currently shown; pendingContent is the requested icon, swapped in by
     * updateContent during the next layout. contentHolder is created lazily and carries the colour
     * tint.
     */
    private TextureSprite content;
    private TextureSprite pendingContent;
    private DisplayObjectContainer contentHolder;
    /**
     * Motion handler for the button, registered only while on stage; while disabled it ignores
     * down, move and up.
     */
    private Listener<Event> touchListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            RsMotionEvent event = (RsMotionEvent) e;
            if (Button2.this.enabled) {
                if (event.isDown()) {
                    event.handled = true;
                    Button2.this.onTouchBegan(event);
                } else if (event.isMove()) {
                    Button2.this.onTouchMove(event);
                } else if (event.isUp()) {
                    event.handled = true;
                    Button2.this.onTouchEnd(event);
                }
            }

            // This assignment runs last, so the consumed flag set by onTouchBegan or onTouchEnd is
            // replaced and handlesTouch alone decides consumption.
            event.consumed = handlesTouch;
        }
    };

    private Listener<Event> colorChangeListener = e -> updateColor();


    private Listener<Event> hudConflictListener = event -> reflectHudConflict();


    /**
     * When true, every motion event reaching this button is marked consumed, whether enabled or
     * not.
     */
    public boolean handlesTouch = false;
    /**
     * Dirty flags let setters defer skin and content swaps to doLayout instead of changing
     * children at once.
     */
    private boolean skinDirty = false;
    private boolean contentDirty = false;
    private boolean flipOnPress = false;
    private int state = STATE_UP;
    private int alignment = ALIGN_CENTER;
    /**
     * -1 means no colour override and NaN means no alpha override; the host's keyed values are
     * used instead.
     */
    private int colorOverride = -1;
    private float alphaOverride = Float.NaN;
    private float spacing = 0;
    private float paddingLeft = 0;
    private float paddingTop = 0;
    private float paddingRight = 0;
    private float paddingBottom = 0;
    private boolean enabled = true;
    /**
     * Number of non-null keys among colorKey and alphaKey; the host change listener is held while
     * this is non-zero and the button is on stage.
     */
    private int colorRefCount = 0;

    public Button2() {
        setInteractive(true);
    }

    /**
     * Returns a held press to the up state without dispatching onClick, so a later touch end finds
     * the state not down and exits early.
     */
    private void cancelPress() {
        if (CoreUtils.areEqual(state, STATE_DOWN)) {
            setState(STATE_UP);
        }
    }

    /**
     * Measures only the axes with no explicit size. Example: icon 24 wide, spacing 4, label 60,
     * left and right padding 8 give width 24+4+60+16 = 104; height is the taller of icon and label
     * plus top and bottom padding.
     */
    private boolean updateSize() {
        boolean explicitSizeWidth = !Float.isNaN(explicitWidth);
        boolean explicitSizeHeight = !Float.isNaN(explicitHeight);
        // With both sizes explicit there is nothing to measure and no resize is reported.
        if (explicitSizeWidth && explicitSizeHeight) {
            return false;
        }
        float w = 0;
        float h = 0;
        if (content != null) {
            if (!explicitSizeWidth) {
                // Spacing is added with the icon even when there is no label.
                w += content.getWidth() + spacing;
            }
            // Content height is measured whenever the height is not explicit.
            if (!explicitSizeHeight) {
                h = content.getHeight();
            }
        }
        if (label != null) {
            if (!explicitSizeWidth) {
                w += label.getWidth();
            }
            if (!explicitSizeHeight) {
                h = Math.max(h, label.getHeight());
            }
        }

        w += paddingLeft + paddingRight;
        h += paddingTop + paddingBottom;

        return setSizeInternal(w, h, false);
    }

    /**
     * Clears contentDirty first, then moves the pending icon into contentHolder; a null pending
     * icon just removes the old one.
     */
    private void updateContent() {
        contentDirty = false;
        TextureSprite tf = pendingContent;
        TextureSprite oldTf = content;
        if (oldTf != null) {
            contentHolder.removeChild(oldTf);
        }
        content = tf;
        if (tf != null) {
            if (contentHolder == null) {
                contentHolder = new DisplayObjectContainer();
                addChild(contentHolder);
            }
            contentHolder.addChild(tf);
            // Recolour at once so the new icon does not show untinted until the next host change.
            updateContentColor();
        }
    }


    /**
     * Entering the down state selects the down skin and tells a Pressable skin it is pressed.
     */
    private void onTouchBegan(RsMotionEvent event) {
        setState(STATE_DOWN);
        event.consumed = true;
    }

    /**
     * A touch end without a prior down is swallowed. Otherwise the state returns to up before the
     * cancel check, so a cancelled gesture releases the press but never clicks.
     */
    private void onTouchEnd(RsMotionEvent event) {
        if (!CoreUtils.areEqual(state, STATE_DOWN)) {
            event.consumed = true;
            return;
        }
        setState(STATE_UP);
        if (event.getMotionEvent().getAction() == MotionEvent.ACTION_CANCEL) {
            return;
        }

        // The click fires only if isHit() reports a hit at release time.
        if (isHit()) {
            onClick.dispatch(null);
        }
    }

    /**
     * Moving only refreshes the pressed look; a Pressable skin shows pressed while down and hit,
     * so it unpresses when isHit() is false and presses again when it is true.
     */
    private void onTouchMove(RsMotionEvent event) {
        reflectPress();
    }

    /**
     * Only a default skin that is a HudAwareSkin with a non-zero conflict factor is updated; runs
     * on model change and after every world transform update.
     */
    private void reflectHudConflict() {
        if (hudConflict == null) return;
        DisplayObject so = defaultSkin;
        if (!(so instanceof HudAwareSkin)) return;
        HudAwareSkin hasSo = (HudAwareSkin) so;
        if (hasSo.getConflictFactor() == 0) return;
        // Conflict when the model's top is not -1 and the value at index 5 of myWorldTransform
        // plus the button height is greater than that top.
        hasSo.setConflict(hudConflict.getTop() != -1 && this.myWorldTransform[5] + getHeight() > hudConflict.getTop());
    }

    private void reflectPress() {
        DisplayObject currentSkin = this.currentSkin;
        if (currentSkin instanceof Pressable) {
            ((Pressable) currentSkin).setPressed(this.state == STATE_DOWN && this.isHit());
        }
    }

    /**
     * Repeating the same state is ignored, so onStateChange fires only on real transitions.
     */
    private void setState(int state) {
        if (this.state == state) return;
        this.state = state;
        skinDirty = true;
        reflectPress();
        onStateChange.dispatch(null);
        invalidate();
    }


    private void updateColor() {
        updateContentColor();
        updateLabelColor();
    }

    /**
     * Picks down skin only while down with flipOnPress off, falls back to the default, and lets a
     * focused skin replace either while focused.
     */
    private void updateSkin() {
        skinDirty = false;
        DisplayObject skin = null;
        DisplayObject oldSkin = this.currentSkin;

        skin = state == STATE_DOWN && !flipOnPress ? downSkin : null;
        if (skin == null) {
            skin = defaultSkin;
        }

        if (myIsFocused) {
            skin = focusedSkin != null ? focusedSkin : skin;
        }

        if (oldSkin == skin) return;
        if (oldSkin != null) {
            removeChild(oldSkin);
        }

        currentSkin = skin;
        if (skin != null) {
            // Index 0 places the skin before content and label in the child order.
            addChildAt(skin, 0);
        }
    }

    /**
     * Keyboard activation clicks straight away, with no down or up state change.
     */
    @Override
    protected void doKeyAction(RsKeyEvent event) {
        super.doKeyAction(event);
        event.handled = true;
        onClick.dispatch(null);
    }

    @Override
    public void doLayout() {
        // A full invalidation also reselects the skin, since focus changes arrive without setting
        // skinDirty.
        if (myIsAllInvalid || skinDirty) {
            updateSkin();
        }

        if (contentDirty) {
            updateContent();
        }

        // Measure before positioning, since placement below reads getWidth, getHeight, actualWidth
        // and actualHeight.
        updateSize();
        DisplayObject skin = this.currentSkin;
        if (skin != null) {
            DisplayUtil.instance.setSize2(skin, actualWidth, actualHeight);
            if (skin instanceof HudAwareSkin) {
                ((HudAwareSkin) skin).apply();
            }

            // Flip mode turns the skin by pi around its floored centre instead of using a down
            // skin; for width 101 the pivot and x are 50.
            if (flipOnPress && CoreUtils.areEqual(this.state, STATE_DOWN)) {
                skin.setX((float) Math.floor(this.getWidth() / 2));
                skin.setY((float) Math.floor(this.getHeight() / 2));
                skin.setPivotX((float) Math.floor(this.getWidth() / 2));
                skin.setPivotY((float) Math.floor(this.getHeight() / 2));
                skin.setRotation((float) Math.PI);
            } else {
                skin.setX(0);
                skin.setY(0);
                skin.setPivotX(0);
                skin.setPivotY(0);
                skin.setRotation(0);
            }

        }

        // dir is 1 only when the control supports right-to-left and the locale is right-to-left.
        int dir = supportsRtl && LocaleManager.isRtl ? 1 : 0;

        TextureSprite content = this.content;
        // shared with the label placement below
        float cx = 0;
        if (content != null) {
            if (CoreUtils.areEqual(alignment, ALIGN_LEFT)) {
                // In right-to-left, left alignment mirrors to the right edge: width 100, icon 24,
                // right padding 8 give cx = 68.
                cx = dir == 0 ? paddingLeft : this.getWidth() - content.getWidth() - paddingRight;
            } else if (CoreUtils.areEqual(alignment, ALIGN_CENTER)) {
                cx = (getWidth() / 2) - (content.getWidth() / 2);
            }
            if (CoreUtils.areEqual(alignment, ALIGN_RIGHT)) {
                // Content sits after the label here; without a label the label width counts as 0.
                cx = paddingLeft + (this.label != null ? this.label.getWidth() : 0) + spacing;
            }

            float cy = (this.getHeight() / 2) - (content.getHeight() / 2);
            content.setX((float) Math.floor(cx));
            content.setY((float) Math.floor(cy));
        }

        StyledTextField label = this.label;
        if (label != null) {
            float tx;
            if (content != null) {
                if (CoreUtils.areEqual(alignment, ALIGN_LEFT)) {
                    tx = content.getX() + content.getWidth() + spacing;
                    if (dir != 0) {
                        tx = content.getX() - spacing - this.getLabel().getWidth();
                    }
                } else if (CoreUtils.areEqual(alignment, ALIGN_RIGHT)) {
                    tx = paddingLeft;
                } else {
                    tx = cx;
                }
            } else {
                tx = paddingLeft;
                // Without an icon, centre alignment centres the label; right alignment overrides
                // both and puts the label flush with the right edge, ignoring right padding.
                tx = CoreUtils.areEqual(alignment, ALIGN_CENTER) ? (this.getWidth() / 2) - (this.label.getWidth() / 2) : tx;
                if (CoreUtils.areEqual(alignment, ALIGN_RIGHT)) {
                    tx = this.getWidth() - this.label.getWidth();
                }
            }
            // Centres the label in the height left after padding: height 40, label 16, padding 4
            // and 4 give 4 + (40-16-8)/2 = 12.
            float ty = paddingTop + (actualHeight - this.label.getHeight() - paddingTop - paddingBottom) / 2;
            label.setX((float) Math.floor(tx));
            label.setY((float) Math.floor(ty));
        }
    }

    @Override
    public void doStageAdded() {
        ComponentHost host = getStage().getComponentHost();
        // Keys set before staging skipped subscription because there was no stage then, so it is
        // made here.
        if (colorRefCount != 0) {
            host.getOnChange().add(colorChangeListener);
        }

        super.doStageAdded();
        getOnMotion().add(touchListener);
        // Colour updates return early off stage, so the current host colours are applied once the
        // stage exists.
        updateColor();

    }

    @Override
    public void doStageRemoved() {
        ComponentHost host = getStage().getComponentHost();
        if (colorRefCount != 0) {
            host.getOnChange().removeListener(colorChangeListener);
        }
        getOnMotion().removeListener(touchListener);
        super.doStageRemoved();
    }

    /**
     * A drag releases the press so lifting the finger afterwards does not produce a click.
     */
    @Override
    public void dragged() {
        super.dragged();
        cancelPress();
    }

    /**
     * The side is chosen from the locale at call time; a later locale change does not move already
     * set padding.
     */
    public void setPaddingStart(float value) {
        boolean rtl = this.supportsRtl && LocaleManager.isRtl;
        if (rtl) {
            this.setPaddingRight(value);
        } else {
            this.setPaddingLeft(value);
        }
    }

    public void setPaddingTop(float value) {
        if (this.paddingTop == value) return;
        this.paddingTop = value;
        invalidate();
    }

    public DisplayObject getDefaultSkin() {
        return this.defaultSkin;
    }

    public int getState() {
        return this.state;
    }

    public void setDefaultSkin(DisplayObject skin) {
        if (this.defaultSkin == skin) return;
        this.defaultSkin = skin;
        this.skinDirty = true;
        this.invalidate();
    }

    /**
     * Disabling also turns off interactivity, and touchListener ignores events while enabled is
     * false.
     */
    public void setEnabled(boolean value) {
        if (this.enabled == value) return;
        this.enabled = value;
        this.setInteractive(value);
        this.invalidate();
    }

    /**
     * Recolour because focus switches icon and label to white at full alpha and back.
     */
    @Override
    public void setFocused(boolean value) {
        super.setFocused(value);
        this.updateColor();
    }

    public void setFocusedSkin(DisplayObject value) {
        focusedSkin = value;
        skinDirty = true;
        invalidate();
    }

    /**
     * Moves the change listener from the old model to the new one and applies the conflict at
     * once; null just detaches.
     */
    public void setHudReadConflict(HudConflictModel value) {
        if (this.hudConflict == value) return;
        if (this.hudConflict != null) {
            this.hudConflict.onChange.removeListener(hudConflictListener);
        }
        this.hudConflict = value;
        if (this.hudConflict == null) return;
        this.hudConflict.onChange.add(hudConflictListener);
        reflectHudConflict();
    }

    @Override
    protected void updateWorldTransform() {
        super.updateWorldTransform();
        reflectHudConflict();
    }

    public StyledTextField getLabel() {
        return label;
    }

    /**
     * Creates the label on first call using fontStyle, adds it as a child and applies host
     * colours; later calls return the same label.
     */
    public StyledTextField ensureLabel() {
        if (label == null) {
            // The label is built with fontStyle as its font spec; setText only creates one when
            // fontStyle or a label is present.
            label = new StyledTextField(fontStyle);
            addChild(label);
            updateLabelColor();
            invalidate();
        }
        return label;
    }

    /**
     * Replaces the label child and, if text was set earlier, copies it into the new label;
     * invalidateAll also forces skin reselection.
     */
    public void setLabel(StyledTextField label) {
        StyledTextField oldLabel = this.label;
        if (oldLabel != null) {
            removeChild(oldLabel);
        }

        this.label = label;
        if (text != null && label != null) {
            label.setText(text);
        }

        if (label != null) {
            addChild(label);
        }

        invalidateAll();
    }

    /**
     * -1 clears the override; only the icon tint reads it, the label colour does not.
     */
    public void setColorOverride(int value) {
        if (this.colorOverride == value) return;
        this.colorOverride = value;
        updateContentColor();
    }

    /**
     * Precedence per channel: override first, then the host's keyed value, with -1 and NaN meaning
     * unset; focus then forces white and alpha 1.
     */
    private void updateContentColor() {
        TextureSprite content = this.content;
        if (content == null) return;
        if (this.getStage() == null) return;
        ComponentHost host = this.getStage().getComponentHost();
        int color = this.colorOverride;
        String colorKey = this.colorKey;
        String alphaKey = this.alphaKey;
        float alpha = this.alphaOverride;
        if (colorKey != null) {
            int c = host.getColor(colorKey);
            if (color == -1 && c != -1) {
                color = c;
            }
        }
        if (alphaKey != null) {
            float a = host.getAlpha(alphaKey);
            if (Float.isNaN(alpha) && !Float.isNaN(a)) {
                alpha = a;
            }
        }

        if (myIsFocused) {
            color = 0xffffff;
            alpha = 1;
        }

        if (color != -1) {
            // The tint goes on contentHolder, while alpha goes on the icon itself.
            contentHolder.setColorLight(color);
        }
        if (!Float.isNaN(alpha)) {
            content.setAlpha(alpha);
        }
    }

    /**
     * Reads host colour and alpha directly from the keys with no override, applying only values
     * other than -1 and NaN.
     */
    private void updateLabelColor() {
        if (label == null) {
            return;
        }
        if (this.getStage() == null) return;

        ComponentHost host = this.getStage().getComponentHost();
        int color = host.getColor(colorKey);
        float alpha = host.getAlpha(alphaKey);

        if (myIsFocused) {
            color = 0xffffff;
            alpha = 1;
        }

        if (color != -1) {
            label.setColor(color);
        }

        if (!Float.isNaN(alpha)) {
            label.setAlpha(alpha);
        }
    }

    public void setPaddingBottom(float v) {
        if (paddingBottom == v) return;
        paddingBottom = v;
        invalidate();
    }

    /**
     * Compared by reference. With neither label nor fontStyle the text is only stored, and
     * setLabel applies it later.
     */
    public void setText(String text) {
        if (this.text == text) return;
        this.text = text;
        if (label != null || fontStyle != null) {
            ensureLabel().setText(text);
            invalidate();
        }
    }

    public void setColorKey(String value) {
        if (CoreUtils.areEqual(colorKey, value)) return;
        colorKey = value;
        updateColorSubscription(value);
    }

    /**
     * Applied lazily by doLayout; getIcon and getPendingContent return this value even before the
     * swap.
     */
    public void setPendingContent(TextureSprite value) {
        pendingContent = value;
        contentDirty = true;
        invalidate();
    }

    public TextureSprite getPendingContent() {
        return pendingContent;
    }

    public void setAlignment(int value) {
        if (alignment == value) return;
        alignment = value;
        invalidate();
    }

    public void setPaddingEnd(float value) {
        boolean rtl = supportsRtl && LocaleManager.isRtl;
        if (rtl) {
            this.setPaddingLeft(value);
        } else {
            this.setPaddingRight(value);
        }
    }

    /**
     * Counting example: setColorKey("a") makes 1 and subscribes if staged, setAlphaKey("b") makes
     * 2 with no second subscription, and clearing both to null brings 0 and unsubscribes. Off
     * stage only the count changes.
     */
    private void updateColorSubscription(String value) {
        this.colorRefCount += value == null ? -1 : 1;
        if (getStage() == null) return;
        ComponentHost host = this.getStage().getComponentHost();

        if (this.colorRefCount == 1 && value != null) {
            host.getOnChange().add(colorChangeListener);
        } else if (this.colorRefCount == 0) {
            host.getOnChange().removeListener(colorChangeListener);
        }
    }


    public void setSpacing(float value) {
        if (this.spacing == value) return;
        this.spacing = value;
        this.invalidate();
    }

    public void setPaddingRight(float v) {
        if (this.paddingRight == v) return;
        this.paddingRight = v;
        invalidate();
    }

    public void setPaddingLeft(float v) {
        if (this.paddingLeft == v) return;
        this.paddingLeft = v;
        invalidate();
    }

    public void setAlphaKey(String value) {
        if (CoreUtils.areEqual(alphaKey, value)) return;
        alphaKey = value;
        updateColorSubscription(value);
    }

    /**
     * Dispatched when click registered
     */
    public Signal onClick = new Signal();
    /**
     * Dipatched when state is changed. Check state value for currrent state
     */
    public Signal onStateChange = new Signal();

    /**
     * Icon alignment constants equal the general alignment constants, so setIconAlign and
     * setAlignment take the same values.
     */
    public static int ICON_ALIGN_LEFT = ALIGN_LEFT;
    public static int ICON_ALIGN_RIGHT = ALIGN_RIGHT;
    /**
     * The same Signal instance as onClick, so listeners on either receive every click.
     */
    public Signal onAction = onClick;

    public StyledTextField requestLabel() {
        return ensureLabel();
    }

    public void setIcon(TextureSprite value) {
        setPendingContent(value);
    }

    public TextureSprite getIcon() {
        return pendingContent;
    }

    public void setIconGap(float value) {
        setSpacing(value);
    }

    public void setGap(float value) {
        setSpacing(value);
    }

    public void setIconAlign(int value) {
        setAlignment(value);
    }

    /**
     * The host property the press effect reads: the button's alpha key.
     */
    public void setPressedEffect(String value) {
        setAlphaKey(value);
    }

    public void setSelectedEffect(String value) {
        setColorKey(value);
    }

    public HudConflictModel getHudReadConflict() {
        return hudConflict;
    }

    /**
     * True while the button measures itself from content, label and padding: no explicit size.
     */
    public boolean getSizeToContent() {
        return Float.isNaN(explicitWidth) && Float.isNaN(explicitHeight);
    }

    /**
     * Only true has an effect, clearing explicit sizes so updateSize measures both axes; false is
     * ignored.
     */
    public void setSizeToContent(boolean value) {
        if (value) setSize(Float.NaN, Float.NaN);
    }
}
