package app.landscape.edit;

/**
 * Stores and reads boolean settings by key.
 */
public interface BooleanSettings {
	void setBoolean(String key, boolean value);
	boolean getBoolean2(String key, boolean defaultValue);
}
