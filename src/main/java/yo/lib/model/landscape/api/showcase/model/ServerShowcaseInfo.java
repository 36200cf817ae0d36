/*
 * Gson model of a showcase response: its groups, a total group count and a version timestamp
 * string.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerShowcaseInfo {
    @SerializedName("groups")
    public List<ShowcaseGroupInfo> groups;
    @SerializedName("totalGroupCount")
    public int totalGroupCount;
    @SerializedName("versionTimestamp")
    public String versionTimestamp;

    /**
     * Indexes groups by id. groups must be non-null, and when two groups share an id the later one
     * in the list wins.
     */
    public Map<Long, ShowcaseGroupInfo> groupMap() {
        HashMap<Long, ShowcaseGroupInfo> map = new HashMap<>();
        for (int i = 0; i < this.groups.size(); i++) {
            ShowcaseGroupInfo group = this.groups.get(i);
            map.put(Long.valueOf(group.id), group);
        }
        return map;
    }
}
