/*
 * Holds one process-wide AnalyticsService and passes event and user-property calls on to it. The
 * static methods call the Companion instance, and the Companion reads the service through
 * get_service on each call. initialize or set_service must run before trackEvent or
 * setUserProperty, because the forwarding methods call the service with no null check.
 */
package rs.lib.core;

import java.util.Map;

public final class Analytics2 {
	/**
	 * Shared by every caller, and each initialize call replaces it.
	 */
	private static AnalyticsService _service;
	public static final Analytics2.Companion instance = new Analytics2.Companion();

	public static final AnalyticsService get_service() {
		return _service;
	}

	public static final void set_service(AnalyticsService service) {
		_service = service;
	}

	public static final void setUserProperty(String key, String value) {
		instance.setUserProperty(key, value);
	}

	public static final void trackEvent(String name, Map<String, String> params) {
		instance.trackEvent(name, params);
	}

	public static final void initialize(AnalyticsService service) {
		instance.initialize(service);
	}

	public static final class Companion {
		public final void initialize(AnalyticsService analyticsService) {
			Analytics2.set_service(analyticsService);
		}

		public final void trackEvent(String name, Map<String, String> params) {
			AnalyticsService service = Analytics2.get_service();
			service.trackEvent(name, params);
		}

		public static void trackEvent$default(Analytics2.Companion companion, String name, Map params, int mask, Object unused) {
			// Bit 2 of mask drops params: mask 2 sends null, and mask 0 passes params as given.
			companion.trackEvent(name, (mask & 2) != 0 ? null : params);
		}

		public final void setUserProperty(String key, String value) {
			AnalyticsService service = Analytics2.get_service();
			service.setUserProperty(key, value);
		}

		private Companion() {
		}
	}
}
