/*
 * Tracks the random landscape being shown, the one already downloaded to show next, and when to
 * switch between them, and persists this to JSON. seeCurrent marks the current landscape seen,
 * sets a switch time and, when no next id exists, schedules a WorkManager download. onNextReady
 * records the downloaded id. Both then call updateSwitch, which switches at once or arms a Timer
 * whose tick calls switchLandscape. Setters mark the host dirty only once restore has set loaded,
 * and callers follow up with host.saveIfDirty.
 */
package yo.host;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;

import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.model.HostModel;

public final class RandomLandscapeManager {
   /**
    * Number of switches done; incremented in switchLandscape and persisted.
    */
   private long counter;
   private String currentId;
   /**
    * Switching is allowed only after the current landscape has been seen; scheduleSwitch and
    * switchLandscape throw otherwise.
    */
   private boolean currentSeen;
   /**
    * Previously shown ids, oldest first, kept to historyLimit entries by switchLandscape.
    */
   private final ArrayList<String> history;
   private final int historyLimit;
   private RandomLocationController host;
   private String nextId;
   /**
    * Absolute time from DateUtil.now() before which the next download should not start; set on
    * each timer tick, zero means download immediately.
    */
   private long nextLoadTime;
   /**
    * False until restore has applied the current and next ids; every setter checks it before
    * calling host.markDirty.
    */
   private boolean loaded;
   /**
    * Scheduled switch time, compared against DateUtil.getLocalTimezoneOffset(); zero means none is
    * set.
    */
   private long switchLocalTime;
   
   /**
    * Switch interval: one day by default, one minute in development builds for the store types
    * start allows.
    */
   private long switchDelayMs;
   
   /**
    * Created with a one-day delay; scheduleSwitch replaces the delay before every start.
    */
   private final Timer switchTimer;
   
   private final RandomLandscapeManager.SwitchTickListener tickListener;
   
   /**
    * Downloads since the switch time last moved to another day; a count above 2 is reported
    * outside development.
    */
   private long todayDownloadCount;
   
   /**
    * Dispatched with a null payload after each switch, once the new state has been saved.
    */
   public final Signal<Event> switchEvent;
   
