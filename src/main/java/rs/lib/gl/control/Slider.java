/*
 * A horizontal slider made of a track sprite, a thumb whose x follows the value's fraction between
 * minValue and maxValue, and an optional text label showing the value. The sprites are created on
 * the first stage attach; the motion listener is added on each attach and removed on detach. A
 * touch down jumps the value to the touched point and starts dragging. Moves shift the value by
 * the distance from that first touch. Touch up returns to idle and dispatches released. setValue
 * clamps the value and, only while on stage, moves the thumb, refreshes the label and dispatches
 * changed.
 */
package rs.lib.gl.control;

import app.core.DebugLog;
import app.events.Signal;
import app.render.BitmapSprite;
import app.render.RsMotionEvent;
import app.text.layout.StyledTextField;
import rs.lib.mp.display.Point2;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;

public class Slider extends UiControl {
    private static int trackHeight = 4;
    private static int thumbSize = 8;
    public static int idleState = 1;
    public static int draggingState = 2;
    private BitmapSprite track;
    private BitmapSprite thumb;
    private FontSpec textFormat;
    private StyledTextField label;
    private Point2 touchPoint;
    private float dragStartValue;
    private ValueFormatter formatter;
    private String prefix;
    /**
     * Does nothing while disabled. Down and up events are marked handled; move events are not.
     */
    private Listener touchListener = new Listener<Event>() {
        public void onEvent(Event event) {
            if (!Slider.this.enabled) {
                return;
            }
            RsMotionEvent e = (RsMotionEvent)event;
            if (e.isDown()) {
                e.handled = true;
                Slider.this.onTouchBegan(e);
            } else if (e.isMove()) {
                Slider.this.onTouchMove(e);
            } else if (e.isUp()) {
                e.handled = true;
                Slider.this.onTouchEnd(e);
            }
        }
    };
    public Signal changed = new Signal();
    public Signal released = new Signal();
    /**
     * A single point, reused for every move event.
     */
    private Point2 dragPoint = new Point2();
    private boolean enabled = true;
    private float value = 0.0F;
    private float minValue = 0.0F;
    private float maxValue = 1.0F;
    private int state;

    public Slider() {
        this.state = idleState;
        this.setSize(200.0F, 20.0F);
        this.setInteractive(true);
    }

    private void updateColor() {
        if (this.thumb == null) {
            return;
        }
        this.thumb.setColor(this.enabled ? 5536175 : 5592405);
    }

    /**
     * Example: track at x 0 and 200 wide, range 0..1, touch at local x 50 gives offset 0.25 and
     * value 0.25. The touch point and this start value are kept as the reference for onDrag.
     */
    private void onTouchBegan(RsMotionEvent e) {
        this.state = draggingState;
        this.touchPoint = new Point2(e.getX(), e.getY());
        // Converts the point in place from stage coordinates to this control's coordinates.
        this.globalToLocal(this.touchPoint, this.touchPoint);
        float offset = (this.touchPoint.getX() - this.track.getX()) / this.track.getWidth();
        this.dragStartValue = this.minValue + offset * (this.maxValue - this.minValue);
        this.setValue(this.dragStartValue);
    }

    private void onTouchEnd(RsMotionEvent e) {
        // released is dispatched only when an up ends a drag started by a down on this slider.
        if (!CoreUtils.areEqual(this.state, draggingState)) {
            return;
        }
        this.state = idleState;
        this.released.dispatch(null);
    }

    private void onTouchMove(RsMotionEvent e) {
        if (!CoreUtils.areEqual(this.state, draggingState)) {
            return;
        }
        this.onDrag(e);
    }

    protected void doLayout() {
        float density = this.getStage().getMetrics().getDensity();
        this.track.setY(8.0F * density);
        this.track.setWidth(this.getWidth());
        this.layoutThumb();
        if (this.label != null) {
            this.label.setX(0.0F);
            this.label.setY(this.track.getY() + this.track.getHeight() + 2.0F * density);
        }

        // The height reaches to the label's bottom edge, or reserves 16 density units below the
        // track when there is no label.
        this.setHeight(this.track.getY() + this.track.getHeight() + (this.label != null ? this.label.getHeight() : 16.0F * density));
    }

