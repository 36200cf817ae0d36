/*
 * Mutable set of landscape result values that writeToIntent copies into an Android Intent as
 * extras under fixed string keys.
 */
package yo.host.ui.landscape.actionmode.model;

import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LandscapeIntentExtras {
    public boolean galleryDiscovery;
    public boolean geoLocation;
    public String landscapeName;
    public boolean modified;
    public int order;
    public String selectedLandscapeId;
    public boolean showHint;
    public boolean unlocked;

    static {
        new Companion((DefaultConstructorMarker)null);
    }

    /**
     * Writes six fields, from the selected id through geoLocation, while order and showHint are
     * not written, so a reader of the Intent finds only those six keys.
     */
    public final void writeToIntent(Intent intent) {
        // A null intent throws here before any extra is written.
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        intent.putExtra("selectedLandscapeId", this.selectedLandscapeId);
        intent.putExtra("extra_landscape_modified", this.modified);
        intent.putExtra("extra_landscape_name", this.landscapeName);
        intent.putExtra("extra_landscape_unlocked", this.unlocked);
        intent.putExtra("extra_gallery_and_camera_buttons_discovery", this.galleryDiscovery);
        intent.putExtra("extra_select_to_geo_location", this.geoLocation);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
