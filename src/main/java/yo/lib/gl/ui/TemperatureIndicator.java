/*
 * Skinned label that shows the current temperature from a moment model, formatted by WeatherUtil,
 * with an optional expand mark near the lower left corner. While on stage it listens to moment
 * model changes, unit system changes and the host's color scheme. These refresh either the text or
 * only its color. Layout centers the text and places the mark, and the skin switches between the
 * default and a transparent one. Showing the expand hint starts a 16 ms timer that pulses the
 * mark's alpha.
 */
package yo.lib.gl.ui;

import app.events.BaseEvent;
import app.events.Signal;
import app.events.ValueEvent;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import app.units.UnitManager;

import app.landscape2.Engine;

import rs.lib.gl.control.SkinnedComponent;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.ComponentHost;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends SkinnedComponent {
   /**
    * Must be set before doInit runs, since doInit creates the text field with it.
    */
   public FontSpec fontStyle;
   private StyledTextField myTxt;
   private DisplayObject myExpandMark;
   private Timer myHighlightTimer;
   private boolean myIsExpandHintVisible;
   private Listener onMomentModelChange = (Listener<Event>)((event) -> {
      MomentModelDelta delta = (MomentModelDelta)((ValueEvent)event).value;
      // Only full or weather deltas reformat the text; other deltas are ignored.
      if (delta.all || delta.weather) {
         this.update();
      }
   });
   /**
    * Unit changes are posted to the component's thread controller, so update runs there and not on
    * the thread that dispatched the change.
    */
   private Listener onUnitSystemChange = (Listener<Event>)((event) -> this.getThreadController().post(() -> {
      this.update();
      return null;
   }));
   private Listener onSchemeChange = new Listener<Event>() {
      @Override
      public final void onEvent(Event it) {
         TemperatureIndicator.this.updateColor();
      }
   };
   private Listener tickHighlight = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         BaseEvent baseEvent = (BaseEvent)event;
         if (TemperatureIndicator.this.myIsExpandHintVisible && TemperatureIndicator.this.myExpandMark != null) {
            // Alpha follows a triangle wave over myHighlightPeriod: abs(phase - 0.5) * 2 goes from
            // 1 down to 0 and back up. A time of 375 in a 1500 period gives phase 0.25 and alpha
            // 0.5.
            TemperatureIndicator.this.myExpandMark.setAlpha(Math.abs((float)(TemperatureIndicator.this.myHighlightTimer.getTime() % (long)TemperatureIndicator.this.myHighlightPeriod) / (float)TemperatureIndicator.this.myHighlightPeriod - 0.5F) * 2.0F * 1.0F);
         }
      }
   };
   public Signal onExpandableChange = new Signal();
   private MomentModel myMomentModel;
   private boolean myIsExpandable = false;
   private boolean myIsTransparent = false;
   private DisplayObjectContainer myTransparentSkin;
   private int myHighlightPeriod = 1500;

   public TemperatureIndicator(MomentModel momentModel) {
      super(null);
      this.myMomentModel = momentModel;
      this.name = "TemperatureIndicator";
   }

   /**
    * Reads myTxt, so doInit must have run first; doStageAdded calls this after attaching its
    * listeners.
    */
   private void update() {
      String s = WeatherUtil.formatTemperature(this.myMomentModel.weather, false);
      this.myTxt.setText(s);
      this.updateColor();
      DisplayObject expandMark = this.myExpandMark;
      if (expandMark != null) {
         expandMark.setVisible(this.myIsExpandable);
      }

      this.invalidate();
   }

   private void updateColor() {
      ComponentHost host = this.getStage().getComponentHost();
      int color = host.getInt("color");
      float alpha = host.getFloat("alpha");
      this.myTxt.setColor(color);
      this.myTxt.setAlpha(alpha);
      this.myExpandMark.setColor(16777215);
      // While the hint pulses, tickHighlight sets the mark's alpha, so the scheme alpha is applied
      // only when the hint is hidden.
      if (!this.myIsExpandHintVisible) {
         this.myExpandMark.setAlpha(alpha);
      }

   }

   @Override
   protected void doDispose() {
      super.doDispose();
      // The timer is created lazily by setExpandHintVisible, so it may still be null here.
      if (this.myHighlightTimer != null) {
         this.myHighlightTimer.dispose();
         this.myHighlightTimer = null;
      }

   }

   @Override
   protected void doInit() {
      this.myTxt = new StyledTextField(this.fontStyle);
      this.addChild(this.myTxt);
      this.myExpandMark = new TextureSprite(Engine.getInstance().uiAtlas.getRegion("expand-mark"));
      this.myExpandMark.setColor(16777215);
      this.myExpandMark.setVisible(false);
      this.addChild(this.myExpandMark);
   }

   @Override
   protected void doLayout() {
      if (this.getStage() != null) {
         // A pending skin change is applied first, so the sizing at the end reaches the current
         // skin.
         if (this.myIsInvalidSkin) {
            this.updateSkin();
         }

         StyledTextField txt = this.myTxt;
         txt.setX((float)Math.floor(this.getWidth() / 2.0F - txt.getWidth() / 2.0F));
         txt.setY((float)Math.floor(this.getHeight() / 2.0F - txt.getHeight() / 2.0F));
         // The mark is inset 4 UI-scaled pixels from the left and bottom edges; at scale 2 that is
         // 8 pixels.
         float space = this.getStage().getComponentHost().getUiScale() * 4.0F;
         this.myExpandMark.setX((int)space);
         DisplayObject mark = this.myExpandMark;
         mark.setY((int)(this.actualHeight - DisplayUtil.INSTANCE.getObjectHeight(mark) - space));
         DisplayUtil.INSTANCE.setSize2(this.mySkin, this.actualWidth, this.actualHeight);
      }
   }

   @Override
   protected DisplayObject doPickSkin() {
      DisplayObject defaultSkin = this.myDefaultSkin;
      return this.myIsTransparent ? this.myTransparentSkin : defaultSkin;
   }

   @Override
   protected void doStageAdded() {
      super.doStageAdded();
      // The three listeners added here are removed again in doStageRemoved.
      this.getStage().getComponentHost().getOnSchemeChange().add(this.onSchemeChange);
      this.myMomentModel.onChange.add(this.onMomentModelChange);
      UnitManager.getInstance().onChange.add(this.onUnitSystemChange);
      this.update();
   }

   @Override
   protected void doStageRemoved() {
      super.doStageRemoved();
      this.getStage().getComponentHost().getOnSchemeChange().removeListener(this.onSchemeChange);
      this.myMomentModel.onChange.removeListener(this.onMomentModelChange);
      UnitManager.getInstance().onChange.removeListener(this.onUnitSystemChange);
   }

   public StyledTextField getTxt() {
      return this.myTxt;
   }

   public boolean isExpandable() {
      return this.myIsExpandable;
   }

   public void setExpandHintVisible(boolean mode) {
      if (this.myIsExpandHintVisible != mode) {
         this.myIsExpandHintVisible = mode;
         // The timer is created once and started on every change of mode; tickHighlight checks the
         // flag itself, so alpha pulses only while the hint is visible.
         if (this.myHighlightTimer == null) {
            this.myHighlightTimer = new Timer(16L);
            this.myHighlightTimer.getOnTick().add(this.tickHighlight);
         }

         this.myHighlightTimer.start();
      }
   }

   public void setExpandable(boolean value) {
      if (this.myIsExpandable != value) {
         this.myIsExpandable = value;
         DisplayObject expandMark = this.myExpandMark;
         if (expandMark != null) {
            expandMark.setVisible(value);
         }

         this.invalidateSkin();
         // Listeners get a null payload and must read isExpandable for the new value.
         this.onExpandableChange.dispatch((Object)null);
      }
   }

   public void setTransparent(boolean value) {
      if (this.myIsTransparent != value) {
         this.myIsTransparent = value;
         this.invalidateSkin();
      }
   }

   public void setTransparentSkin(DisplayObjectContainer container) {
      if (this.myTransparentSkin != container) {
         this.myTransparentSkin = container;
         this.invalidateSkin();
      }
   }
}
