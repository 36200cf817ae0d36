/*
 * Location header button that shows an optional geolocation icon, one or two lines of text and an
 * optional search icon. The text setters store the value and invalidate only when it changed.
 * Pending text and primary text replace each other, and while pending text is set it alone is
 * shown. doContentLayout derives the text width from the control width less padding and icons,
 * places the items (mirrored into negative x for right-to-left locales), and truncates the two
 * text lines with "..." when both are shown. The text fields exist only after doStageAdded, so
 * layout and updateColors need the control to be on a stage.
 */
package app.stage.screen;

import app.core.DebugLog;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import rs.lib.gl.control.SkinnedComponent;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.CoreUtils;

public class PanelWidget extends SkinnedComponent {

    public TextureSprite geoLocationIcon;
    public TextureSprite searchIcon;

    private StyledTextField primaryTextField;
    private StyledTextField secondaryTextField;
    private String primaryText;
    private String secondaryText;
    private String pendingText;

    /**
     * Stays NaN until the first layout with a non-zero width; wrapTextToField refuses to work
     * while it is NaN.
     */
    public float textMaxWidth = Float.NaN;


    public PanelWidget(ScaledLabel header) {
        super(null);
    }

    public void setSecondaryText(String text) {
        if (CoreUtils.areEqual(secondaryText, text)) return;
        secondaryText = text;
        invalidate();
    }

    /**
     * Setting pending text clears both stored labels, so clearing it later shows nothing until new
     * primary text arrives.
     */
    public void setPendingText(String text) {
        if (CoreUtils.areEqual(pendingText, text)) return;
        pendingText = text;
        if (text != null) {
            primaryText = null;
            secondaryText = null;
        }
        invalidate();
    }

    /**
     * Non-null primary text ends the pending state.
     */
    public void setPrimaryText(String text) {
        if (CoreUtils.areEqual(primaryText, text)) return;
        primaryText = text;
        if (text != null) {
            pendingText = null;
        }
        invalidate();
    }

