/*
 * Carries the organizer's closing result. The host activity calls writeTo to fill its result
 * intent and uses resultCode as the activity's result code.
 */
package yo.host.ui.landscape.actionmode.model.state;

import android.content.Intent;

import yo.host.ui.landscape.actionmode.model.LandscapeIntentExtras;

/**
 * What the landscape organizer hands back when it closes: the chosen landscape and what changed.
 */
public final class OrganizerResult {
    public String landscapeId;
    public String title;
    public boolean modified;
    public boolean unlocked;
    public boolean deleted;
    public boolean discoveryMode;
    public boolean reloadRequired;
    public boolean bindGlobally;
    /**
     * writeTo does not write this; the caller passes it to setResult on its own.
     */
    public int resultCode;

    public boolean isModified() {
        return modified;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only some fields go into the intent: deleted and reloadRequired are left out, discoveryMode
     * is written as gallery discovery and bindGlobally as geo-location.
     */
    public void writeTo(Intent intent) {
        LandscapeIntentExtras extras = new LandscapeIntentExtras();
        extras.selectedLandscapeId = landscapeId;
        extras.landscapeName = title;
        extras.modified = modified;
        extras.unlocked = unlocked;
        extras.galleryDiscovery = discoveryMode;
        extras.geoLocation = bindGlobally;
        extras.writeToIntent(intent);
    }
}
