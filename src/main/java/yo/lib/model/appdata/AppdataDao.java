/*
 * Data-access contract for stored file expiration records.
 */
package yo.lib.model.appdata;

import java.util.List;

public interface AppdataDao {

    void insert(AppdataFileEntity appdataFileEntity);

    void delete(AppdataFileEntity appdataFileEntity);

    List<AppdataFileEntity> getAllFileEntities();

}
