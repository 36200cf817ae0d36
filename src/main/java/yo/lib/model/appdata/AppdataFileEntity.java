/*
 * One stored record: a relative file path and its expiration date-time string.
 */
package yo.lib.model.appdata;

public class AppdataFileEntity {
    public String filePath;

    public String expirationGmt;
}
