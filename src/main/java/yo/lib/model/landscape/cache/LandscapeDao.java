/*
 * Storage calls for cached landscape records: bulk insert, read every record, delete one.
 */
package yo.lib.model.landscape.cache;

import java.util.List;

public interface LandscapeDao {

    void insertAll(LandscapeInfoEntity... landscapeInfo);

    List<LandscapeInfoEntity> getAll();

    void delete(LandscapeInfoEntity landscapeInfo);
}
