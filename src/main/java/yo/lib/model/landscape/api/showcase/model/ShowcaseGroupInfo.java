/*
 * Gson model of one showcase group: its id, name, premium flag and the landscapes it lists.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShowcaseGroupInfo {
    @SerializedName("id")
    public long id;
    @SerializedName("isPremium")
    public boolean isPremium;
    @SerializedName("landscapes")
    public List<ShowcaseLandscapeInfo> landscapes;
    @SerializedName("name")
    public String name;
}
