/*
 * Draws a clock readout for a Moment using separate text fields for the hours, a colon, the
 * minutes, an optional am/pm suffix and an optional date line, all positioned by hand in doLayout.
 * doStageAdded creates the fields on first attachment and subscribes to the moment, clock-format
 * and color-scheme signals, plus the GMT signal in debug. doStageRemoved detaches those listeners
 * and stops both timers. Those signals, the one-second tick timer and the setters all lead to
 * update, which rewrites the texts and forces an immediate layout. validateTickTimer decides
 * whether the colon animates, and updateColumn then hides, shows or spins it for the current
 * second.
 */
package yo.lib.gl.ui;

import java.util.Locale;
import java.util.Vector;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.BitmapSprite;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.Shadow;
import rs.lib.core.Debug2;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NumberPadder;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;

public class TimeLabel extends UiControl {
	public static int AMPM_STYLE_APPEND = 1;
	public static int AMPM_STYLE_EXPAND = 0;
	private static boolean SHOW_DEBUG_QUAD = false;
	private StyledTextField myAmpmTxt;
	private long myAnimateStartMs;
	private StyledTextField myColumnTxt;
	private StyledTextField myDateTxt;
	private BitmapSprite myDebugQuad;
	private StyledTextField myLeftTxt;
	private StyledTextField myRightTxt;
	private Timer myTimer;
	/**
	 * Fires once per second while ticking: it refreshes the texts, then recomputes the colon state
	 * and restarts the tick timer.
	 */
	private Listener<Event> tick = event -> {
            update();
            validateTickTimer();

	};
	/**
	 * Runs on myTimer (16 ms) only after updateColumn starts the spin on second 59. The next
	 * updateColumn call stops it, so the spin lasts about one second.
	 */
	private Listener<Event> tickAnimate = new Listener<Event>()
        {
            @Override
            public void onEvent(Event event) {
                // One full turn of the column per second
                double t = (System.currentTimeMillis() - TimeLabel.this.myAnimateStartMs) / 1000.0F;
                TimeLabel.this.myColumnTxt.setRotation((float)(6.2831853071795862D * t));
            }
        };
	private Listener<Event> onTimeFormatChange = event -> {
            update();

	};
	/**
	 * Defers the refresh through the thread controller instead of running update inside the signal
	 * dispatch.
	 */
	private Listener<Event> onDebugGmtChange = event -> {
            getThreadController().post(() -> {
                TimeLabel.this.update();
            });
        };

	private Listener<Event> onMomentChange = event -> {
            update();
            validateTickTimer();
        };

	private Listener<Event> onSchemeChange = event -> updateTextColor();
	public boolean showAmpm = true;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;
	private boolean myAnimateColumn = true;
	private Moment myMoment;
	private Timer myTickTimer;

	public TimeLabel(Moment moment) {
		this.myMoment = moment;
		this.myTickTimer = new Timer(1000L);
	}

	// While animating, the column is hidden on odd seconds and spins on second 59
	private void updateColumn(int second, boolean flag) {
		boolean isEvenSecond = false;
		if (second % 2 == 0) {
			isEvenSecond = true;
		}
		// With ticking on, flag arrives false: second 5 is odd, so flag becomes true and the colon
		// is hidden; second 59 starts the spin; second 6 leaves flag false, so the colon shows.
		// With ticking off, flag arrives true and the colon always stays visible and unrotated.
		if (!(isEvenSecond) && !(flag)) {
			flag = true;
		} else {
			flag = false;
		}
		this.myColumnTxt.setVisible(true);
		this.myColumnTxt.setRotation(0.0F);
		// Any running spin is cancelled and the rotation reset before each decision, so a spin
		// never carries past the next second.
		this.myTimer.stop();
		if (flag) {
			if (second == 59) {
				this.myAnimateStartMs = System.currentTimeMillis();
				this.myTimer.start();
			} else {
				this.myColumnTxt.setVisible(false);
			}
		}
	}

	private void updateFontStyles() {
		Behavior behavior = getStage().getHost().getBehavior();
		FontSpec timeFont = behavior.getNormalFont();
		FontSpec ampmFont = behavior.getAmpmFont();
		// The medium font replaces both the time and am/pm fonts only when the date is shown and
		// medium size is requested together.
		if ((this.myIsDateVisible) && (this.myIsMediumTimeSize)) {
			ampmFont = timeFont = behavior.getMediumFont();
		}
		this.myLeftTxt.setStyle(timeFont);
		this.myColumnTxt.setStyle(timeFont);
		this.myRightTxt.setStyle(timeFont);
		this.myAmpmTxt.setStyle(ampmFont);
	}