    @Override
    protected void doContentLayout() {
        // Nothing is laid out while the width is zero.
        if (getWidth() == 0) return;

        boolean isRtl = LocaleManager.isRtl;
        float scale = getStage().getComponentHost().getScale();
        float gap = 8 * scale;
        // Example with scale 1: width 300, paddingLeft 10 and a 24-wide search icon give 300 − 10
        // − 48 = 242; a visible 16-wide geolocation icon then brings it to 242 − 24 = 218.
        float maxWidth = getWidth() - paddingLeft;
        float iconMargin = 12 * scale;
        if (searchIcon != null) {
            maxWidth -= searchIcon.getWidth() + 2 * iconMargin;
        }
        if (geoLocationIcon.isVisible()) {
            maxWidth -= geoLocationIcon.getWidth() + gap;
        }
        textMaxWidth = maxWidth;
        if (textMaxWidth < 10) {
            DebugLog.analyticsAssertLabeled("HeaderLocationButton.maxWidth is small", "maxWidth=" + maxWidth + ", getIconWidth()=" + getWidth() + ", gap=" + gap + ", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") + ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft=" + paddingLeft));
        }

        float x = paddingLeft;
        // In right-to-left locales x runs negative from the origin, and each item is shifted left
        // by its own width before it is placed.
        if (isRtl) x = -x;
        float centerY = getHeight() / 2;
        TextureSprite icon = geoLocationIcon;
        if (icon.isVisible()) {
            if (isRtl) {
                x -= icon.getWidth();
            }
            icon.setX(x);
            if (isRtl) {
                x -= gap;
            } else {
                x += icon.getWidth() + gap;
            }
        }

        // Pending text, and primary text shown alone, wrap within the width on up to two lines.
        // When a secondary line is present, both lines are cut to fit on one line instead.
        primaryTextField.setMaxLineCount(2);
        if (pendingText != null) {
            primaryTextField.setMaxWidth(textMaxWidth);
            primaryTextField.setText(pendingText);
            secondaryTextField.setVisible(false);
        } else {
            if ((secondaryText != null)) {
                secondaryTextField.setVisible(true);
                wrapTextToField(primaryTextField, primaryText, textMaxWidth);
                wrapTextToField(secondaryTextField, secondaryText, textMaxWidth);
            } else {
                secondaryTextField.setVisible(false);
                primaryTextField.setMaxWidth(maxWidth);
                primaryTextField.setText(primaryText);
            }
        }
        if (isRtl) x -= primaryTextField.getWidth();
        primaryTextField.setX(x);
        if (secondaryTextField.isVisible()) {
            // With two lines the block starts one gap from the top and the second line sits 4 ×
            // scale below the first. A single line is centred vertically.
            primaryTextField.setY(gap);
            secondaryTextField.setY(gap + primaryTextField.getHeight() + 4 * scale);
            secondaryTextField.setX(x);
            icon = geoLocationIcon;
            if (icon.isVisible()) {
                icon.setY(primaryTextField.getY() + primaryTextField.getHeight() / 2 - icon.getHeight() / 2);
            }
        } else {
            primaryTextField.setY(centerY - primaryTextField.getHeight() / 2);
        }

        if ((geoLocationIcon != null)) {
            // The geolocation icon is centred on the first line of primary text, using the font's
            // line height rather than the field height.
            int lineHeight = primaryTextField.getFont().getLineHeight();
            geoLocationIcon.setY(primaryTextField.getY() + lineHeight / 2 - (geoLocationIcon.getHeight()) / 2);
        }
        TextureSprite button = searchIcon;
        if (button != null) {
            float bx = getWidth() - button.getWidth() - iconMargin;
            if (isRtl) {
                // In right-to-left locales the search icon sits one margin in from the left end of
                // the mirrored area.
                bx = -getWidth() + iconMargin;
            }
            button.setX(bx);
            button.setY(centerY - button.getHeight() / 2);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        // The text fields are created on the first stage add only; later adds reuse them.
        if (primaryTextField == null) {
            Behavior behavior = getStage().getComponentHost().getBehavior();
            primaryTextField = new StyledTextField(behavior.getPrimaryStyle());
            addChild(primaryTextField);
            secondaryTextField = new StyledTextField(behavior.getSecondaryStyle());
            addChild(secondaryTextField);
            secondaryTextField.setVisible(false);
        }
    }

    private void wrapTextToField(StyledTextField f, String t, float maxWidth) {
        if (Float.isNaN(maxWidth)) {
            DebugLog.analyticsAssert2("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
            return;
        }

        // The text is first measured with no width limit to get its natural width.
        f.setMaxWidth(Float.NaN);
        f.setText(t);
        if (t == null) {
            DebugLog.analyticsAssert2("text is null");
            return;
        }
        if (f.getWidth() > maxWidth) {
            int limit = 200;
            int i;
            // One character is dropped per pass and "..." appended until the result fits, the text
            // runs out, or 200 passes have been made. For example, "Springfield" becomes
            // "Springfiel...", then "Springfie...", and so on.
            for (i = 0; i < limit && t.length() != 0; i++) {
                t = t.substring(0, t.length() - 1);
                f.setText(t + "...");
                if (f.getWidth() <= maxWidth) {
                    break;
                }
            }
            if (i == limit) {
                DebugLog.analyticsAssert2("HeaderLocationButton.wrapTextToField(), too many iterations.");
            }
        }
    }

    public void updateColors() {
        // Both fields take the colour and alpha from the component host's properties.
        ComponentHost h = getStage().getComponentHost();
        int color = h.getIntProperty("color");
        float alpha = h.getFloatProperty("alpha");
        primaryTextField.setColor(color);
        primaryTextField.setAlpha(alpha);
        secondaryTextField.setColor(color);
        secondaryTextField.setAlpha(alpha);
    }
}