    public void doStageAdded() {
        super.doStageAdded();
        float density = this.getStage().getMetrics().getDensity();
        // The null check creates the sprites only once, even though the control can be attached to
        // the stage more than once.
        if (this.track == null) {
            this.track = new BitmapSprite();
            this.track.setColor(15658734);
            this.track.setSize(4.0F, (float)trackHeight * density);
            this.addChild(this.track);
            this.thumb = new BitmapSprite();
            this.updateColor();
            this.thumb.setSize((float)thumbSize * density, (float)thumbSize * density);
            this.addChild(this.thumb);
        }
        this.updateLabel();
        this.layoutThumb();
        // Added on every attach and matched by the removal in doStageRemoved, so repeated attaches
        // do not stack listeners.
        this.getOnMotion().add(this.touchListener);
    }

    public void doStageRemoved() {
        this.getOnMotion().remove(this.touchListener);
        super.doStageRemoved();
    }

    public void setEnabled(boolean value) {
        if (this.enabled == value) {
            return;
        }
        this.enabled = value;
        this.updateColor();
        this.invalidate();
    }

    private void layoutThumb() {
        // The value is clamped, so frac stays within 0..1. Example: range 0..10 with value 5 puts
        // the thumb's left edge at the track's midpoint.
        float frac = (this.value - this.minValue) / (this.maxValue - this.minValue);
        this.thumb.setX(this.track.getX() + this.track.getWidth() * frac);
        this.thumb.setY(this.track.getY() + this.track.getHeight() / 2.0F - this.thumb.getHeight() / 2.0F);
    }

    private void updateLabel() {
        // The default text is Java's float string, for example 0.5 becomes "0.5". A formatter
        // replaces it, and the prefix goes in front either way.
        String text = "" + this.value;
        if (this.formatter != null) {
            text = this.formatter.format(this.value);
        }

        text = (this.prefix != null ? this.prefix : "") + text;
        // Off stage the text is built but not shown. doStageAdded calls this method again once the
        // control is attached.
        if (this.getStage() == null) {
            return;
        }

        this.showText(text);
    }

    public void setPrefix(String value) {
        this.prefix = value;
        this.updateLabel();
    }

    public void setTextFormat(FontSpec value) {
        this.textFormat = value;
    }

    public void showText(String text) {
        // With no text format the label is never created, and this call does nothing.
        if (this.textFormat == null) {
            return;
        }
        if (this.label == null) {
            this.label = new StyledTextField(this.textFormat);
            this.addChild(this.label);
        }

        this.label.setText(text);
        this.invalidate();
    }

    private void onDrag(RsMotionEvent e) {
        this.dragPoint.setX(e.getX());
        this.dragPoint.setY(e.getY());
        this.globalToLocal(this.dragPoint, this.dragPoint);
        // Example: start value 0.25, finger 40 px to the right of the first touch on a 200 px
        // track with range 1 gives 0.25 + 0.2 = 0.45. setValue then clamps the result.
        float offset = (this.dragPoint.getX() - this.touchPoint.getX()) / this.track.getWidth();
        this.setValue(this.dragStartValue + offset * (this.maxValue - this.minValue));
    }

    public void setValue(float value) {
        // NaN never equals anything, so a NaN value always gets past this check and reaches the
        // NaN test below.
        if (this.value == value) {
            return;
        }
        if (Float.isNaN(value)) {
            DebugLog.logSevere("RsSlider.setValue(), value is Float.NaN");
            return;
        }
        if (value < this.minValue) {
            value = this.minValue;
        }

        if (value > this.maxValue) {
            value = this.maxValue;
        }

        this.value = value;
        // Off stage only the value is stored and changed is not dispatched. The thumb and label
        // catch up in doStageAdded.
        if (this.getStage() == null) {
            return;
        }
        this.layoutThumb();
        this.updateLabel();
        this.changed.dispatch(null);
    }

    /**
     * Does not re-clamp the current value or move the thumb. The same holds for setMaxValue.
     */
    public void setMinValue(float value) {
        this.minValue = value;
    }

    public float getValue() {
        return this.value;
    }

    public void setMaxValue(float value) {
        this.maxValue = value;
    }

    public void setFormatter(ValueFormatter value) {
        this.formatter = value;
        this.updateLabel();
    }

    public abstract static class ValueFormatter {
        public ValueFormatter() {
        }

        public abstract String format(float value);
    }

    /**
     * Alias of setFormatter.
     */
    public void setTextFormat(ValueFormatter value) {
        setFormatter(value);
    }

    /**
     * Alias of the FontSpec setTextFormat.
     */
    public void setFontStyle(FontSpec value) {
        setTextFormat(value);
    }
}
