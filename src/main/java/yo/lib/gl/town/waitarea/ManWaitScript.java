/*
 * Counts a timeout down by tick deltas and finishes itself when it runs out. The timeout must be
 * set before start, because doStart copies it into the countdown.
 */
package yo.lib.gl.town.waitarea;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

public final class ManWaitScript extends ManScript {
   private long timeoutMs = 10000L;
   private long myTimeoutTimer = -1L;

   public ManWaitScript(Man man) {
      super(man);
   }

   @Override
   protected void doStart() {
      this.myTimeoutTimer = this.timeoutMs;
   }

   @Override
   protected void doTick(long dt) {
      long timer = this.myTimeoutTimer;
      // -1 marks the countdown as idle, so finish fires only once; with a timeout of 100 and ticks
      // of 60, it fires on the second tick at -20.
      if (timer != -1L && (this.myTimeoutTimer = timer - dt) < 0L) {
         this.myTimeoutTimer = -1L;
         this.finish();
      }

   }

   public final long getTimeoutMs() {
      return this.timeoutMs;
   }

   public final void setTimeoutMs(long timeoutMs) {
      this.timeoutMs = timeoutMs;
   }
}
