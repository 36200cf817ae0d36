/*
 * Gson model of one landscape entry in a showcase group, with its id, version, name, download
 * count and views.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

public class ShowcaseLandscapeInfo {
    @SerializedName("downloads")
    public long downloads;
    @SerializedName("id")
    public int id;
    /**
     * Boxed, so it stays null when the JSON omits isPremium.
     */
    @SerializedName("isPremium")
    public Boolean isPremium;
    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public int version;
    @SerializedName("views")
    public String[] views;
}
