/*
 * Static store type and premium flag; store selects the links and server params in HostConfig.
 */
package yo.host.migration2;

public class StoreSettings {
    public static Boolean premium = false;
    public static HostConfig.StoreType store = HostConfig.StoreType.PLAY_STORE;
}
