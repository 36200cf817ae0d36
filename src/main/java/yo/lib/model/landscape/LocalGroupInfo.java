package yo.lib.model.landscape;

import com.google.gson.annotations.SerializedName;

// client only information about showcase group (not arrived from server)
public class LocalGroupInfo {

    @SerializedName ("isNew")
    public boolean isNew;

    /**
     * Defaults to true, so groups are not announced unless explicitly flagged new.
     */
    @SerializedName ("isNotified")
    public boolean isNotified = true;

    @SerializedName ("timestamp")
    public long timestamp = 0;
}
