/*
 * Holds one cached group: its own id, the parent showcase id, the group id, and its local and
 * server info.
 */
package yo.lib.model.landscape.cache;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;

public class GroupEntity {

    public int id;

    public long showcaseId;

    public long groupId;

    public LocalGroupInfo localInfo;

    public ShowcaseGroupInfo serverInfo;

    @Deprecated
    public String serverJson = "";

}
