/*
 * Header bar with a background slot at index 0, an optional start button, two trailing transparent
 * buttons and an optional title view. doLayout stretches the background to the full size, packs
 * the visible trailing buttons against the far edge (the left edge for right-to-left locales) and
 * gives the title the remaining width. setInteractive passes the flag on to the start button and
 * each trailing button.
 */
package app.stage.screen;

import app.main.AppController;

import app.core.DebugLog;
import app.core.DisplayInfo;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.locale.LocaleManager;

public class ScaledLabel extends UiControl {
    public Button2[] buttons;
    public float edgeOffset = 0;
    public Button2 firstButton;
    public Button2 secondButton;
    private DisplayObject headerContent;
    private Button2 startButton;
	private UiControl titleView;
    public FontSpec changeEvent;
    public int buttonSize;
    public float offsetY = 0;
    public FontSpec fontStyle;

    public ScaledLabel(AppController activity) {
        float scale = activity.getStageHolder().sceneView.getStage().getComponentHost().getScale();

        // The button size is 48 × scale, or 70 × scale on tablets.
        buttonSize = (int) (48 * scale);
        if (DisplayInfo.isTablet) {
            buttonSize = (int) (70 * scale);
        }

        Button2 button = new Button2();
        firstButton = button;
        button.name = "yo-transparent-button";
        addChild(button);

        button = new Button2();
        secondButton = button;
        button.name = "yo-transparent-button";
        addChild(button);
        // Layout walks this array from the end, so secondButton takes the outermost position.
        buttons = new Button2[] {firstButton, secondButton};
    }

	/**
	 * The skin is the background: it goes behind the buttons and the title, sized to the label.
	 */
	public void setSkin(DisplayObject skin) {
		// Uses the same slot as setHeaderContent, so each call replaces whatever either method set
		// before.
		setHeaderContent(skin);
	}

	public void setHeaderContent(DisplayObject c) {
		if (headerContent != null){
			removeChild(headerContent);
		}
		headerContent = c;
		// Inserted at index 0 so that it is drawn beneath the buttons and the title.
		addChildAt(c, 0);
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Layout needs the stage for its scale, so it is skipped until the label is added.
		if (getStage() == null){
			return;
		}
		boolean isRtl = LocaleManager.isRtl;
		float scale = getStage().getComponentHost().getScale();

		if (headerContent != null){
			headerContent.setX(0);
			headerContent.setY(0);
			DisplayUtil.setSize2(headerContent, getWidth(), getHeight());
		}

		float scaleX = isRtl ? -1 : 1;
		// The start button sits edgeOffset in from the leading edge, which is the right edge for
		// right-to-left locales.
		int x = (int)(isRtl ? getWidth() - edgeOffset : Math.floor(edgeOffset));

		Button2 button = startButton;
		if (button != null && button.isVisible()){
			button.validate();
			button.setHeight(getHeight());
			button.setX(x);
			button.setY((float)Math.floor(getHeight() / 2 - button.getHeight() / 2));
		}

		// left ends as the inner edge of the packed buttons and right as the opposite edge of the
		// bar. With width 400 and two 48-wide buttons (left-to-right), secondButton goes at 352,
		// firstButton at 304 and the title spans 0 to 304.
		int right = isRtl ? (int)getWidth() : 0;
		int left = (int)(isRtl ? 0 : getWidth());

		int buttonsMargin = (int)(0 * scale);
		for (int i = 0, n = buttons.length; i < n; i++){
			// from the end
			button = buttons[n - 1 - i];
			if (button == null || !button.isVisible()) continue;
			button.validate();
			button.setHeight(getHeight());
			// Left to right, each button moves left by its own width before it is placed. Right to
			// left, it is placed first and the edge then moves right.
			if (!isRtl){
				left -= button.getWidth();
			}
			button.setX(left);
			if (isRtl){
				left += button.getWidth();
			}
			left -= buttonsMargin * scaleX;
			button.setY(0);
		}

		UiControl title = titleView;
		if (title != null){
			title.validate();
			title.setWidth(Math.abs(left - right));
			title.setHeight(getHeight());
			// Validated a second time so that its height reflects the new width before it is
			// centred vertically.
			title.validate();
			title.setX(isRtl ? left : right);
			title.setY((float)Math.floor(getHeight() / 2 - title.getHeight() / 2));
		}
	}

    @Override
    protected void doInit() {
    }


    @Override
    public void setInteractive(boolean value) {
        super.setInteractive(value);

        DisplayObjectContainer startButton = this.startButton;
        if (startButton != null) startButton.setInteractive(value);

        for (int i = 0, l = buttons.length; i < l; i++) {
            Button2 b = buttons[i];
            b.setInteractive(value);
        }
    }

	public void setTitleView(UiControl control) {
		// Only one title view is accepted; a second call logs and is ignored.
		if (titleView != null) {
			DebugLog.logSevere("title is already added");
			return;
		}

		titleView = control;
		addChild(control);
		invalidate();
	}
}
