/*
 * Storage operations on location rows, implemented by LocationDao_Impl.
 */
package yo.lib.model.location.database;

import java.util.List;

public interface LocationDao {

	void delete(LocationEntity... locationEntity);

	int deleteAll();

	List<LocationEntity> getAll();

	int getCount();

	LocationEntity getEntity(String locationId);

	void insertAll(LocationEntity... locationEntity);
}
