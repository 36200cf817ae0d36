/*
 * Pairs a showcase entity with its group entities and builds group entities from server group
 * lists. convertToGroupEntities maps each server group in order through convertToGroupEntity,
 * which links the group to the parent showcase key; findGroupForName reads the groups list and
 * getVersionUpdateTime reads the entity, so each needs that field set first.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.util.CoreUtils;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;

public class Showcase {

    private static final String LOG_TAG = "ShowcaseWithGroups";

    public ShowcaseEntity entity;

    public List<GroupEntity> groups;

    public static List<GroupEntity> convertToGroupEntities(List<ShowcaseGroupInfo> serverGroups, long parentId) {
        List<GroupEntity> groupEntities = new ArrayList<>();
        // Output keeps input order and size; an empty list gives an empty list.
        for (int i = 0; i < serverGroups.size(); i++) {
            ShowcaseGroupInfo groupInfo = (ShowcaseGroupInfo)serverGroups.get(i);
            GroupEntity groupEntity = convertToGroupEntity(groupInfo, parentId);
            groupEntities.add(groupEntity);
        }
        return groupEntities;
    }

    public static GroupEntity convertToGroupEntity(ShowcaseGroupInfo groupInfo, long parentId) {
        // The id field is left at 0 and localInfo starts as a new LocalGroupInfo; the server info
        // object is assigned by reference, not copied.
        GroupEntity entity = new GroupEntity();
        entity.groupId = groupInfo.id;
        entity.localInfo = new LocalGroupInfo();
        entity.showcaseId = parentId;
        entity.serverInfo = groupInfo;
        return entity;
    }

    /**
     * Expects UTC text such as 2020-01-02T03:04:05Z; empty or unparsable input gives 0. The
     * pattern treats Z as a literal, so the format is set to read the time in UTC.
     */
    public static long getTimeFromString(String string) {
        if (TextUtils.isEmpty(string)) return 0;
        // A new format is built per call, so no SimpleDateFormat instance is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(string).getTime();
        } catch (ParseException e) {
            //ignore exception if failed to parse date
            return 0;
        }
    }

    public GroupEntity findGroupForName(String name) {
        for (int i = 0; i < groups.size(); i++) {
            GroupEntity groupEntity = groups.get(i);
            LocalGroupInfo localGroup = groupEntity.localInfo;
            ShowcaseGroupInfo serverGroup = groupEntity.serverInfo;
            // Matches on the server group name only and returns the first hit, or null when none
            // matches.
            if (CoreUtils.areEqual(serverGroup.name, name)) {
                return groupEntity;
            }
        }

        return null;
    }

    public long getVersionUpdateTime() {
        return getTimeFromString(entity.versionTimestamp);
    }

}
