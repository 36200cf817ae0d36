/*
 * One row of landscape_showcase: a primary-key id, a version timestamp kept as text, group count,
 * first-load flag, version-check time and the server's JSON.
 */
package yo.lib.model.landscape.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "landscape_showcase")
public class ShowcaseEntity {
  @PrimaryKey
  public long id;
  @ColumnInfo(name = "timestamp")
  public String versionTimestamp;
  @ColumnInfo(name = "group_count")
  public int groupCount;
  @ColumnInfo(name = "is_first_load")
  public boolean isFirstLoad;
  @ColumnInfo(name = "version_check_timestamp")
  public long versionCheckTimestamp;
  @ColumnInfo(name = "server_json")
  public String serverJson;
}
