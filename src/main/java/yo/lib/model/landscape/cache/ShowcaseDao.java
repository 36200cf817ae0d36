/*
 * Storage calls for showcases and their groups: inserts, updates, a combined read and a full
 * delete.
 */
package yo.lib.model.landscape.cache;

public interface ShowcaseDao {

    void insertAll(ShowcaseEntity... ShowcaseInfo);

    Showcase getShowcaseWithGroups();

    void update(ShowcaseEntity entity);

    void update(GroupEntity entity);

    void insertAll(GroupEntity... ShowcaseInfo);

    void deleteAll();
}
