package rs.lib.mp;

/**
 * What the host hands to LocaleManager.provider; LocaleManager calls nothing on it.
 */
public interface LocaleProvider {
}
