/*
 * A control that shows one of several skins behind an optional content control and sizes itself
 * from that content. Skin choice is lazy: setters set myIsInvalidSkin and invalidate, and doLayout
 * or getSkin calls updateSkin, which asks doPickSkin for the skin and moves it to child index 0.
 * With content, explicit sizes are pushed into the content, which is validated and whose size
 * becomes this control's size; without content the doContentLayout hook runs. The skin then
 * extends past the control by the horizontal padding, and the default skin reflects HUD conflicts.
 */
package rs.lib.gl.control;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

/**
 * Basic customized skin support
 */
public class SkinnedComponent extends UiControl {

    private UiControl myContent;
    /**
     * Content resizes invalidate this control, except those fired while this control is laying
     * out.
     */
    private Listener<Event> onContentResize = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (myIsInLayout) return;
            invalidate();

        }
    };

    protected DisplayObject myDefaultSkin;
    protected DisplayObject mySkin;
    protected DisplayObject myDownSkin;
    protected DisplayObject myFocusedSkin;
    private HudConflictModel myHudReadConflict;
    public float paddingLeft = 0;
    public float paddingRight = 0;
    protected boolean myIsPressed = false;
    /**
     * Set by skin setters, setPressed and invalidateAll; cleared by updateSkin.
     */
    public boolean myIsInvalidSkin = false;
    private boolean myIsInLayout = false;

    private Listener<Event> onConflictChange = (Listener<Event>) event -> reflectHudConflict();

    private void reflectHudConflict() {
        if (myHudReadConflict == null) return;
        DisplayObject so = myDefaultSkin;
        if (!(so instanceof HudAwareSkin)) return;
        HudAwareSkin hasSo = (HudAwareSkin) so;
        if (hasSo.getConflictFactor() == 0) return;
        // Conflict when the model's top is not -1 and the value at index 5 of myWorldTransform
        // plus the height is greater than that top; skipped unless the default skin is a
        // HudAwareSkin with a non-zero conflict factor.
        hasSo.setConflict(myHudReadConflict.getTop() != -1 && myWorldTransform[5] + getHeight() > myHudReadConflict.getTop());
    }

    @Override
    protected void doLayout() {
        myIsInLayout = true;
        float w = Float.NaN;
        float h = Float.NaN;
        if (!Float.isNaN(explicitWidth)) {
            w = explicitWidth;
        }
        if (!Float.isNaN(explicitHeight)) {
            h = explicitHeight;
        }
        if (myContent != null) {
            // Explicit dimensions are forced on the content; the content's own measured size still
            // becomes this control's size.
            if (!Float.isNaN(w)) {
                myContent.setWidth(w);
            }
            if (!Float.isNaN(h)) {
                myContent.setHeight(h);
            }
            myContent.validate();
            w = myContent.getWidth();

            h = myContent.getHeight();
            setSizeInternal(w, h, false);
        } else {
            doContentLayout();
        }

        if (myIsInvalidSkin) {
            updateSkin();
        }

        boolean rtl = supportsRtl && LocaleManager.isRtl;
        if (mySkin != null) {
            // Skin widened by both paddings and shifted left: paddingLeft 6, paddingRight 10,
            // width 100 give x = -6 and width 116; right-to-left gives x = -10.
            float x = -paddingLeft;
            // In RTL the sides are mirrored, so the skin is shifted by the right padding.
            if (rtl) x = -paddingRight;
            mySkin.setX(x);
            DisplayUtil.instance.setSize2(mySkin, actualWidth + (paddingLeft + paddingRight), actualHeight);
            // apply lets a sized skin rebuild itself for the size just set.
            if (mySkin instanceof SizedObject) {
                ((SizedObject) mySkin).apply();
            }
        }

        myIsInLayout = false;
    }

    /**
     * Precedence: focused skin over down skin over default, each used only when set. Pressed and
     * focused with a focused skin gives the focused skin.
     */
    protected DisplayObject doPickSkin() {
        DisplayObject so = myDefaultSkin;
        if (myIsPressed) {
            so = myDownSkin != null ? myDownSkin : so;
        }

        if (myIsFocused) {
            so = myFocusedSkin != null ? myFocusedSkin : so;
        }
        return so;
    }

    /**
     * Empty hook, run only when there is no content, for subclasses that size themselves.
     */
    protected void doContentLayout() {
    }

    public UiControl getContent() {
        return myContent;
    }

    public DisplayObject getDefaultSkin() {
        return myDefaultSkin;
    }

    public DisplayObject getSkin() {
        // Performs a pending skin swap first so callers never get a stale skin.
        if (myIsInvalidSkin) {
            updateSkin();
        }
        return mySkin;
    }

    /**
     * Invalidation also reaches the content, so both lay out again on the next pass.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        UiControl content = getContent();
        if (content != null) {
            content.invalidate();
        }
    }

    @Override
    public void invalidateAll() {
        super.invalidateAll();
        invalidateSkin();
    }

    public void invalidateSkin() {
        myIsInvalidSkin = true;
        invalidate();
    }

    public boolean isPressed() {
        return myIsPressed;
    }

    public void setContent(UiControl content) {
        if (myContent == content) {
            return;
        }
        if (myContent != null) {
            myContent.onResize.removeListener(onContentResize);
            removeChild(myContent);
        }
        myContent = content;

        if (myContent != null) {
            addChild(myContent);
            myContent.onResize.add(onContentResize);
        }
        invalidate();
    }

    public void setDefaultSkin(DisplayObject value) {
        if (myDefaultSkin == value) return;
        myDefaultSkin = value;
        myIsInvalidSkin = true;
        invalidate();
    }

    public void setDownSkin(DisplayObject value) {
        myDownSkin = value;
        myIsInvalidSkin = true;
        invalidate();
    }

    public void setFocusedSkin(DisplayObject value) {
        myFocusedSkin = value;
        myIsInvalidSkin = true;
        invalidate();
    }

    public void setHudReadConflict(HudConflictModel hudReadConflict) {
        if (myHudReadConflict == hudReadConflict) return;
        if (myHudReadConflict != null) {
            myHudReadConflict.onChange.removeListener(onConflictChange);
        }
        myHudReadConflict = hudReadConflict;
        if (myHudReadConflict == null) return;
        myHudReadConflict.onChange.add(onConflictChange);
        reflectHudConflict();
    }

    /**
     * A Pressable skin updates at once; invalidateSkin then lets a separate down skin be swapped
     * in at layout.
     */
    public void setPressed(boolean value) {
        if (myIsPressed == value) return;
        myIsPressed = value;
        if (mySkin instanceof Pressable) {
            Pressable pressable = (Pressable) mySkin;
            pressable.setPressed(value);
        }

        invalidateSkin();
    }

    protected void updateSkin() {
        myIsInvalidSkin = false;
        DisplayObject skin = doPickSkin();
        DisplayObject oldSkin = mySkin;
        if (oldSkin == skin) return;
        if (oldSkin != null) {
            removeChild(oldSkin);
        }
        mySkin = skin;
        // A newly chosen Pressable skin takes the current pressed state, since it missed earlier
        // setPressed calls.
        if (mySkin instanceof Pressable) {
            ((Pressable) mySkin).setPressed(myIsPressed);
        }
        if (skin != null) {
            addChildAt(skin, 0);
        }
    }

    @Override
    protected void updateWorldTransform() {
        super.updateWorldTransform();
        reflectHudConflict();
    }

    /**
     * The no-argument form is package-private and starts without content.
     */
    SkinnedComponent() {
        this(null);
    }

    public SkinnedComponent(UiControl content) {
        if (content != null) {
            setContent(content);
        }
    }
}