	private void updateTextColor() {
		ComponentHost host = getStage().getHost();
		int color = host.getInt("color");
		// A host color of -1 and a NaN alpha both mean nothing is set, so the fields keep their
		// current values. myDateTxt stays null until the date is first shown.
		if (color != -1) {
			this.myLeftTxt.setColor(color);
			this.myColumnTxt.setColor(color);
			this.myRightTxt.setColor(color);
			this.myAmpmTxt.setColor(color);
			if (this.myDateTxt != null) {
				this.myDateTxt.setColor(color);
			}
		}
		float alpha = host.getFloat("alpha");
		if (!(Float.isNaN(alpha))) {
			this.myLeftTxt.setAlpha(alpha);
			this.myColumnTxt.setAlpha(alpha);
			this.myRightTxt.setAlpha(alpha);
			this.myAmpmTxt.setAlpha(alpha);
			if (this.myDateTxt != null) {
				this.myDateTxt.setAlpha(alpha);
			}
		}
	}

	private void validateTickTimer() {
		this.myTickTimer.stop();
		boolean tickOn;
		// The colon animates only for a live moment, outside web builds, with animation enabled.
		// Otherwise updateColumn receives true and leaves the colon still.
		if ((!(this.myMoment.isLive())) || (DebugLog.isWebBuild) || (!(this.myAnimateColumn))) {
			tickOn = false;
		} else {
			tickOn = true;
		}
		// Gives the second within the minute: for 125300 ms, 125300 % 60000 = 5300, and 5300 /
		// 1000 = 5.
		int second = (int)Math.floor(this.myMoment.getMs() % 60000L / 1000L);
		updateColumn(second, !(tickOn));
		if (!(tickOn)) {
			return;
		}
		this.myTickTimer.start();
	}

	@Override
	protected void doInit() {
		// When SHOW_DEBUG_QUAD is set, a colored quad is added and later sized in doLayout to 200
		// wide by the control's height.
		if (SHOW_DEBUG_QUAD) {
			this.myDebugQuad = new BitmapSprite();
			this.myDebugQuad.setColor(-65536);
			addChild(this.myDebugQuad);
		}
		// myTimer drives the colon spin; it is created here and started only by updateColumn.
		this.myTimer = new Timer(16L);
		this.myTimer.getTickSignal().add(this.tickAnimate);
	}