   /**
    * Returns how long to wait before the next download: 0 when no nextLoadTime is set or it has
    * passed, the remaining time when it is within a day, and switchDelayMs after reporting an
    * error when it is further away. Example: nextLoadTime 30 minutes ahead gives 1800000.
    */
   private final long computeNextLoadDelay() {
      if (DateUtil.isZero(this.nextLoadTime)) {
         return 0L;
      } else {
         long now = DateUtil.now();
         long delayMs = this.nextLoadTime - now;
         if (delayMs < 0L) {
            return 0L;
         } else if (delayMs > 86400000L) {
            ErrorLogger.ErrorLog.logKeyValue("delayMs", delayMs);
            ErrorLogger.ErrorLog.logException(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
            return this.switchDelayMs;
         } else {
            return delayMs;
         }
      }
   }
   
   /**
    * Integer division rounds (switchDelayMs plus the getLocalTimezoneOffset value) down to a
    * multiple of switchDelayMs, the first interval boundary after that value. With a one-day delay
    * and a value of 3600000: (86400000 + 3600000) / 86400000 = 1, so the result is 86400000.
    */
   private final long findNextSwitchTime() {
      long result = (this.switchDelayMs + DateUtil.getLocalTimezoneOffset()) / this.switchDelayMs * this.switchDelayMs;
      Log2.log("findNextSwitchLocalTime(), result=" + DateUtil.toDisplayString(result) + ", myLandscapeSwitchDelayMs=" + this.switchDelayMs);
      return result;
   }
   
   private final void updateSwitch() {
      StringBuilder message = new StringBuilder();
      message.append("random-landscape updateSwitch(), switchLocalTime=");
      message.append(DateUtil.toDisplayString(this.switchLocalTime));
      message.append(", currentSeen=");
      message.append(this.currentSeen);
      message.append(", nextId=");
      message.append(this.nextId);
      Log2.log(message.toString());
      // Nothing happens until the current landscape has been seen and a next landscape is ready.
      if (this.currentSeen) {
         if (this.nextId != null) {
            if (DateUtil.isZero(this.switchLocalTime)) {
               Log2.log("random-landscape.updateLandscape() before switchLandscape(), because switchLocalTime is NaN");
               this.switchLandscape();
            } else {
               // The remaining time is switchLocalTime minus the same getLocalTimezoneOffset value
               // that findNextSwitchTime and isSwitchDue use.
               long delta = this.switchLocalTime;
               long now = DateUtil.getLocalTimezoneOffset();
               delta -= now;
               // Zero or negative means the switch time has been reached, so the switch happens
               // now instead of through the timer.
               if (delta <= 0L) {
                  message = new StringBuilder();
                  message.append("random-landscape.updateLandscape() before switchLandscape(), because delta is negative, delta=");
                  message.append(delta);
                  Log2.log(message.toString());
                  this.switchLandscape();
               } else {
                  long delay = delta;
                  // A wait over one day is reported and cut to one day, so the timer fires and
                  // switches after at most a day.
                  if (delta > 86400000L) {
                     ErrorLogger.ErrorLog.logException(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
                     delay = 86400000L;
                  }
                  this.scheduleSwitch(delay);
               }
            }
         }
      }
   }
   
   public final String getCurrentId() {
      return this.currentId;
   }
   
   public final ArrayList<String> getHistory() {
      return this.history;
   }
   
   public final String getNextId() {
      return this.nextId;
   }
   
   public final boolean isCurrentSeen() {
      return this.currentSeen;
   }
   
   /**
    * Strict comparison, so a time exactly equal to the reference is not yet due here, while
    * updateSwitch already switches on equality.
    */
   public final boolean isSwitchDue() {
      return this.switchLocalTime - DateUtil.getLocalTimezoneOffset() < 0L;
   }
   
   /**
    * Receives the id of a freshly downloaded landscape: stores it as next, counts the download,
    * saves, and lets updateSwitch switch now or schedule the switch.
    */
   public final void onNextReady(String landscapeId) {
      StringBuilder message = new StringBuilder();
      message.append("random-landscape onNextReady(), landscapeId=");
      message.append(landscapeId);
      Log2.log(message.toString());
      this.setNextId(landscapeId);
      this.setTodayDownloadCount(this.todayDownloadCount + 1L);
      if (!Debug2.development) {
         long downloadCount = this.todayDownloadCount;
         // The third download under the same switch day is reported; the count resets when
         // setSwitchLocalTime moves to another day.
         if (downloadCount > 2L) {
            ErrorLogger.ErrorLog.logKeyValue("todayLandscapeDownloadCount", downloadCount);
            ErrorLogger.ErrorLog.logException(new IllegalStateException("Too many landscape downloads today"));
         }
      }
      this.host.saveIfDirty();
      this.updateSwitch();
   }
   
   /**
    * Main thread only. Schedules a download when nothing is queued as next, marks the current
    * landscape seen and, on that first sighting, starts the switch clock if no time is set.
    * Returns the current id.
    */
   public final String seeCurrent() {
      SystemContext.getInstance().checkMainThread();
      StringBuilder message = new StringBuilder();
      message.append("random-landscape.seeCurrent(), currentId=");
      message.append(this.currentId);
      message.append(", wasSeen=");
      message.append(this.currentSeen);
      message.append(", MpDebug.development=");
      message.append(Debug2.development);
      Log2.log(message.toString());
      if (this.nextId == null) {
         long nextLoadDelay = this.computeNextLoadDelay();
         message = new StringBuilder();
         message.append("random-landscape.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=");
         message.append((float)nextLoadDelay / 1000.0F);
         Log2.log(message.toString());
         this.scheduleNextDownloadWorker(nextLoadDelay);
      }
      if (!this.currentSeen) {
         this.setCurrentSeen(true);
         if (DateUtil.isZero(this.switchLocalTime)) {
            this.setSwitchLocalTime(this.findNextSwitchTime());
         }
      }
      this.host.saveIfDirty();
      this.updateSwitch();
      return this.currentId;
   }
   
   /**
    * Shortens the interval for development builds, subscribes the tick listener, and resumes
    * switching through updateSwitch only when a next id is already known.
    */
   public final void start() {
      if (Debug2.development && StoreSettings.store != HostModel.StoreType.HUAWEI) {
         this.switchDelayMs = 60000L;
      }
      this.switchTimer.getTickSignal().add(this.tickListener);
      if (this.nextId == null) {
         return;
      }
      this.updateSwitch();
   }
   
   /**
    * Main thread only; requires the current landscape seen and a next id. Promotes next to
    * current, bumps counter, clears seen and next, stops any running timer and sets a new switch
    * time. State is saved before switchEvent fires, then the next download is scheduled from the
    * nextLoadTime the tick listener may have set.
    */
   public final void switchLandscape() {
      SystemContext.getInstance().checkMainThread();
      StringBuilder message = new StringBuilder();
      message.append("random-landscape switchLandscape() selecting ");
      message.append(this.nextId);
      message.append(", old=");
      message.append(this.currentId);
      Log2.log(message.toString());
      StringBuilder tag = new StringBuilder();
      tag.append("random-landscape");
      tag.append("");
      Log2.log(tag.toString());
      if (this.currentSeen) {
         // Removing before adding keeps each id once, at its newest position: history [a, b, c]
         // with current b becomes [a, c, b].
         this.history.remove(this.currentId);
         this.history.add(this.currentId);
         if (this.history.size() > this.historyLimit) {
            this.history.remove(0);
         }
         String newId = this.nextId;
         if (newId != null) {
            this.setCurrentId(newId);
            this.setCounter(this.counter + 1L);
            this.setCurrentSeen(false);
            this.setNextId(null);
            if (this.switchTimer.isRunning()) {
               this.switchTimer.stop();
            }
            this.setSwitchLocalTime(this.findNextSwitchTime());
            this.host.saveIfDirty();
            this.switchEvent.dispatch(null);
            this.scheduleNextDownloadWorker(this.computeNextLoadDelay());
         } else {
            throw new IllegalStateException("nextId is null unexpectedly");
         }
      } else {
         throw new IllegalStateException("current is not seen yet");
      }
   }
   
   /**
    * Moving the switch time to a different day number resets the daily download count.
    */
   private final void setSwitchLocalTime(long value) {
      if (this.switchLocalTime != value) {
         if (DateUtil.dayNumber(this.switchLocalTime) != DateUtil.dayNumber(value)) {
            this.setTodayDownloadCount(0L);
         }
         this.switchLocalTime = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   private final void setTodayDownloadCount(long value) {
      if (this.todayDownloadCount != value) {
         this.todayDownloadCount = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   /**
    * Reads what save writes. A current node without an id throws; a missing current node keeps the
    * constructor's default id. nextId is cleared first so a missing next node leaves none. loaded
    * becomes true before counter, switch time and download count are applied, so those setters can
    * mark the host dirty.
    */
   public final void restore(JSONObject json) throws JSONException {
      JSONObject currentNode = JsonUtil.getObject(json, "current");
      if (currentNode != null) {
         String id = JsonUtil.getString(currentNode, "id");
         if (id != null) {
            this.setCurrentId(id);
            boolean seen = JsonUtil.getBool(currentNode, "seen");
            this.setCurrentSeen(seen);
         } else {
            throw new IllegalStateException("current id is null");
         }
      }
      this.setNextId(null);
      JSONObject nextNode = JsonUtil.getObject(json, "next");
      if (nextNode != null) {
         this.setNextId(JsonUtil.getString(nextNode, "id"));
      }
      this.loaded = true;
      this.setCounter(JsonUtil.getLongOrDefault(json, "counter", 0L));
      this.setSwitchLocalTime(DateUtil.parseDateTime(JsonUtil.getString(json, "switchLocalTime")));
      this.setTodayDownloadCount(JsonUtil.getLongOrDefault(json, "todayLandscapeDownloadCount", 0L));
      this.readHistory(json);
   }
   
   public final void setCurrentId(String value) {
      // Objects.equals lets either id be null without throwing.
      if (!Objects.equals(this.currentId, value)) {
         this.currentId = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   public final void setNextId(String value) {
      if (!Objects.equals(this.nextId, value)) {
         this.nextId = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   public final long getCounter() {
      return this.counter;
   }
   
   private final void setCurrentSeen(boolean value) {
      if (this.currentSeen != value) {
         this.currentSeen = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   /**
    * Requires the current landscape seen. Reset comes before start so the countdown restarts from
    * the new delay even if the timer was already running.
    */
   private final void scheduleSwitch(long delayMs) {
      if (this.currentSeen) {
         StringBuilder message = new StringBuilder();
         message.append("random-landscape scheduleSwitch(), delay.sec=");
         message.append((float)delayMs / 1000.0F);
         Log2.log(message.toString());
         message = new StringBuilder();
         message.append("random-landscape");
         message.append("");
         Log2.log(message.toString());
         this.switchTimer.setDelay(delayMs);
         this.switchTimer.reset();
         this.switchTimer.start();
      } else {
         throw new IllegalStateException("current is not seen yet");
      }
   }
   
   public final void setCounter(long value) {
      if (this.counter != value) {
         this.counter = value;
         if (this.loaded) {
            this.host.markDirty();
         }
      }
   }
   
   /**
    * Main thread only. Enqueued as unique work under one name with REPLACE, so a new call replaces
    * any pending download request instead of queuing a second one. Development builds add a linear
    * 10-second retry backoff.
    */
   public final void scheduleNextDownloadWorker(long delayMs) {
      SystemContext.getInstance().checkMainThread();
      StringBuilder message = new StringBuilder();
      message.append("random-landscape scheduleNextDownloadWorker(), initialDelay.sec=");
      message.append((float)delayMs / 1000.0F);
      Log2.log(message.toString());
      message = new StringBuilder();
      message.append("random-landscape");
      message.append("");
      Log2.log(message.toString());
      WorkRequest.Builder builder = DownloadRandomLandscapeWorker.COMPANION.createWorkRequest();
      if (Debug2.development) {
         BackoffPolicy backoffPolicy = BackoffPolicy.LINEAR;
         TimeUnit backoffUnit = TimeUnit.SECONDS;
         long backoffDelay = 10L;
         builder.setBackoffCriteria(backoffPolicy, backoffDelay, backoffUnit);
      }
      TimeUnit delayUnit = TimeUnit.MILLISECONDS;
      builder.setInitialDelay(delayMs, delayUnit);
      SystemContext systemContext = SystemContext.getInstance();
      WorkManager.getInstance(systemContext.getContext()).enqueueUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest)builder.build()).getResult();
   }
   
   /**
    * Omits the current node while the id still equals the constructor's default, and removes next
    * when there is none, so restore then yields the default current id and a null next id.
    */
   public final void save(JSONObject parent) {
      JSONObject node;
      if (!Objects.equals(this.currentId, "http://landscape.example/l/2469")) {
         node = JsonUtil.getObject(parent, "current", true);
         if (node == null) {
            throw new IllegalStateException("node is null");
         }
         JsonUtil.putString(node, "id", this.currentId);
         JsonUtil.putBoolean(node, "seen", this.currentSeen);
      } else {
         JsonUtil.removeKey(parent, "current");
      }
      if (this.nextId != null) {
         node = JsonUtil.getObject(parent, "next", true);
         if (node == null) {
            throw new IllegalStateException("node is null");
         }
         JsonUtil.putString(node, "id", this.nextId);
      } else {
         JsonUtil.removeKey(parent, "next");
      }
      JsonUtil.putLong(parent, "counter", this.counter);
      // Stored as a formatted string; restore parses it back with DateUtil.parseDateTime.
      JsonUtil.putString(parent, "switchLocalTime", DateUtil.formatDateTime(this.switchLocalTime));
      JsonUtil.putLong(parent, "todayLandscapeDownloadCount", this.todayDownloadCount);
      this.writeHistory(parent);
   }
   
   /**
    * Replaces history with the ids from the array of {id} objects, skipping nodes without an id,
    * then logs each id. No length limit is applied here.
    */
   public final void readHistory(JSONObject json) throws JSONException {
      this.history.clear();
      JSONArray array = JsonUtil.getArray(json, "history");
      if (array != null) {
         int length = array.length();
         for (int i = 0; i < length; ++i) {
            JSONObject node = array.getJSONObject(i);
            if (node != null) {
               String id = JsonUtil.getString(node, "id");
               if (id != null) {
                  this.history.add(id);
               }
            }
         }
         Iterator<String> iterator = this.history.iterator();
         while (iterator.hasNext()) {
            Log2.log(iterator.next());
         }
      }
   }
   
   /**
    * Rebuilds the array from scratch in list order; a JSONException from put is rethrown unchecked
    * through sneakyThrow.
    */
   private final void writeHistory(JSONObject parent) {
      try {
         JsonUtil.removeKey(parent, "history");
         JSONArray array = new JSONArray();
         parent.put("history", array);
         Iterator<String> iterator = this.history.iterator();
         
         while (iterator.hasNext()) {
            String id = iterator.next();
            JSONObject node = new JSONObject();
            node.put("id", id);
            array.put(node);
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }
   
   /**
    * Starts with the default current id, not seen, no next id, a one-day interval and loaded
    * false.
    */
   public RandomLandscapeManager(RandomLocationController host) {
      this.host = host;
      this.historyLimit = 7;
      this.switchEvent = new Signal<>();
      this.switchTimer = new Timer(86400000L, 1);
      this.switchDelayMs = 86400000L;
      this.history = new ArrayList<>(this.historyLimit);
      this.currentId = "http://landscape.example/l/2469";
      this.tickListener = new RandomLandscapeManager.SwitchTickListener();
   }
   
   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Switches to the next landscape and plans the next download after a random delay.
   private final class SwitchTickListener implements Listener<Event> {
      @Override
      public void onEvent(Event event) {
         Log2.log("random-landscape onTickSwitch()");
         // Without a next id switchLandscape would throw, so the tick is ignored.
         if (RandomLandscapeManager.this.getNextId() == null) {
            Log2.log("random-landscape nextId is null, skipped");
            return;
         }
         // Random wait below maxDelayMs: two hours normally, or a twelfth of the interval in
         // development (60000 / 12 = 5000 ms). It is stored as nextLoadTime, so
         // computeNextLoadDelay in switchLandscape spreads out the next download.
         double maxDelayMs = Debug2.development ? switchDelayMs / 12 : 7200000L;
         double random = Math.random();
         long nextLoadDelayMs = (long)(maxDelayMs * random);
         Log2.log("random-landscape.onTickSwitch(), nextLoadDelayMs=" + nextLoadDelayMs);
         nextLoadTime = DateUtil.now() + nextLoadDelayMs;
         RandomLandscapeManager.this.switchLandscape();
      }
   }

   public final String getCurrentLandscapeId() {
      return getCurrentId();
   }

   public final String getNextLandscapeId() {
      return getNextId();
   }
}
