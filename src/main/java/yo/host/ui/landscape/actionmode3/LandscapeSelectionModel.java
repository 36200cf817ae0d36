package yo.host.ui.landscape.actionmode3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.events.ObservableValue;

import rs.lib.mp.locale.LocaleManager;

import yo.host.ui.landscape.actionmode2.ActionModeItem;
import yo.host.ui.landscape.actionmode.model.LandscapeSummary;

public final class LandscapeSelectionModel {
   public boolean changeEnabled;
   public boolean changed;
   private int index;
   private Function0<Unit> pendingCallback;
   public final ObservableValue<LandscapeSummary> infoFlow;
   public final ObservableValue<ActionModeItem> stateFlow;
   /**
    * Used as the first label; starts empty.
    */
   public String title;
   public boolean userSelected;

   static {
      new LandscapeSelectionModel.Companion((DefaultConstructorMarker)null);
   }

   public LandscapeSelectionModel() {
      this.title = "";
      this.infoFlow = new ObservableValue((Object)null, 1, (DefaultConstructorMarker)null);
      this.stateFlow = new ObservableValue((Object)null, 1, (DefaultConstructorMarker)null);
   }

   private final CharSequence[] getLabels() {
      return new CharSequence[]{(CharSequence)this.title, (CharSequence)LocaleManager.getString("Everywhere I go")};
   }

   /**
    * selected mirrors changeEnabled. publishInfo then sets the title unconditionally, so the
    * summary always carries the label.
    */
   private final LandscapeSummary buildInfo() {
      LandscapeSummary summary = new LandscapeSummary();
      boolean enabled = this.changeEnabled;
      summary.selected = enabled;
      if(enabled) {
         summary.title = this.getSelectedLabel();
      }

      return summary;
   }

   private final String getSelectedLabel() {
      CharSequence[] labels = this.getLabels();
      CharSequence label;
      // Index 0 maps to the title; any other value, including a negative one, maps to the second
      // label.
      if(this.index == 0) {
         label = labels[0];
      } else {
         label = labels[1];
      }

      return label.toString();
   }

   private final void publishInfo() {
      LandscapeSummary summary = this.buildInfo();
      summary.title = this.getSelectedLabel();
      this.infoFlow.setValue(summary);
   }

   public final void reset() {
      this.infoFlow.removeAll();
      this.stateFlow.removeAll();
      this.pendingCallback = null;
   }

   public final int getIndex() {
      return this.index;
   }

   public final void confirm() {
      this.publishInfo();
      this.pendingCallback = null;
   }

   /**
    * Throws unless stateFlow holds an item, as after startChange. With index 0 and item.index 1,
    * changed becomes true, index becomes 1 and the summary is republished.
    */
   public final void completeChange() {
      Object value = this.stateFlow.getValue();
      if(value == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         ActionModeItem item = (ActionModeItem)value;
         int selectedIndex = item.index;
         item.changing = false;
         this.stateFlow.setValue(item);
         this.changed = this.index != selectedIndex;
         this.setIndex(selectedIndex);
         Function0<Unit> callback = this.pendingCallback;
         if(callback != null) {
            if(callback != null) {
               callback.invoke();
            }

            this.pendingCallback = null;
         }
      }
   }

   /**
    * keepChanging false means the next select ends the change.
    */
   public final void startChange() {
      ActionModeItem item = new ActionModeItem();
      item.changing = true;
      item.keepChanging = false;
      item.index = this.index;
      item.labels = this.getLabels();
      this.stateFlow.setValue(item);
   }

   public final void refresh() {
      this.publishInfo();
   }

   public final void setIndex(int index) {
      this.index = index;
      this.publishInfo();
   }

   /**
    * changed compares against the item's index, not this.index. With item.index 0, select(1) sets
    * changed, sets index to 1 and, because keepChanging is false, clears changing. When
    * keepChanging is true, item.index becomes 1 and changing stays true.
    */
   public final void select(int selectedIndex) {
      Object value = this.stateFlow.getValue();
      if(value == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         ActionModeItem item = (ActionModeItem)value;
         this.changed = item.index != selectedIndex;
         this.setIndex(selectedIndex);
         this.userSelected = true;
         boolean finished = !item.keepChanging;
         if(finished) {
            item.changing = false;
         }

         if(!finished && this.changed) {
            item.index = selectedIndex;
         }

         this.stateFlow.setValue(item);
         if(finished) {
            Function0<Unit> callback = this.pendingCallback;
            if(callback != null) {
               if(callback != null) {
                  callback.invoke();
               }

               this.pendingCallback = null;
            }
         }
      }
   }

   /**
    * Empty holder created once in the static block.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
