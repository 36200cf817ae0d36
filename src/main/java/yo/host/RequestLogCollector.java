/*
 * Keeps a one-hour log of download requests made over mobile data. start subscribes a listener to
 * the DownloadsMonitor signal. Each download event may add an entry, and then expired entries are
 * dropped. With four or more entries left on Lollipop and later, a text summary of them is built.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import app.util.DeviceUtils;

import rs.lib.mp.net.DownloadsMonitor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.host.remoteconfig.RemoteConfigController;

public class RequestLogCollector {
	
	private static class LogEntry {
		
		public LogEntry(Date time, String message) {
			this.time = time;
			this.message = message;
		}

		public String tag;
		public Date time;
		public String message;
		
	}
	
	private ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
	private Listener<Event> logListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			DownloadsMonitor.DownloadEvent e = (DownloadsMonitor.DownloadEvent)event;
			boolean isMobileDataInUse = YoHost.getInstance().getSessionManager().isMobileDataInUse();
			String url = e.getUrl();
			// Requests whose URL contains "&background&" return early, so they neither add an
			// entry nor trigger pruning.
			if (url != null) {
				if (url.contains("&background&")) {
					return;
				}
			}
			
			RemoteConfigController controller = YoHost.getInstance().getAppSettings();
			Date currentTime = new Date();
			if (isMobileDataInUse && !controller.isAggressiveBackgroundDownloadForbidden()) {
				LogEntry entry = new LogEntry(currentTime, url);
				entry.tag = e.getTag();
				entries.add(entry);
			}
			
			// drop entries older than one hour
			int i, n;
			n = entries.size();
			// Entries are appended in time order, so expired ones sit at the front. An entry
			// counts as expired when it is more than 3,600,000 ms old.
			for (i = 0; i < n; i++) {
				LogEntry entry = entries.get(i);
				if (entry.time.getTime() + 60*60*1000 < currentTime.getTime()) {
					entries.remove(0);
					i--;
					n--;
				}
			}
			
			if (entries.size() >= 4 && DeviceUtils.hasLollipop) {
				String message = "";
				n = entries.size();
				for (i = 0; i < n; i++) {
					LogEntry entry = entries.get(i);
					message += entry.message;
					String s = entry.time.getHours() + ":" + entry.time.getMinutes() + ":" + entry.time.getSeconds();
					message += ", time=" + s;
					if (entry.tag != null) message += ", tag=" + entry.tag;
					message += "\n";
				}
			}
		}
		
	};
	
	public void start() {
		DownloadsMonitor.getSignal().add(logListener);
	}

}
