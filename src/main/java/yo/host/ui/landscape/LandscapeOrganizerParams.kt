/*
 * Holds the options the landscape organizer opens with. fromBundle reads them from intent extras
 * and takes location fallbacks from the host's location manager. differsFrom tells whether two
 * sets of options would give a different organizer.
 */
package yo.host.ui.landscape

import android.os.Bundle
import yo.host.YoHost
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

/**
 * What the landscape organizer is opened with: the selected id and where it comes from, and
 * whether the built-in landscapes are offered.
 */
class LandscapeOrganizerParams {
    var showNativeItems = false
    var selectedId: String? = null
    var selectedSource: String? = null

    /** The landscape the location uses now ("selectedLandscapeId"); "#random" means random mode. */
    var selectedLandscapeId: String? = null
    /** A landscape to scroll to and select on open ("requestedLandscapeId"). */
    @JvmField var requestedLandscapeId: String? = null
    var locationId: String? = null
    var resolvedLocationId: String? = null
    /** The location is "#home" while home follows the geo-location. */
    @JvmField var isCurrentLocation = false
    @JvmField var discovery = false
    @JvmField var hideActions = false
    @JvmField var defaultMode = false
    @JvmField var smoothScroll = false
    @JvmField var showPrimaryButton = true
    @JvmField var showSecondaryButton = true

    /**
     * Both landscapeId and currentLandscapeId read selectedLandscapeId.
     */
    val landscapeId: String?
        get() = selectedLandscapeId

    val currentLandscapeId: String?
        get() = selectedLandscapeId

    /**
     * Looked up in the location collection on every read, by the resolved id rather than
     * locationId.
     */
    val locationInfo: LocationInfo?
        get() = LocationInfoCollection.geti().get(resolvedLocationId)

    /**
     * Only the listed fields count: two params that differ only in smoothScroll, showNativeItems,
     * locationId, selectedId or selectedSource are treated as equal.
     */
    fun differsFrom(other: LandscapeOrganizerParams): Boolean =
        selectedLandscapeId != other.selectedLandscapeId || requestedLandscapeId != other.requestedLandscapeId ||
            resolvedLocationId != other.resolvedLocationId || isCurrentLocation != other.isCurrentLocation ||
            discovery != other.discovery || hideActions != other.hideActions || defaultMode != other.defaultMode ||
            showPrimaryButton != other.showPrimaryButton || showSecondaryButton != other.showSecondaryButton

    companion object {
        /**
         * Reads the extras the organizer's openers put: without a location the selected one is
         * used; the open and camera buttons show unless turned off.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            val locationManager = YoHost.geti().model.locationManager
            // Example: extras without "locationId" and a selected location of "#home" give
            // locationId "#home", which is then resolved and, with geo-location on, makes
            // isCurrentLocation true.
            params.locationId = bundle.getString("locationId") ?: locationManager.selectedId
            params.resolvedLocationId = bundle.getString("resolvedLocationId") ?: locationManager.resolveId(params.locationId)
            params.isCurrentLocation = "#home" == params.locationId && locationManager.isGeoLocationEnabled
            params.selectedLandscapeId = bundle.getString("selectedLandscapeId")
            params.requestedLandscapeId = bundle.getString("requestedLandscapeId")
            params.discovery = bundle.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            params.hideActions = bundle.getBoolean("extra_landscape_selection_mode", false)
            params.defaultMode = bundle.getBoolean("extra_show_default_landscape", false)
            // smoothScroll is taken from the "hasNewItems" extra.
            params.smoothScroll = bundle.getBoolean("hasNewItems", false)
            // Both buttons default to shown when their extra is missing; the other flags default
            // to off.
            params.showPrimaryButton = bundle.getBoolean("openEnabled", true)
            params.showSecondaryButton = bundle.getBoolean("extra_open_camera_enabled", true)
            return params
        }
    }
}
