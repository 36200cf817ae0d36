/*
 * Keeps alarms and alarm instances as JSON objects inside the shared Options document, under an
 * "alarmClock" object whose "alarms" and "alarm_instances" maps are keyed by decimal id strings.
 * Every public method wraps its work in an AlarmTask and hands it to runTask, which runs it on the
 * main dispatcher thread and blocks the caller until it is done, so all access to the document
 * happens on that thread. Writers go through the write Options instance and call invalidate on it
 * after a change; readers use the read instance. New ids come from the "nextAlarmId" and
 * "nextAlarmInstanceId" counters, which start at 1.
 */
package yo.host.options;

import android.os.ConditionVariable;

import app.core.SystemContext;

import app.jsonload.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class AlarmStore {
	public static JSONArray loadAlarmInstances(boolean isWrite) {
		AlarmTask<JSONArray> task = new AlarmTask<JSONArray>() {
			@Override
			public void run() {
				// loadAlarmClock sends its own task through runTask, but this code is already on
				// the main thread, so that task runs inline rather than being posted and waited
				// on.
				JSONObject alarmClock = loadAlarmClock(isWrite);
				result = JsonUtil.getKeys(alarmClock, "alarm_instances", isWrite);
				if (isWrite) {
					Options.getWrite().invalidate();
				}
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static JSONArray loadAlarms(boolean isWrite) {
		AlarmTask<JSONArray> task = new AlarmTask<JSONArray>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(isWrite);
				result = JsonUtil.getKeys(alarmClock, "alarms", isWrite);
				if (isWrite) {
					Options.getWrite().invalidate();
				}
			}
		};
		runTask(task);
		return task.getResult();
	}

	private static JSONObject loadAlarmClock(boolean isWrite) {
		AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject options = Options.geti(isWrite).getJson();
				result = JsonUtil.getObject(options, "alarmClock", isWrite);
				if (isWrite) {
					Options.getWrite().invalidate();
				}
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static long addAlarm(final JSONObject content) {
		AlarmTask<Long> task = new AlarmTask<Long>() {
			@Override
			public void run() {
				// Example: with no counter stored, the id defaults to 1, the content goes under
				// "alarms"/"1" and the counter becomes 2, so the next add uses 2.
				long alarmId = JsonUtil.getLongOrDefault(loadAlarmClock(true), "nextAlarmId", 1L);
				JSONObject alarmsJson = JsonUtil.getObject(loadAlarmClock(true), "alarms", true);
				JsonUtil.putObject2(alarmsJson, Long.toString(alarmId), content);
				JsonUtil.putLong(loadAlarmClock(true), "nextAlarmId", alarmId + 1);

				Options.getWrite().invalidate();
				result = alarmId;
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static long addAlarmInstance(final JSONObject content) {
		AlarmTask<Long> task = new AlarmTask<Long>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				// The alarm clock object is fetched once here and reused for the counter read, the
				// insert and the counter update.
				long alarmInstanceId = JsonUtil.getLongOrDefault(alarmClock, "nextAlarmInstanceId", 1L);
				JSONObject alarmInstancesJson = JsonUtil.getObject(alarmClock, "alarm_instances", true);
				JsonUtil.putObject2(alarmInstancesJson, Long.toString(alarmInstanceId), content);
				JsonUtil.putLong(alarmClock, "nextAlarmInstanceId", alarmInstanceId + 1);

				Options.getWrite().invalidate();
				result = alarmInstanceId;
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static JSONObject getAlarm(final long id) {
		AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(false);
				// Reads the nested path "alarms/<id>", such as "alarms/7"; the cast means a stored
				// value that is not a JSON object throws ClassCastException.
				result = (JSONObject)JsonUtil.getRaw(alarmClock, "alarms/" + Long.toString(id));
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static JSONObject getAlarmInstance(final long id) {
		AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(false);
				result = (JSONObject)JsonUtil.getRaw(alarmClock, "alarm_instances/" + Long.toString(id));
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static int updateAlarm(final long id, final JSONObject content) {
		AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				JSONObject alarmsJson = JsonUtil.getObject(alarmClock, "alarms", true);
				JsonUtil.putObject2(alarmsJson, Long.toString(id), content);

				Options.getWrite().invalidate();
			}

		};
		runTask(task);
		// Returns 1 unconditionally, so callers cannot tell from it whether the id was present
		// before.
		return 1;
	}

	public static long getNextAlarmId() {
		AlarmTask<Long> task = new AlarmTask<Long>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				// Only reads the counter and does not advance it, so it reports the id the next
				// addAlarm will assign: with the counter at 3 this returns 3, and a following
				// addAlarm also uses 3.
				result = JsonUtil.getLongOrDefault(alarmClock, "nextAlarmId", 1L);
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static int updateAlarmInstance(final long id, final JSONObject content) {
		AlarmTask task = new AlarmTask() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				JSONObject alarmInstancesJson = JsonUtil.getObject(alarmClock, "alarm_instances", true);
				JsonUtil.putObject2(alarmInstancesJson, Long.toString(id), content);

				Options.getWrite().invalidate();
			}

		};
		runTask(task);
		return 1;
	}

	private static boolean isInitialized() {
		// True exactly when the caller is on the main dispatcher thread; runTask uses this to
		// choose between running inline and posting.
		return SystemContext.getInstance().mainThreadDispatcher.isThisThread();
	}

	public static long getNextAlarmInstanceId() {
		AlarmTask<Long> task = new AlarmTask<Long>() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				result = JsonUtil.getLongOrDefault(alarmClock, "nextAlarmInstanceId", 1L);
			}

		};
		runTask(task);
		return task.getResult();
	}

	public static int removeAlarm(final long id) {
		AlarmTask task = new AlarmTask() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				JSONObject alarmsJson = JsonUtil.getObject(alarmClock, "alarms", true);
				JsonUtil.removeKey(alarmsJson, Long.toString(id));

				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}

	// Runs the task directly on the main thread, otherwise posts it there and blocks until it has finished.
	private static void runTask(AlarmTask task) {
		// Running inline is required on the main thread: posting there and then blocking the same
		// thread would wait for a task that can only run after the block ends.
		if (isInitialized()) {
			task.run();
		} else {
			// The ConditionVariable starts closed, so block() waits until the posted lambda has
			// run the task and opened it; getResult is therefore read only after run has finished.
			final ConditionVariable waitVar = new ConditionVariable();
			SystemContext systemContext = SystemContext.getInstance();
			final AlarmTask loadTask = task;
			systemContext.mainThreadDispatcher.post(() -> {
                loadTask.run();
                waitVar.open();
                return null;
            });
			waitVar.block();
		}
	}

	public static int removeAlarmInstance(final long id) {
		AlarmTask task = new AlarmTask() {
			@Override
			public void run() {
				JSONObject alarmClock = loadAlarmClock(true);
				JSONObject alarmInstancesJson = JsonUtil.getObject(alarmClock, "alarm_instances", true);
				JsonUtil.removeKey(alarmInstancesJson, Long.toString(id));

				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}
	/**
	 * Carries a task's return value from run to the thread that called runTask; result stays null
	 * when run sets nothing, as in the update and remove tasks.
	 */
	private static abstract class AlarmTask<T> implements Runnable {
		protected T result;
		public T getResult() {
			return result;
		}
	};
}
