/*
 * Cursor control built from body, dot and glow sprites supplied through setters and held in an
 * inner container. updateView runs on stage add, focus change and live change. It rebuilds the
 * container, putting in glow and body on desktop or body and dot elsewhere, centres the dot on the
 * body, recolours and takes the body's size. Colours come from the component host's "minorColor"
 * and refresh on scheme changes while on stage. doLayout pivots the control on the body's centre.
 * Body, dot and glow must be set before the control joins the stage, since updateView and
 * updateColor use them without null checks.
 */
package yo.lib.gl.ui.timeBar;

import app.core.DisplayInfo;
import app.render.TextureSprite;

import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;

public class TimeBarCursor extends UiControl {
    private DisplayObject myBody;
    private DisplayObject myDot;
    private DisplayObject myGlow;
    private DisplayObject myShadow;
    private Listener onSchemeChange =  event -> updateColor();
    private Boolean myIsLive = false;
    private float myAlphaPhase = 1;
    private TimeBar myHost;
    private DisplayObjectContainer myContainer;

    public TimeBarCursor(TimeBar host) {
        super();
        myHost = host;
        name = "cursor";

        myContainer = new DisplayObjectContainer();
        this.addChild(myContainer);
    }

    /**
     * Live mode gives the dot a fixed colour and the body the scheme colour. On desktop both body
     * and glow are then overridden: light blue when focused, white otherwise. Alpha follows the
     * alpha phase.
     */
    private void updateColor() {
        ComponentHost component = getStage().getComponentHost();
        int c = component.getColor("minorColor");
        component.getNumber("alpha");
        setColorLight(c);
        setAlpha(myAlphaPhase);
        if (myIsLive) {
            myDot.setColor(0x70a7c3);
            myBody.setColor(c);
        } else {
            myDot.setColor(c);
            myBody.setColor(c);
        }

        if (DisplayInfo.isDesktop) {
            int bodyColor = 0xA9E6FF;
            if (!myIsFocused) {
                bodyColor = 0xFFFFFF;
            }
            myBody.setColor(bodyColor);
            myGlow.setColor(bodyColor);
        }
    }

    private void updateView() {
        float scale = this.getStage().getComponentHost().getScale();
        DisplayObject container = this.myBody;
        // The container is cleared first so repeated calls don't stack duplicate children.
        myContainer.removeChildren();
        float dotScale = 0.6F;
        // The dot is 60% of the body's scale and centred on it: a 40-wide body and 24-wide dot
        // give x = 8.
        myDot.setScaleX(this.myBody.getScaleX() * dotScale);
        myDot.setScaleY(this.myBody.getScaleY() * dotScale);
        float w = DisplayUtil.instance.getObjectWidth(this.myBody);
        float h = DisplayUtil.instance.getObjectHeight(this.myBody);
        myDot.setX(w / 2 - DisplayUtil.instance.getObjectWidth(myDot) / 2);
        // Uses h for the vertical position, so the dot is centred on the body.
        myDot.setY(h / 2 - DisplayUtil.instance.getObjectHeight(myDot) / 2);
        if (DisplayInfo.isDesktop) {
            if (myIsLive) {
                myContainer.addChild(myGlow);
                myContainer.addChild(this.myBody);
            } else {
                myContainer.addChild(myGlow);
                myContainer.addChild(this.myBody);
            }
        } else {
            myContainer.addChild(this.myBody);
            myContainer.addChild(this.myDot);
        }

        updateColor();
        // The control's size is taken from the body alone.
        this.setSizeInternal(DisplayUtil.instance.getObjectWidth(container), DisplayUtil.instance.getObjectHeight(container), false);
        this.invalidateAll();
    }

    @Override
    protected void doLayout() {
        // Pivot at the body's centre makes the cursor's x and y mark its middle; the guard skips
        // layout before stage add or before a body is set.
        if (getStage() != null  && myBody != null) {
            setPivotX(DisplayUtil.instance.getObjectWidth(myBody) / 2);
            setPivotY(DisplayUtil.instance.getObjectHeight(myBody) / 2);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateView();
        getStage().getComponentHost().getOnSchemeChange().add(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        getStage().getComponentHost().getOnSchemeChange().remove(onSchemeChange);
        super.doStageRemoved();
    }

    public void setAlphaPhase(float v) {
        // Equal values are skipped; zero hides the cursor entirely, any other value shows it with
        // that alpha.
        if (myAlphaPhase == v) return;
        myAlphaPhase = v;
        updateColor();
        if (v == 0) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Body display object.
     */
    public void setBody(TextureSprite value) {
        myBody = value;
        invalidateAll();
    }

    /**
     * Cursor dot.
     */
    public void setDot(DisplayObjectContainer value) {
        myDot = value;
        invalidateAll();
    }

    @Override
    public void setFocused(boolean value) {
        // The host is told first, then the view is rebuilt for the focused colour; this needs a
        // stage because updateView reads it.
        super.setFocused(value);
        myHost.afterCursorFocused(value);
        updateView();
    }

    public void setGlow(TextureSprite v) {
        myGlow = v;
        invalidateAll();
    }

    /**
     * Live mode.
     */
    public void setLive(boolean value) {
        // Only a real change rebuilds the view, and that needs the cursor to be on stage.
        if (myIsLive.booleanValue() == value) return;
        myIsLive = value;
        updateView();
    }

    /**
     * Shadow display object container.
     */
    public void setShadow(DisplayObjectContainer value) {
        myShadow = value;
        invalidateAll();
    }
}
