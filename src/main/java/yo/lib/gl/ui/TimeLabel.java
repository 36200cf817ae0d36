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
	 * Fires once a second from myTickTimer; re-validating recomputes the column state for the new
	 * second.
	 */
	private Listener<Event> tick = (Listener<Event>)event -> {
            update();
            validateTickTimer();

	};
	private Listener<Event> tickAnimate = new Listener<Event>()
        {
            @Override
            public void onEvent(Event event) {
                // One full turn of the column per second
                double t = (System.currentTimeMillis() - TimeLabel.this.myAnimateStartMs) / 1000.0F;
                TimeLabel.this.myColumnTxt.setRotation((float)(6.2831853071795862D * t));
            }
        };
	private Listener<Event> onTimeFormatChange = (Listener<Event>)event -> {
            update();

	};
	/**
	 * The change may arrive on another thread, so update runs through the control's thread
	 * controller.
	 */
	private Listener<Event> onDebugGmtChange = (Listener<Event>)event -> {
            getThreadController().post(() -> {
                TimeLabel.this.update();
            });
        };

	private Listener<Event> onMomentChange = (Listener<Event>)event -> {
            update();
            validateTickTimer();
        };

	private Listener<Event> onSchemeChange = (Listener<Event>)event -> updateTextColor();
	public boolean showAmpm = true;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;
	private boolean myAnimateColumn = true;
	private Moment myMoment;
	private Timer myTickTimer;

	public TimeLabel(Moment paramMoment) {
		this.myMoment = paramMoment;
		this.myTickTimer = new Timer(1000L);
	}

	// While animating, the column is hidden on odd seconds and spins on second 59
	private void updateColumn(int paramInt, boolean paramBoolean) {
		boolean bool = false;
		// Even seconds show the column. Only an odd second while animating hides or spins it.
		if (paramInt % 2 == 0) {
			bool = true;
		}
		if (!(bool) && !(paramBoolean)) {
			paramBoolean = true;
		} else {
			paramBoolean = false;
		}
		this.myColumnTxt.setVisible(true);
		this.myColumnTxt.setRotation(0.0F);
		// Any spin from the previous second is stopped and reset before deciding this second's
		// state.
		this.myTimer.stop();
		if (paramBoolean) {
			// Second 59 is odd, so on that second the column spins instead of being hidden.
			if (paramInt == 59) {
				this.myAnimateStartMs = System.currentTimeMillis();
				this.myTimer.start();
			} else {
				this.myColumnTxt.setVisible(false);
			}
		}
	}

	/**
	 * Date visible with medium size puts every part, am/pm included, in the medium font.
	 */
	private void updateFontStyles() {
		Behavior localBehavior = getStage().getHost().getBehavior();
		FontSpec localFontSpec1 = localBehavior.getNormalFont();
		FontSpec localFontSpec2 = localBehavior.getAmpmFont();
		if ((this.myIsDateVisible) && (this.myIsMediumTimeSize)) {
			localFontSpec2 = localFontSpec1 = localBehavior.getMediumFont();
		}
		this.myLeftTxt.setStyle(localFontSpec1);
		this.myColumnTxt.setStyle(localFontSpec1);
		this.myRightTxt.setStyle(localFontSpec1);
		this.myAmpmTxt.setStyle(localFontSpec2);
	}

	private void updateTextColor() {
		ComponentHost localComponentHost = getStage().getHost();
		int i = localComponentHost.getInt("color");
		// -1 means no color is set, and NaN alpha means no alpha is set; either way the current
		// value stays.
		if (i != -1) {
			this.myLeftTxt.setColor(i);
			this.myColumnTxt.setColor(i);
			this.myRightTxt.setColor(i);
			this.myAmpmTxt.setColor(i);
			// The date field is only created once a date has been shown, so it may still be null.
			if (this.myDateTxt != null) {
				this.myDateTxt.setColor(i);
			}
		}
		float f = localComponentHost.getFloat("alpha");
		if (!(Float.isNaN(f))) {
			this.myLeftTxt.setAlpha(f);
			this.myColumnTxt.setAlpha(f);
			this.myRightTxt.setAlpha(f);
			this.myAmpmTxt.setAlpha(f);
			if (this.myDateTxt != null) {
				this.myDateTxt.setAlpha(f);
			}
		}
	}

	private void validateTickTimer() {
		this.myTickTimer.stop();
		boolean bool;
		// The per-second tick runs only for a live moment with column animation on, and never in a
		// web build.
		if ((!(this.myMoment.isLive())) || (DebugLog.isWebBuild) || (!(this.myAnimateColumn))) {
			bool = false;
		} else {
			bool = true;
		}
		// Seconds within the current minute, 0..59; e.g. 125300 ms leaves 5300 ms, so 5.
		int i = (int)Math.floor(this.myMoment.getMs() % 60000L / 1000L);
		// With the tick disabled, updateColumn is told not to animate, so the column stays visible
		// and unrotated.
		updateColumn(i, !(bool));
		if (!(bool)) {
			return;
		}
		this.myTickTimer.start();
	}

	@Override
	protected void doInit() {
		if (SHOW_DEBUG_QUAD) {
			this.myDebugQuad = new BitmapSprite();
			this.myDebugQuad.setColor(-65536);
			addChild(this.myDebugQuad);
		}
		// About 60 frames per second for the column spin; this timer only runs during second 59.
		this.myTimer = new Timer(16L);
		this.myTimer.getTickSignal().add(this.tickAnimate);
	}

	@Override
	protected void doLayout() {
		float f1;
		float f2;
		if (SHOW_DEBUG_QUAD) {
			this.myDebugQuad.setSize(200.0F, getHeight());
		}
		// Text fields exist only after the control is added to a stage.
		if (getStage() == null) {
			return;
		}
		// Content height is the time line plus the date line when the date is shown.
		int m = 0;
		m += (int)(this.myLeftTxt.getHeight());
		if (this.myIsDateVisible) {
			m += (int)(this.myDateTxt.getHeight());
		}
		int k;
		if (!(Float.isNaN(this.explicitHeight))) {
			k = (int)this.explicitHeight;
		} else {
			k = m;
		}
		StyledTextField localStyledTextField = this.myColumnTxt;
		// Only the expanded am/pm style takes width from the centered block, and only while
		// visible.
		if ((this.myAmpmTxt.isVisible()) && (this.ampmStyle == AMPM_STYLE_EXPAND)) {
			f1 = this.myAmpmTxt.getWidth();
		} else {
			f1 = 0.0F;
		}
		// Spacing is proportional to the column glyph height
		float f3 = localStyledTextField.getHeight() / 51.0F;
		float f4 = 4.0F * f3;
		float f5 = 5.0F * f3;
		float f6 = f3 * 1.0F;
		float f7 = localStyledTextField.getWidth();
		float f9 = f7 / 2.0F;
		// Pivot sits near the glyph center so rotation spins the column in place.
		float f8 = (float)Math.floor(f9 + f6);
		localStyledTextField.setPivotX(f8);
		float f11 = localStyledTextField.getHeight() / 2.0F;
		f2 = (float)Math.floor(f11 + f4);
		localStyledTextField.setPivotY(f2);
		if (this.ampmStyle == AMPM_STYLE_EXPAND) {
			// Centre of the time, shifted left by half the am/pm width plus its gap so the whole
			// block is centered.
			f7 = (this.actualWidth - f1 - f4) / 2.0F;
		} else {
			f7 = this.actualWidth / 2.0F;
		}
		// Vertical middle of the time line inside the content, itself centered in the height k.
		f1 = k / 2.0F - m / 2 + this.myLeftTxt.getHeight() / 2.0F;
		localStyledTextField.setX((float)Math.floor(f7));
		localStyledTextField.setY((float)Math.floor(f1));
		this.myLeftTxt.setX((float)Math.floor(f7 - this.myLeftTxt.getWidth() - f9 - f5));
		this.myLeftTxt.setY((float)Math.floor(f1));
		this.myLeftTxt.setPivotY((float)Math.floor(f11));
		this.myRightTxt.setX((float)Math.floor(f7 + f9 + f5));
		this.myRightTxt.setY((float)Math.floor(f1));
		this.myRightTxt.setPivotY((float)Math.floor(f11));
		this.myAmpmTxt.getHeight();
		Vector<TextureSprite> localArrayList = this.myAmpmTxt.getGlyphSprites();
		if (localArrayList.size() != 0) {
			TextureSprite localTextureSprite1 = localArrayList.get(0);
			localTextureSprite1.getY();
			localTextureSprite1.getHeight();
		}
		// The am/pm text goes right after the minutes, one gap over.
		this.myAmpmTxt.setX((int)Math.floor(this.myRightTxt.getX() + this.myRightTxt.getWidth() + f4));
		if (!(this.myIsMediumTimeSize)) {
			f7 = k / 2 - m / 2 + 2.0F * f6;
		} else {
			f7 = k / 2 - m / 2;
		}
		this.myAmpmTxt.setY((int)f7);
		if (this.myIsDateVisible) {
			this.myDateTxt.setX(getWidth() / 2.0F - this.myDateTxt.getWidth() / 2.0F);
			this.myDateTxt.setY(k / 2 + m / 2 - this.myDateTxt.getHeight());
		}
		// Without an explicit height the control takes on its content height.
		if (Float.isNaN(this.explicitHeight)) {
			setSizeInternal(this.actualWidth, m, false);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		ComponentHost localComponentHost = getStage().getHost();
		localComponentHost.getSchemeSignal().add(this.onSchemeChange);
		this.myTickTimer.getTickSignal().add(this.tick);
		this.myMoment.changeSignal.add(this.onMomentChange);
		SystemContext.getInstance().changeListeners.add(this.onTimeFormatChange);
		if (Debug2.enabled) {
			DateUtil.changeSignal.add(this.onDebugGmtChange);
		}
		// Fields are created once, on the first stage add; later adds only restyle them.
		if (this.myLeftTxt == null) {
			Behavior localBehavior = localComponentHost.getBehavior();
			FontSpec localFontSpec = localBehavior.getNormalFont();
			FontSpec localFontSpec2 = localBehavior.getAmpmFont();
			// Here a visible date alone picks the medium font, without checking the medium-size
			// flag.
			if (this.myIsDateVisible) {
				localFontSpec = localBehavior.getMediumFont();
				localFontSpec2 = localFontSpec;
			}
			this.myLeftTxt = new StyledTextField(localFontSpec);
			addChild(this.myLeftTxt);
			this.myColumnTxt = new StyledTextField(localFontSpec);
			addChild(this.myColumnTxt);
			this.myColumnTxt.setText(":");
			this.myRightTxt = new StyledTextField(localFontSpec);
			addChild(this.myRightTxt);
			this.myAmpmTxt = new StyledTextField(localFontSpec2);
			addChild(this.myAmpmTxt);
		} else {
			updateFontStyles();
		}
		// Timer state must be settled before update reads the time again.
		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		// Every listener added in doStageAdded is removed here so nothing is left holding this
		// control.
		getStage().getHost().getSchemeSignal().remove(this.onSchemeChange);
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

	public int getMaxHeight() {
		return (int)this.myLeftTxt.getHeight();
	}

	public boolean isAnimateColumn() {
		return this.myAnimateColumn;
	}

	public void setAnimateColumn(boolean paramBoolean) {
		if (this.myAnimateColumn == paramBoolean) {
			return;
		}
		this.myAnimateColumn = paramBoolean;
		validateTickTimer();
	}

	/**
	 * Off stage only the flag is stored; fonts and text refresh on the next stage add.
	 */
	public void setDateVisible(boolean paramBoolean) {
		if (this.myIsDateVisible == paramBoolean) {
			return;
		}
		this.myIsDateVisible = paramBoolean;
		if (getStage() == null) {
			return;
		}
		updateFontStyles();
		update();
	}

	public void setMediumTimeSize(boolean paramBoolean) {
		if (this.myIsMediumTimeSize == paramBoolean) {
			return;
		}
		this.myIsMediumTimeSize = paramBoolean;
		if (getStage() == null) {
			return;
		}
		updateFontStyles();
		update();
	}

	public void setShadow(Shadow paramShadow) {
		// Needs the text fields, so only valid after the control has been on a stage.
		this.myLeftTxt.setShadow(paramShadow);
		this.myColumnTxt.setShadow(paramShadow);
		this.myRightTxt.setShadow(paramShadow);
		this.myAmpmTxt.setShadow(paramShadow);
	}

	public void update() {
		TimeFormat localTimeFormat = SystemContext.getInstance().getClock();
		long l = this.myMoment.getMillis();
		this.myLeftTxt.setText(localTimeFormat.formatHour(l));
		// Minutes within the hour, e.g. 3725000 ms gives 62 minutes, so 2.
		int k = (int)Math.floor(l / 60000L) % 60;
		this.myRightTxt.setText(NumberPadder.pad(k));
		boolean bool;
		if (this.showAmpm) {
			String str = localTimeFormat.getAmPmString(l);
			// An empty string means the clock format has no am/pm, so the am/pm text is hidden.
			bool = !("".equals(str));
			if (bool) {
				this.myAmpmTxt.setText(str.toLowerCase(Locale.getDefault()));
			}
		} else {
			bool = false;
		}
		this.myAmpmTxt.setVisible(bool);
		if (this.myIsDateVisible) {
			// The date field is created on first use from the host's date font.
			if (this.myDateTxt == null) {
				ComponentHost host = getStage().getHost();
				Behavior  localBehavior = host.getBehavior();
				FontSpec localFontSpec = localBehavior.getDateFont();
				this.myDateTxt = new StyledTextField(localFontSpec);
				addChild(this.myDateTxt);
			}
			String str1 = LocaleManager.getLanguageCode(LocaleManager.getLocale());
			String str2 = "" + DateUtil.getDayOfMonth(l);
			int m = DateUtil.getMonth(l);
			String str3 = (String) DateNames.getShortMonthNames().get(m);
			// Day of week from DateUtil starts at 1, while the name list index starts at 0.
			String str4 = (String) DateNames.getTwoLetterDayNames().get(DateUtil.getDayOfWeek(l) - 1);
			String str5 = TimeFormatter.formatDate(str4, str3, str2, str1);
			this.myDateTxt.setText(str5);
		}
		if (this.myDateTxt != null) {
			this.myDateTxt.setVisible(this.myIsDateVisible);
		}
		updateTextColor();
		// Text changes can change sizes, so layout is redone at once.
		invalidate();
		validate();
	}
}