	@Override
	protected void doLayout() {
		float f1;
		float pivotY;
		if (SHOW_DEBUG_QUAD) {
			this.myDebugQuad.setSize(200.0F, getHeight());
		}
		// The text fields exist only after doStageAdded, so layout is skipped while off stage.
		if (getStage() == null) {
			return;
		}
		int contentHeight = 0;
		contentHeight += (int)(this.myLeftTxt.getHeight());
		if (this.myIsDateVisible) {
			contentHeight += (int)(this.myDateTxt.getHeight());
		}
		int boxHeight;
		// An explicit height becomes the box that the content is centered in; otherwise the box is
		// the content itself.
		if (!(Float.isNaN(this.explicitHeight))) {
			boxHeight = (int)this.explicitHeight;
		} else {
			boxHeight = contentHeight;
		}
		StyledTextField column = this.myColumnTxt;
		// f1 first holds the am/pm width the centering must reserve; only a visible suffix in
		// AMPM_STYLE_EXPAND takes space.
		if ((this.myAmpmTxt.isVisible()) && (this.ampmStyle == AMPM_STYLE_EXPAND)) {
			f1 = this.myAmpmTxt.getWidth();
		} else {
			f1 = 0.0F;
		}
		// Spacing is proportional to the column glyph height
		float unit = column.getHeight() / 51.0F;
		// Example: a column 102 high gives unit 2, so ampmGap 8, digitGap 10 and shiftX 2.
		float ampmGap = 4.0F * unit;
		float digitGap = 5.0F * unit;
		float shiftX = unit * 1.0F;
		float f7 = column.getWidth();
		float halfColumnWidth = f7 / 2.0F;
		// The colon's pivot, offset by shiftX and ampmGap, is the point tickAnimate rotates it
		// around; setX and setY then place that pivot.
		float pivotX = (float)Math.floor(halfColumnWidth + shiftX);
		column.setPivotX(pivotX);
		float halfColumnHeight = column.getHeight() / 2.0F;
		pivotY = (float)Math.floor(halfColumnHeight + ampmGap);
		column.setPivotY(pivotY);
		// f7 is reused as the colon's center x. EXPAND centers the digits plus the suffix: width
		// 300, suffix 40 and gap 8 give (300 - 40 - 8) / 2 = 126. APPEND centers the digits alone.
		if (this.ampmStyle == AMPM_STYLE_EXPAND) {
			f7 = (this.actualWidth - f1 - ampmGap) / 2.0F;
		} else {
			f7 = this.actualWidth / 2.0F;
		}
		// Vertical middle of the time line inside the content, itself centered in the box height.
		f1 = boxHeight / 2.0F - contentHeight / 2 + this.myLeftTxt.getHeight() / 2.0F;
		column.setX((float)Math.floor(f7));
		column.setY((float)Math.floor(f1));
		// The hours end digitGap plus half the colon width left of the colon center, and the
		// minutes start the same distance to the right. Their pivotY of half the colon height lets
		// all three share the vertical anchor f1.
		this.myLeftTxt.setX((float)Math.floor(f7 - this.myLeftTxt.getWidth() - halfColumnWidth - digitGap));
		this.myLeftTxt.setY((float)Math.floor(f1));
		this.myLeftTxt.setPivotY((float)Math.floor(halfColumnHeight));
		this.myRightTxt.setX((float)Math.floor(f7 + halfColumnWidth + digitGap));
		this.myRightTxt.setY((float)Math.floor(f1));
		this.myRightTxt.setPivotY((float)Math.floor(halfColumnHeight));
		this.myAmpmTxt.getHeight();
		Vector<TextureSprite> glyphs = this.myAmpmTxt.getGlyphSprites();
		if (glyphs.size() != 0) {
			TextureSprite firstGlyph = glyphs.get(0);
			firstGlyph.getY();
			firstGlyph.getHeight();
		}
		// The suffix follows the minutes after ampmGap and is top-aligned with the content,
		// lowered by 2 * shiftX except at medium size.
		this.myAmpmTxt.setX((int)Math.floor(this.myRightTxt.getX() + this.myRightTxt.getWidth() + ampmGap));
		if (!(this.myIsMediumTimeSize)) {
			f7 = boxHeight / 2 - contentHeight / 2 + 2.0F * shiftX;
		} else {
			f7 = boxHeight / 2 - contentHeight / 2;
		}
		this.myAmpmTxt.setY((int)f7);
		if (this.myIsDateVisible) {
			// The date is centered horizontally, with its bottom on the bottom edge of the
			// centered content.
			this.myDateTxt.setX(getWidth() / 2.0F - this.myDateTxt.getWidth() / 2.0F);
			this.myDateTxt.setY(boxHeight / 2 + contentHeight / 2 - this.myDateTxt.getHeight());
		}
		// Without an explicit height the control adopts the content height and keeps the width it
		// was given.
		if (Float.isNaN(this.explicitHeight)) {
			setSizeInternal(this.actualWidth, contentHeight, false);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		ComponentHost host = getStage().getHost();
		host.getSchemeSignal().add(this.onSchemeChange);
		// Every subscription made here is removed again in doStageRemoved.
		this.myTickTimer.getTickSignal().add(this.tick);
		this.myMoment.changeSignal.add(this.onMomentChange);
		SystemContext.getInstance().changeListeners.add(this.onTimeFormatChange);
		if (Debug2.enabled) {
			DateUtil.changeSignal.add(this.onDebugGmtChange);
		}
		// The text fields are created on the first attachment and kept afterwards, so a later
		// attachment only reapplies fonts. At creation, the medium font is chosen from
		// myIsDateVisible alone.
		if (this.myLeftTxt == null) {
			Behavior behavior = host.getBehavior();
			FontSpec timeFont = behavior.getNormalFont();
			FontSpec ampmFont = behavior.getAmpmFont();
			if (this.myIsDateVisible) {
				timeFont = behavior.getMediumFont();
				ampmFont = timeFont;
			}
			this.myLeftTxt = new StyledTextField(timeFont);
			addChild(this.myLeftTxt);
			this.myColumnTxt = new StyledTextField(timeFont);
			addChild(this.myColumnTxt);
			this.myColumnTxt.setText(":");
			this.myRightTxt = new StyledTextField(timeFont);
			addChild(this.myRightTxt);
			this.myAmpmTxt = new StyledTextField(ampmFont);
			addChild(this.myAmpmTxt);
		} else {
			updateFontStyles();
		}
		// Both calls dereference the text fields, so they must come after the fields are created.
		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		getStage().getHost().getSchemeSignal().remove(this.onSchemeChange);
		// The text fields stay as children, so a later doStageAdded reuses them.
		this.myTickTimer.stop();
		this.myTimer.stop();
		this.myTickTimer.getTickSignal().remove(this.tick);
		this.myMoment.changeSignal.remove(this.onMomentChange);
		SystemContext.getInstance().changeListeners.remove(this.onTimeFormatChange);
		if (Debug2.enabled) {
			DateUtil.changeSignal.remove(this.onDebugGmtChange);
		}
		super.doStageRemoved();
	}

	/**
	 * Reads the hour field, which is null before the first doStageAdded; setShadow has the same
	 * precondition.
	 */
	public int getMaxHeight() {
		return (int)this.myLeftTxt.getHeight();
	}

	public boolean isAnimateColumn() {
		return this.myAnimateColumn;
	}

	public void setAnimateColumn(boolean value) {
		if (this.myAnimateColumn == value) {
			return;
		}
		this.myAnimateColumn = value;
		validateTickTimer();
	}

	public void setDateVisible(boolean value) {
		if (this.myIsDateVisible == value) {
			return;
		}
		this.myIsDateVisible = value;
		// Off stage the flag is only stored and takes effect when the control is next attached.
		if (getStage() == null) {
			return;
		}
		updateFontStyles();
		update();
	}

	public void setMediumTimeSize(boolean value) {
		if (this.myIsMediumTimeSize == value) {
			return;
		}
		this.myIsMediumTimeSize = value;
		if (getStage() == null) {
			return;
		}
		updateFontStyles();
		update();
	}

	public void setShadow(Shadow shadow) {
		this.myLeftTxt.setShadow(shadow);
		this.myColumnTxt.setShadow(shadow);
		this.myRightTxt.setShadow(shadow);
		this.myAmpmTxt.setShadow(shadow);
	}

	public void update() {
		TimeFormat clock = SystemContext.getInstance().getClock();
		long ms = this.myMoment.getMillis();
		this.myLeftTxt.setText(clock.formatHour(ms));
		// Minute of the hour: 3723000 ms is 62 whole minutes, and 62 % 60 = 2, which NumberPadder
		// then pads.
		int minute = (int)Math.floor(ms / 60000L) % 60;
		this.myRightTxt.setText(NumberPadder.pad(minute));
		boolean ampmVisible;
		if (this.showAmpm) {
			String str = clock.getAmPmString(ms);
			// An empty am/pm string from the clock hides the suffix; a non-empty one is lowercased
			// in the default locale.
			ampmVisible = !("".equals(str));
			if (ampmVisible) {
				this.myAmpmTxt.setText(str.toLowerCase(Locale.getDefault()));
			}
		} else {
			ampmVisible = false;
		}
		this.myAmpmTxt.setVisible(ampmVisible);
		if (this.myIsDateVisible) {
			// The date field is created lazily on the first update with the date shown, using the
			// host's date font.
			if (this.myDateTxt == null) {
				ComponentHost host = getStage().getHost();
				Behavior  behavior = host.getBehavior();
				FontSpec dateFont = behavior.getDateFont();
				this.myDateTxt = new StyledTextField(dateFont);
				addChild(this.myDateTxt);
			}
			String language = LocaleManager.getLanguageCode(LocaleManager.getLocale());
			String dayOfMonth = "" + DateUtil.getDayOfMonth(ms);
			int month = DateUtil.getMonth(ms);
			String monthName = DateNames.getShortMonthNames().get(month);
			// The month indexes the short names directly, while the day of week is shifted down by
			// one before indexing the two-letter names.
			String dayName = DateNames.getTwoLetterDayNames().get(DateUtil.getDayOfWeek(ms) - 1);
			this.myDateTxt.setText(TimeFormatter.formatDate(dayName, monthName, dayOfMonth, language));
		}
		// Once created, the date field stays a child and is only hidden when the date is turned
		// off.
		if (this.myDateTxt != null) {
			this.myDateTxt.setVisible(this.myIsDateVisible);
		}
		updateTextColor();
		// invalidate then validate lays the control out at once, since doLayout's positions depend
		// on the new text widths.
		invalidate();
		validate();
	}
}
