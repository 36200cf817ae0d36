/*
 * Adapts a Google Maps SupportMapFragment to the app's MapController interface. It converts
 * coordinates between the app's GeoPoint and GeoRegion types and Google's LatLng types in both
 * directions. Calls must come in order: createMapFragment sets mapFragment, then loadMapAsync
 * stores the GoogleMap, sets initialized and dispatches onMapReady. Methods that read the lateinit
 * map can run only after that signal. Tile overlays fetch tile bytes from the app's provider by
 * hopping onto the main thread through a coroutine scope, while the Play Services checks work
 * without any map.
 */
package yo.host.map

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.map.MapController
import app.map.MapDimensions
import app.map.MapProjection
import app.map.UiSettings2
import app.map.geo.GeoPoint
import app.map.geo.GeoRegion
import app.map.model.MapCameraPosition
import app.map.geo.VisibleRegion as MapVisibleRegion
import app.map.geo.MarkerOptions as MarkerSpec
import app.map.geo.ScreenPoint
import app.map.overlay.MapTileOverlay as TileOverlayHandle
import app.map.overlay.MapTileOverlayOptions as TileOverlaySpec
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal

class YoGoogleMap(val activity: Activity): MapController{
    /**
     * Used only by the tile provider below, so that the app's tile source always runs on
     * Dispatchers.Main.
     */
    private val mainThreadScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * createMapFragment must run first, or reading the lateinit mapFragment throws
     * UninitializedPropertyAccessException.
     */
    override fun loadMapAsync() {
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                map = googleMap
                // Lets dispose skip cleanup when the map never became ready, because touching the
                // unset map would throw.
                initialized = true
                onMapReady.dispatch(true)
            }
        })
    }
    override fun loadStyle(resourceId: Int) {
        val options = MapStyleOptions.loadRawResourceStyle(activity, resourceId)
        map.setMapStyle(options)
    }
    /**
     * Assigned only in onMapReady, so any method reading it before the ready signal throws.
     */
    private lateinit var map: GoogleMap
    private lateinit var mapFragment: SupportMapFragment

    override fun getMapProjection(): MapProjection =
        object: MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): GeoPoint {
                val pos = map.projection.fromScreenLocation(YoGoogleMapKt.toPoint(point))
                return convertToYoLatLng(pos)
            }

            override fun toScreenLocation(latLng: GeoPoint): ScreenPoint {
                val p = map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
                return YoGoogleMapKt.toScreenPoint(p)
            }
        }

    override fun moveCamera(latLng: GeoPoint, zoom: Int) {
        // Zoom arrives as an Int, so fractional zooms cannot be requested. Bearing and tilt are
        // not set on the builder, so they take its defaults rather than keeping the current
        // camera's.
        val update = CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(convertToGoogleLatLng(latLng)).zoom(zoom.toFloat()).build())
        map.moveCamera(update)
    }
    override fun getCameraPosition(): MapCameraPosition
        {
            val p = map.cameraPosition
            // Throws Error rather than an Exception, so a catch (e: Exception) around this call
            // will not catch it.
            val target = p.target ?: throw Error("Target null")
            return MapCameraPosition(convertToYoLatLng(target), p.zoom)

        }
    override fun getVisibleRegion(): MapVisibleRegion
        {
            val p = map.projection.visibleRegion
            // Bounds become a GeoRegion via southwest and northeast, and the four corners are
            // passed positionally in the order far-right, near-right, near-left, far-left.
            return MapVisibleRegion(convertToYoLatLngBounds(p.latLngBounds),
                convertToYoLatLng(p.farRight),
                convertToYoLatLng(p.nearRight),
                convertToYoLatLng(p.nearLeft),
                convertToYoLatLng(p.farLeft))
        }

    override fun addTileOverlay(options: TileOverlaySpec): TileOverlayHandle {
        val o = TileOverlayOptions()
        o.visible(options.isVisible())
        o.transparency(options.transparency())
        // Google calls getTile on its own worker thread. Each call blocks that thread in
        // runBlocking until the main-thread async job returns bytes wrapped as a tileSize by
        // tileSize Tile.
        o.tileProvider(object: TileProvider {
            override fun getTile(x: Int, y: Int, zoom: Int): Tile {
                // Tile data is produced on the main thread; the calling thread waits for it
                return runBlocking {
                    val res = mainThreadScope.async {
                        val data = options.provider().getTile(x, y, zoom)
                        Tile(MapDimensions.tileSize, MapDimensions.tileSize, data)
                    }
                    res.await()
                }
            }
        })
        // The returned handle only delegates visibility, removal and cache clearing to this Google
        // overlay.
        val obj = map.addTileOverlay(o)

        return object: TileOverlayHandle {
            override fun isVisible(): Boolean {
                return obj.isVisible
            }

            override fun setVisible(isVisible: Boolean) {
                obj.isVisible = isVisible
            }

            override fun remove() {
                obj.remove()
            }

            override fun clearTileCache() {
                obj.clearTileCache()
            }
        }
    }

    override fun setOnCameraChangeListener(listener: Listener<MapCameraPosition>?) {
        // Passing null detaches the Google listener, so camera moves stop being reported.
        if (listener == null) {
            map.setOnCameraMoveListener(null)
            return
        }

        map.setOnCameraMoveListener(object: GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                // Each move re-reads the camera through getCameraPosition, so a null target throws
                // from inside this callback.
                listener.onEvent(getCameraPosition())
            }
        })
    }

    override fun dispose() {
        // Clears the camera listener and all markers and overlays; the fragment itself stays in
        // its container.
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }
    /**
     * toInt truncates, so a max zoom of 21.5 is reported as 21.
     */
    override fun getMaxZoom(): Int = map.maxZoomLevel.toInt()
    override fun setMaxZoom(maxZoomLevel: Int) {
            map.setMaxZoomPreference(maxZoomLevel.toFloat())
        }

    override fun getMinZoom(): Int = map.minZoomLevel.toInt()
    override fun setMinZoom(minZoomLevel: Int) {
            map.setMinZoomPreference(minZoomLevel.toFloat())
        }

    override fun getUISettings(): UiSettings2 = uiSettings
    /**
     * The object is created on first use, but each setter reads map.uiSettings when called, so the
     * setters work only once the map is ready.
     */
    private val uiSettings: UiSettings2 by lazy {
        object: UiSettings2 {
            override fun setRotateGesturesEnabled(value: Boolean) {
                    map.uiSettings.isRotateGesturesEnabled = value
                }

            override fun setZoomControlsEnabled(value: Boolean) {
                    map.uiSettings.isZoomControlsEnabled = value
                }
        }
    }
    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    override fun getApplyTransparencyToTiles(): Boolean = false

    private val onMapReady: Signal<Boolean> = Signal<Boolean>()
    override fun getOnMapReady(): Signal<Boolean> = onMapReady
    /**
     * Left empty because SupportMapFragment follows the activity's lifecycle itself.
     */
    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun createMapFragment(containerId: Int) {
        // Throws ClassCastException if the activity is not an AppCompatActivity.
        val activity = activity as AppCompatActivity;
        mapFragment = SupportMapFragment()
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace removes whatever fragment is already in the container. commit runs
        // asynchronously, and getMapAsync reports only once the map is ready.
        fragmentTransaction.replace(containerId, mapFragment)
        fragmentTransaction.commit()
    }

    override fun isMapServiceAvailable(): Boolean {
        // Any status other than SUCCESS counts as unavailable, including when Play Services needs
        // an update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    }

    override fun showErrorDialog() {
        // Queries the status afresh so the dialog matches the current Play Services state.
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(
            activity, status, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE
        )
    }
    override fun addMarkerFromResource(markerOptions: MarkerSpec) {
        val icon = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        val o = MarkerOptions()
        // Opacity is fixed at 0.9. The Marker that addMarker returns is discarded, so markers can
        // be removed only all together via clear in dispose.
        o.alpha(0.9f)
        o.position(convertToGoogleLatLng(markerOptions.position))
        o.icon(icon)


        map.addMarker(o)

    }

    private var initialized: Boolean = false
    companion object {
        /**
         * Request code passed with the Play Services error dialog.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        fun convertToGoogleLatLng(point: GeoPoint): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun convertToYoLatLng(point: LatLng): GeoPoint {
            return GeoPoint(point.latitude, point.longitude)
        }

        /**
         * GeoRegion takes the southwest corner first, then the northeast.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): GeoRegion {
            return GeoRegion(convertToYoLatLng(bounds.southwest), convertToYoLatLng(bounds.northeast))
        }
    }
}
