/*
 * Stores and reads boolean values by string key, with a default supplied by the caller for reads.
 */
package app.landscape.edit;

public interface BooleanSettings {
	void setBoolean(String key, boolean value);
	boolean getBoolean(String key, boolean defaultValue);
}
