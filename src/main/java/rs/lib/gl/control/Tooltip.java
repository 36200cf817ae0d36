/*
 * A floating text tooltip whose TooltipSkin, a background with an arrow, points at a target
 * rectangle. The content is built on stage attach from the stored text, format and padding. If a
 * delay is set, a timer fades the tooltip out, and a tap also dismisses it. fadeTo animates alpha;
 * when a fade ends at alpha 0, finish removes the tooltip from its parent and dispatches a
 * TooltipDefaults event on listeners. Detaching drops the tap and timer listeners and the
 * animator, then also calls finish. setSkin must come before setArrowColor or pointAt, and pointAt
 * needs the tooltip to be on a stage.
 */
package rs.lib.gl.control;

import app.events.Signal;
import app.text.layout.StyledTextField;
import rs.lib.animator.AnimationEvent;
import rs.lib.animator.AnimationListener;
import rs.lib.animator.Animator2;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class Tooltip extends SkinnedComponent {
    public static int ALIGN_BOTTOM = 1;
    public static int ALIGN_TOP = 2;
    public boolean dismissed;
    private TooltipSkin skin;
    private String text;
    private TooltipContent content;
    private FontSpec textFormat;
    private Rectangle target;
    private Animator2 fadeAnimator;
    private Timer hideTimer;
    /**
     * dismissed is set only by a tap, never by the timeout.
     */
    private Listener onTap = (Listener<Event>) event -> {
        this.dismissed = true;
        this.fadeTo(false);
    };
    private Listener onTimeout = (Listener<Event>) event -> this.fadeTo(false);
    private TooltipDefaults defaults;
    public Signal listeners;
    private int align;
    private int horizontalPadding;
    private int edgeMargin;
    private int gap;
    private long fadeDuration;
    private long delay;

    public Tooltip() {
        this.defaults = new TooltipDefaults();
        this.listeners = new Signal();
        this.align = ALIGN_TOP;
        this.horizontalPadding = 8;
        this.edgeMargin = 8;
        this.gap = 2;
        this.fadeDuration = 1000L;
        // −1 means no auto-hide timer is started.
        this.delay = -1L;
        new Point2();
    }

    private void finish() {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }

        this.listeners.dispatch(this.defaults);
    }

    protected void doInit() {
        super.doInit();
        // Through the setVisible override this also sets alpha to 0.
        this.setVisible(false);
        this.setInteractive(true);
    }

    protected void doStageAdded() {
        super.doStageAdded();
        float density = this.getStage().getMetrics().getDensity();
        StyledTextField txt = new StyledTextField(this.textFormat);
        this.content = new TooltipContent(txt);
        LinearCellLayout layout = (LinearCellLayout)this.content.getLayoutAlgorithm();
        layout.setPadding((float)this.horizontalPadding * density);
        if (this.text != null) {
            this.content.setText(this.text);
        }

        this.setContent(this.content);
        // Example: at density 2, a max width of 300 leaves 300 − 2 × 8 × 2 = 268 for the text.
        if (!Float.isNaN(this.myMaxWidth)) {
            this.content.getTxt().setMaxWidth(this.myMaxWidth - (float)(this.horizontalPadding * 2) * density);
        }

        // The delay is read only here, so it has to be set before the tooltip is attached.
        if (this.delay != -1L) {
            this.hideTimer = new Timer(this.delay, 1);
            this.hideTimer.getOnTick().add(this.onTimeout);
            this.hideTimer.start();
        }

        this.getOnMotion().add(this.onTap);
    }

    protected void doStageRemoved() {
        this.getOnMotion().remove(this.onTap);
        if (this.hideTimer != null) {
            this.hideTimer.getOnTick().remove(this.onTimeout);
            this.hideTimer = null;
        }

        if (this.fadeAnimator != null) {
            this.fadeAnimator.cancel();
            this.fadeAnimator.removeAllListeners();
            this.fadeAnimator = null;
        }

        super.doStageRemoved();
        // Runs after the superclass detach: it removes the tooltip from its parent and notifies
        // listeners.
        this.finish();
    }

    /**
     * Ties alpha to visibility: showing sets alpha 1 and hiding sets alpha 0.
     */
    public void setVisible(boolean flag) {
        super.setVisible(flag);
        this.setAlpha(flag ? 1.0F : 0.0F);
    }

    public void setTextFormat(FontSpec value) {
        this.textFormat = value;
    }

    public void setArrowColor(int value) {
        this.skin.setColor(value);
    }

    public void setText(String value) {
        this.text = value;
        if (this.content != null) {
            this.content.setText(value);
        }

    }

    public void setEdgeMargin(int value) {
        if (this.edgeMargin == value) {
            return;
        }
        this.edgeMargin = value;
        this.invalidate();
    }

    public void setSkin(TooltipSkin value) {
        this.skin = value;
        this.setDefaultSkin(value);
    }

    /**
     * validate runs first so getWidth and getHeight reflect the current content. ALIGN_TOP puts
     * the tooltip below the target with the arrow above it. Example at density 1: target y 100,
     * height 40, arrow height 10, gap 2 gives ty = 152.
     */
    public void pointAt(Rectangle target) {
        this.target = target;
        float density = this.getStage().getMetrics().getDensity();
        int edgeMargin = (int)((float)this.edgeMargin * density);
        this.validate();
        int tx = (int)(target.getX() + target.getWidth() / 2.0F - this.getWidth() / 2.0F);
        int ty;
        int maxY;
        float span;
        if (this.align == ALIGN_TOP) {
            span = (float)((int)(target.getY() + target.getHeight()));
            span += this.skin.getArrow().getHeight() + (float)this.gap * density;
            ty = (int)span;
        } else {
            // Any align other than ALIGN_TOP or ALIGN_BOTTOM throws.
            if (this.align != ALIGN_BOTTOM) {
                throw new Error("Unexpected align=" + this.align);
            }

            span = (float)((int)(target.getY() - this.getHeight()));
            span -= this.skin.getArrow().getHeight() + (float)this.gap * density;
            ty = (int)span;
        }

        // Keep the tooltip inside the stage, edgeMargin away from its borders
        if (tx < edgeMargin) {
            tx = edgeMargin;
        }

        // Example: stage 400 wide, tooltip 150, margin 8 gives maxX 242. The right-edge clamp runs
        // after the left one, so it wins when the tooltip is wider than the space between the
        // margins. The same order applies vertically.
        span = this.getStage().getWidth() - this.getWidth() - (float)edgeMargin;
        int maxX = (int)span;
        if (tx > maxX) {
            tx = maxX;
        }

        if (ty < edgeMargin) {
            ty = edgeMargin;
        }

        maxY = (int)(this.getStage().getHeight() - this.getHeight() - (float)edgeMargin);
        if (ty > maxY) {
            ty = maxY;
        }

        // The pointer is measured from the tooltip's clamped left edge, so the arrow still points
        // at the target's center. Example: center 380 with tx 242 gives 138.
        this.skin.setPointerX(target.getX() + target.getWidth() / 2.0F - (float)tx);
        this.skin.setAlign(this.align);
        this.setX((float)tx);
        this.setY((float)ty);
    }

    public void setAlign(int align) {
        if (this.align == align) {
            return;
        }
        this.align = align;
        this.invalidate();
    }

    public void fadeTo(boolean toVisible) {
        // Fading out a tooltip that is already invisible does nothing.
        if (this.isVisible() || toVisible) {
            if (this.fadeAnimator == null) {
                // Created once on first use, with no values. Its end listener sets visibility from
                // the final alpha, and calls finish when that alpha is 0.
                Animator2 animator = Animator2.ofFloat(this, "alpha", new float[0]);
                animator.setDuration(this.fadeDuration);
                this.fadeAnimator = animator;
                this.fadeAnimator.addListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(AnimationEvent event) {
                        Tooltip.this.setVisible(Tooltip.this.getAlpha() != 0.0F);
                        if (!Tooltip.this.isVisible()) {
                            Tooltip.this.finish();
                        }

                    }
                });
            }

            float targetAlpha = toVisible ? 1.0F : 0.0F;
            this.fadeAnimator.setFloatValues(new float[]{targetAlpha});
            // Cancelling a fade in progress lets the new target start from the current alpha.
            if (this.fadeAnimator.isRunning()) {
                this.fadeAnimator.cancel();
            }

            // When showing from hidden, the tooltip becomes visible at alpha 0 and then fades in.
            if (toVisible && !this.isVisible()) {
                this.setVisible(true);
                this.setAlpha(0.0F);
            }

            this.fadeAnimator.start();
        }
    }

    public void setDelay(long value) {
        if (this.delay == value) {
            return;
        }
        this.delay = value;
    }

    /**
     * Event dispatched on listeners when the tooltip finishes; its type string is "RsTooltip".
     */
    public class TooltipDefaults extends Event {
        public TooltipDefaults() {
            super("RsTooltip");
        }
    }
}
