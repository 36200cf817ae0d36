/*
 * Returns the guide scale: 0.35 on phones, 0.525 on tablets (0.35 × 1.5).
 */
package yo.activity.guide;

import app.core.DisplayInfo;

public class GuideScales {
    public static float getScale () {
        float scale = DisplayInfo.isTablet ? 1.5f : 1.0f;

        return 0.35f * scale;
    }

}
