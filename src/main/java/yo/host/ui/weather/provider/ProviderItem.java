/*
 * Row model for the provider list: id, display name and an optional note.
 */
package yo.host.ui.weather.provider;

public class ProviderItem {
	public String providerId;
	public String providerName;
	public CharSequence note;
}
