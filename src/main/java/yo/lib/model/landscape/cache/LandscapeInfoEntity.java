/*
 * Mutable record for one cached landscape, stored field by field in the landscape table; both
 * orientation infos start as new objects, not null.
 */
package yo.lib.model.landscape.cache;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;

public class LandscapeInfoEntity {

    public String landscapeId;

    public boolean isNew;

    public boolean isNotified = true;

    public int likeStatus = 0;

    public boolean isReloadPending;

    public long timestamp;

    public LandscapeViewInfo.OrientationInfo portraitOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    public long filesExpirationGmt;

    public int trialDaysCounter = 3;

    /**
     * Package-private, unlike the other fields, so only same-package code such as the DAO can read
     * or set it.
     */
    boolean isTrialDayNotificationPending = false;

    public long trialTimestamp;

    public ServerLandscapeInfo serverInfo;

}
