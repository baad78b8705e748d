/*
 * Hosts an ArcGIS map view that shows two switchable base maps (digital and satellite) with their
 * label layers, an optional traffic layer, three graphics overlays for search results, the current
 * selection and saved places, and the device location. Data comes in from activity-scoped view
 * models. Search results are drawn as points. A selection triggers a shape request, and the
 * returned shape is drawn and zoomed to. Saved places become both graphics and shortcut buttons.
 * Both the layer list and the overlay list are read by position: operational layer 0 is the
 * digital base map, 1 the satellite one, and graphics overlays 0, 1 and 2 are created in that
 * order by initMap, so nearly every method needs initMap to have run first.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.security.UserCredential
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.arcgisruntime.symbology.UniqueValueRenderer
import com.google.gson.Gson
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import kotlinx.android.synthetic.main.fragment_map_layout.*
import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LayerType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.MapSettingsViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.ForegroundChecker
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kotlin.math.roundToInt

class MapFragment : Fragment() {

    companion object {
        /**
         * Builds a WGS84 envelope from the configured default extent, with every missing
         * coordinate taken as 0.0, and copies its four bounds into a MapExtent. Being a getter, it
         * reads the configuration again on each access.
         */
        val defaultExtent: MapExtent
            get() {
                val defaultExtent = Envelope(
                    Storage.config?.mapping?.defaultMapExtent?.xMin ?: 0.0,
                    Storage.config?.mapping?.defaultMapExtent?.yMin ?: 0.0,
                    Storage.config?.mapping?.defaultMapExtent?.xMax ?: 0.0,
                    Storage.config?.mapping?.defaultMapExtent?.yMax ?: 0.0,
                    SpatialReferences.getWgs84()
                )
                return MapExtent(xMin = defaultExtent.xMin,
                    xMax = defaultExtent.xMax,
                    yMin = defaultExtent.yMin,
                    yMax = defaultExtent.yMax)
            }
    }

    /**
     * Guards the GPS receiver. The location display is stopped only while this is 0, so repeated
     * provider broadcasts with GPS still off do not stop it again. It returns to 0 whenever GPS
     * comes back on or the display is started.
     */
    private var counter: Int = 0
    /**
     * True when the current selection is an IdentifySearchItem. The shape observer then draws a
     * picture pin and only recenters at the current scale, instead of zooming to the shape.
     */
    private var isIdentify = false
    /**
     * While true, every viewpoint or scale change calls executePanSearch. The delayed pan search
     * sets it back to false once it sends a request, so one burst of map movement yields at most
     * one search.
     */
    internal var isPanSearch = false
    private lateinit var locationDisplay: LocationDisplay
    /**
     * Mirrors the auto-pan mode shown on the location button: 0 is OFF, 1 is RECENTER and 2 is
     * COMPASS_NAVIGATION. A button click moves 1 to compass, and moves 0 or 2 to recenter.
     */
    private var locationModeIndex = 0
    /**
     * Counts consecutive saved-place selections. While it is non-zero, the shape observer adds no
     * point graphic. At 1 the map still zooms to the shape; at 2 or more it only recenters.
     * Example: a tap on a saved-place graphic raises it to 1, and if that leads to a saved-place
     * selection the observer raises it to 2, so the map recenters. The shape observer resets it to
     * 0 after each shape.
     */
    private var savedPlaceSelection = 0
    /**
     * Main-thread handler used to debounce pan searches. runnable holds the pending search so it
     * can be removed before a newer one is posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var runnable = Runnable {}
    internal val searchViewModel: SearchViewModel by activityViewModels()
    private val selectionViewModel: SelectionViewModel by activityViewModels()
    private val  mapSettingsViewModel: MapSettingsViewModel by activityViewModels()
    /**
     * One-shot flag: the first start failure with GPS off is passed over silently instead of being
     * logged.
     */
    private var isFirstLocationRequest = true
    /**
     * One-shot flag: location permissions are requested from the data-source listener only on the
     * first failure without them.
     */
    private var isFirstLocationPermissionRequest = true

    /**
     * Runs when the location data source stops with an error. The first failure without permission
     * turns auto-pan off and asks for permissions. The first failure with GPS off only clears its
     * flag. Any other failure is logged only while GPS is enabled, so a GPS that stays switched
     * off adds nothing to the log.
     */
    private val dataSourceStatusChangeListener = LocationDisplay.DataSourceStatusChangedListener {
        if (!it.isStarted && it.error != null) {
            val hasPermissions = (activity as BaseActivity).checkLocationPermissions(false)
            if (!hasPermissions && isFirstLocationPermissionRequest) {
                locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
                (activity as BaseActivity).requestAllLocationPermissions()
                isFirstLocationPermissionRequest = false
            } else if (!GPSLocationManager.isGPSEnabled() && isFirstLocationRequest) {
                isFirstLocationRequest = false
            } else if (isFirstLocationRequest || GPSLocationManager.isGPSEnabled()) {
                KuwaitFinderApplication.getInstance().logError(it.source.locationDataSource.error)
            }
        }
    }

    /**
     * Reacts to location-provider changes. GPS turning off stops the location display once,
     * guarded by counter. GPS turning on resets the guard and goes through startLocationDisplay,
     * which checks permissions again before starting.
     */
    private val gpsSwitchStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action?.matches(LocationManager.PROVIDERS_CHANGED_ACTION.toRegex()) == true) {
                if (!GPSLocationManager.isGPSEnabled() && counter == 0) {
                    counter++
                    stopLocationDisplay()
                } else if (GPSLocationManager.isGPSEnabled()) {
                    counter = 0
                    startLocationDisplay()
                }
            }
        }
    }

    /**
     * On a connectivity change with internet available, saved places are fetched again. The
     * saved-places observer then rebuilds the shortcut buttons and the saved-place graphics.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent!!.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                if ((activity as? MainActivity)?.isInternetAvailable() == true) {
                    searchViewModel.getSavedPlaces()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map_layout, container, false)
    }

    /**
     * Order matters here. The license is set before any map object is created. initMap creates the
     * overlays and base layers that the observers below read by index. Location starts only after
     * the map view exists, because initLocationDisplay takes its LocationDisplay from the map
     * view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the runtime license from the loaded configuration before the map is built.
        ArcGISRuntimeEnvironment.setLicense(Storage.config?.mapping?.ESRILicenseKey ?: "")

        initMap()
        startLocationDisplay()

        // Reload retries the satellite layer, then the digital layer, then the map itself, and
        // assumes both base maps sit at operational indices 0 and 1. The button stays disabled
        // with the spinner shown until a load listener in wireMapEvents turns it back on.
        btnReloadMap.setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            } else {
                btnReloadMap.isEnabled = false
                btnReloadMap.visibility = View.GONE
                spinnerMapLoading.visibility = View.VISIBLE
                esriMapView?.map?.operationalLayers?.get(1)?.retryLoadAsync()
                esriMapView?.map?.operationalLayers?.get(0)?.retryLoadAsync()
                esriMapView?.map?.retryLoadAsync()
            }
        }
        initParkingBtn()
        initHomeBtn()
        initWorkBtn()
        initCompassBtn()
        initLayerToggleBtn()

        // Shared across search emissions. It becomes true after a null or empty list and false
        // after a non-empty one, and the "no results" snackbar shows only while it is true.
        // Example: results [a, b] followed by [] shows nothing, because the flag was false, and
        // sets the flag to true. A second [] then shows the message.
        var isNewSearchResult = true

        Log.d("CALL_SAVED_PLACES", "correct")
        // Rebuilds saved-place state from scratch on every emission. Button tags are cleared and
        // then set to place IDs. Buttons are shown only while the map is visible with a visible
        // area. Overlay 2 is cleared and refilled with one graphic per place.
        searchViewModel.savedPlacesObserver.observe(viewLifecycleOwner) { places ->
            Log.d("CALL_SAVED_PLACES", "correct1")
            btnParking.tag = null
            btnHome.tag = null
            btnWork.tag = null

            // When several places share a feature type, the last one in the list wins that
            // button's tag.
            places?.forEach {
                if (it.featureType == FeatureType.SAVED_PARKING.value) {
                    btnParking.tag = it.ID
                    Log.d("SAVED_TYPE", "parking" + it.ID)
                } else if (it.featureType == FeatureType.HOME.value) {
                    btnHome.tag = it.ID
                    Log.d("SAVED_TYPE", "Home" + it.ID)
                } else if (it.featureType == FeatureType.WORK.value) {
                    btnWork.tag = it.ID
                    Log.d("SAVED_TYPE", "Work" + it.ID)
                }
            }

            // Button visibility changes only while the map is on screen. Otherwise the tags are
            // updated but visibility is left alone until a later emission, such as the fetch made
            // after the base map loads.
            if (esriMapView != null && esriMapView.getVisibleArea() != null && this.esriMapView.visibility == View.VISIBLE) {
                btnHome.visibility = if (btnHome.tag == null) View.GONE else View.VISIBLE
                btnWork.visibility = if (btnWork.tag == null) View.GONE else View.VISIBLE
                btnParking.visibility = if (btnParking.tag == null) View.GONE else View.VISIBLE
            }

            // getOrNull skips the clear when the saved-places overlay does not exist yet, instead
            // of throwing.
            val savedPlaceOverlay = esriMapView.graphicsOverlays.getOrNull(2)
            savedPlaceOverlay?.graphics?.clear()

            // The graphics carry no symbol of their own. The overlay's UniqueValueRenderer picks
            // the icon from the TYPE attribute, and handleClickOnSavedPlacesOverlay reads the ID
            // attribute back when one is tapped.
            places?.forEach { place ->
                val graphic = Graphic(Point(place.x, place.y, SpatialReferences.getWgs84()), hashMapOf<String, Any?>(
                    "TYPE" to place.featureType,
                    "ID" to place.ID
                ))
                graphic.zIndex = 10
                val savedPlacesGraphicsOverlay = esriMapView.graphicsOverlays.getOrNull(2)
                savedPlacesGraphicsOverlay?.graphics?.add(graphic)
            }
        }

        // A list of one or more results is always drawn. A single result is also selected straight
        // away, which starts the shape request and the zoom through the selection and shape
        // observers.
        searchViewModel.searchObserver.observe(viewLifecycleOwner) { results ->
            if (results == null) {
                isNewSearchResult = true
            } else if (results.isEmpty()) {
                if (activity != null && context != null && isNewSearchResult) {
                    MainActivity.showSnackbarMessage(getString(R.string.msg_no_results))
                }
                isNewSearchResult = true
            } else {
                if (results.size > 1) {
                    drawListOfResults(results)
                } else {
                    drawListOfResults(results)
                    selectionViewModel.updateSelectedItem(results[0])
                }
                isNewSearchResult = false
            }
        }

        // Only the first identify result is selected. Null and empty lists are ignored, so an
        // empty identify leaves the current selection in place.
        searchViewModel.identifyObserver.observe(viewLifecycleOwner) { results ->
            if (results?.isNotEmpty() == true) {
                selectionViewModel.updateSelectedItem(results[0])
            }
        }

        // A new selection wipes overlay 1 and requests the shape for the selected ID. The marker
        // and the shape are drawn later by the shape observer. A null selection clears the
        // highlight and resets the selection state.
        selectionViewModel.selectionObserver.observe(viewLifecycleOwner) { selection ->
            if (selection != null) {
                isIdentify = selection is IdentifySearchItem
                // Parking, home and work selections count upward in savedPlaceSelection. Any other
                // feature type resets the count.
                val isSavedPlace = listOf(FeatureType.SAVED_PARKING.value, FeatureType.HOME.value, FeatureType.WORK.value).contains(selection.featureType)
                if (isSavedPlace) {
                    savedPlaceSelection++
                } else {
                    savedPlaceSelection = 0
                }
                esriMapView?.graphicsOverlays?.get(1)?.clearSelection()
                esriMapView?.graphicsOverlays?.get(1)?.graphics?.clear()
                selectionViewModel.getSelectedShape(selection.ID ?: "")
            } else {
                clearSelection()
            }
        }

        // Runs only while a selection exists. It anchors on the selected item's x/y in WGS84, with
        // a missing value taken as 0.0. It draws a marker when this is not a saved-place
        // selection, draws the shape if one came back, and then chooses between zooming to the
        // shape and recentering at the current scale.
        selectionViewModel.shapeObserver.observe(viewLifecycleOwner) { shape ->
            if (selectionViewModel.hasSelectedIndex()) {
                val point = Point(selectionViewModel.selectedItem?.x ?: 0.0,
                    selectionViewModel.selectedItem?.y?:0.0, SpatialReferences.getWgs84())
                if (this.savedPlaceSelection == 0) {
                    // An identify selection gets a picture pin built asynchronously, so it is
                    // added only when the symbol future completes. It can therefore appear after
                    // the shape graphic.
                    if (isIdentify) {
                        context?.let { context ->
                            val resources = context.resources
                            val drawable = ContextCompat.getDrawable(context, R.drawable.pinpoint_image) as BitmapDrawable
                            val bitmap = drawable.bitmap
                            val markerSymbolFuture = PictureMarkerSymbol.createAsync(BitmapDrawable(resources, bitmap))
                            markerSymbolFuture.addDoneListener {
                                if (markerSymbolFuture.isDone) {
                                    val pointSymbol = markerSymbolFuture.get()
                                    pointSymbol.height = 48f
                                    pointSymbol.width = 48f
                                    pointSymbol.offsetY = 20f
                                    val identifyGraphic = Graphic(point, pointSymbol)
                                    identifyGraphic.zIndex = 10
                                    esriMapView?.graphicsOverlays?.get(1)?.graphics?.add(identifyGraphic)
                                }
                            }
                        }
                    } else if (!this.isIdentify) {
                        // Has no symbol, so overlay 1's renderer (the pin set up in
                        // addSelectionGraphicOverlay) draws it.
                        val pointGraphic = Graphic(point)
                        pointGraphic.zIndex = 10
                        esriMapView?.graphicsOverlays?.get(1)?.graphics?.add(pointGraphic)
                    }
                }

                if (shape?.shapeJSON != null) {
                    // The shape object is serialised back to a JSON string so
                    // getGraphicFromShapeJSON can parse it with Geometry.fromJson.
                    val str = Gson().toJson(shape.shapeJSON)
                    val graphic = if (str.isNotEmpty()) {
                        val graphic = getGraphicFromShapeJSON(str)
                        esriMapView?.graphicsOverlays?.get(1)?.graphics?.add(graphic)
                        graphic
                    } else {
                        null
                    }

                    // Identify selections never zoom. The map recenters on the tapped point and
                    // keeps its scale.
                    if (isIdentify) {
                        esriMapView?.setViewpointAsync(Viewpoint(point, esriMapView?.mapScale ?: 0.0))
                    } else {
                        // resultsCount is the number of search-result graphics. It is null only
                        // when the view or overlay is missing, and in that case the viewpoint is
                        // left unchanged.
                        val resultsCount = esriMapView?.graphicsOverlays?.get(0)?.graphics?.size
                        val isSearchBar = (activity as? MainActivity)?.isSearchBar == true
                        // zoom to the shape when there are no results or a single result from the search bar
                        if ((resultsCount == 1 && isSearchBar) || resultsCount == 0) {
                            (activity as? MainActivity)?.isSearchBar = false
                            // A point shape is zoomed to through a 200 by 200 Web Mercator
                            // envelope centred on it. Other shapes use their projected extent. The
                            // padding comes from the shape, or 16 when it has none.
                            if (graphic?.geometry != null) {
                                val padding = 16
                                val extent = if (graphic.geometry is Point) {
                                    Envelope(GeometryEngine.project(graphic.geometry, SpatialReferences.getWebMercator()) as Point, 200.0, 200.0)
                                } else {
                                    GeometryEngine.project(graphic.geometry?.extent, SpatialReferences.getWebMercator())
                                }

                                // With fewer than two consecutive saved-place selections the map
                                // zooms to the shape. From the second one on, it only recenters,
                                // keeping the current scale.
                                if (this.savedPlaceSelection < 2) {
                                    esriMapView?.setViewpointGeometryAsync(extent, shape.shapePadding?.toDouble() ?: padding.toDouble())
                                } else {
                                    esriMapView?.setViewpointAsync(Viewpoint(point, esriMapView?.mapScale ?: 0.0))
                                }
                            } else {
                                esriMapView?.setViewpointAsync(Viewpoint(point, esriMapView?.mapScale ?: 0.0))
                            }
                        } else if (resultsCount != null) {
                            esriMapView?.setViewpointAsync(Viewpoint(point, esriMapView?.mapScale ?: 0.0))
                        }
                    }
                } else {
                     esriMapView?.setViewpointAsync(Viewpoint(point, esriMapView?.mapScale ?: 0.0))
                }
            }
            // Reset after every shape emission, so the saved-place count covers a single
            // selection-to-shape round trip.
            savedPlaceSelection = 0
        }
    }

    /**
     * The animator listener hides the compass once it has faded to alpha 0. It shows the compass
     * at alpha 1 only while the map is still rotated. A click resets the icon and the map to
     * north, and runs a pan search once the rotation has finished.
     */
    private fun initCompassBtn() {
        btnCompass?.animate()?.setListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(p0: Animator) {}
            override fun onAnimationRepeat(p0: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (btnCompass?.alpha == 0f) {
                    btnCompass?.visibility = View.GONE
                } else if (btnCompass?.alpha == 1f && esriMapView?.mapRotation != 0.0) {
                    btnCompass?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
        })
        btnCompass?.setOnClickListener {
            btnCompass?.rotation = 0f
            val future = esriMapView?.setViewpointRotationAsync(0.0)
            future?.addDoneListener {
                // Runs only after the rotation future completes, so the search uses the extent at
                // north-up.
                executePanSearch()
            }
        }
    }

    /**
     * Hides the layer toggle once its fade-out animation ends at alpha 0. A click opens the map
     * settings sheet in MainActivity.
     */
    private fun initLayerToggleBtn() {
        btnLayersToggle?.animate()?.setListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(p0: Animator) {}
            override fun onAnimationRepeat(p0: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (btnLayersToggle?.alpha == 0f) {
                    btnLayersToggle?.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
        })
        btnLayersToggle?.setOnClickListener {
            (activity as? MainActivity)?.openMapSettingsBottomSheetDialog()
        }
    }

    /**
     * Opens the saved parking place through MainActivity using the ID that the saved-places
     * observer stored in the button tag. Without internet it only shows a snackbar.
     */
    private fun initParkingBtn() {
        btnParking?.setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            } else {
                (activity as? MainActivity)?.handlePassedInDocumentID(btnParking?.tag as? String ?: "")
            }
        }
    }

    /**
     * Same flow as the parking button, using the home place ID held in the tag.
     */
    private fun initHomeBtn() {
        btnHome?.setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            } else {
                (activity as? MainActivity)?.handlePassedInDocumentID(btnHome?.tag as? String ?: "")
            }
        }
    }

    /**
     * Same flow as the parking button, using the work place ID held in the tag.
     */
    private fun initWorkBtn() {
        btnWork?.setOnClickListener {
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            } else {
                (activity as? MainActivity)?.handlePassedInDocumentID(btnWork?.tag as? String ?: "")
            }
        }
    }

    /**
     * Removes the first operational layer with that ID, if any. For "Traffic", the view model's
     * traffic flag is turned off even when no such layer was found.
     */
    fun removeLayer(layerId: String) {
        val layer = esriMapView?.map?.operationalLayers?.find { it.id == layerId }
        if (layer != null) {
            esriMapView?.map?.operationalLayers?.remove(layer)
        }
        if (layerId == "Traffic") {
            mapSettingsViewModel.toggleTraffic(false)
        }
    }

    /**
     * Builds the traffic map-image layer from the "Traffic" configuration entry and does nothing
     * when that entry is missing. The credential depends on authenticationType, and any other
     * value leaves the layer without one.
     */
    fun loadTrafficLayer() {
        val trafficConfig = Storage.config?.mapping?.layers?.get("Traffic")

        trafficConfig?.let {
            val trafficLayer = ArcGISMapImageLayer(it.URL)
            trafficLayer.id = "Traffic"

            when (it.authenticationType) {
                "UsernamePassword" -> {
                    trafficLayer.credential = UserCredential(it.username, it.password)
                }

                "Token" -> {
                    val token = it.token
                    // The token credential is bound to the part of the layer URL before the first
                    // "services".
                    val url = it.URL.substring(0, it.URL.indexOf("services"))
                    trafficLayer.credential = UserCredential.createFromToken(token, url)
                }
            }
            // The traffic layer is inserted at index 2, above both base maps at 0 and 1, whichever
            // label layers are there yet. The size == 5 checks elsewhere hide or show whatever sits
            // at index 2 together with the selected base map.
            esriMapView?.map?.operationalLayers?.add(minOf(2, esriMapView.map.operationalLayers.size), trafficLayer)
            // Once loaded, traffic is shown only if the base map that is currently selected also
            // loaded, and the settings flag is turned on. Any other outcome turns the flag off and
            // shows a short error toast.
            trafficLayer.addDoneLoadingListener {
                if (trafficLayer.loadStatus == LoadStatus.LOADED) {
                    if (esriMapView != null) {
                        if (Storage.getSelectedLayer() == LayerType.Digital.name) {
                            trafficLayer.isVisible = esriMapView.map.operationalLayers[0].loadStatus == LoadStatus.LOADED
                        } else if (Storage.getSelectedLayer() == LayerType.Satellite.name) {
                            trafficLayer.isVisible = esriMapView.map.operationalLayers[1].loadStatus == LoadStatus.LOADED
                        }
                        mapSettingsViewModel.toggleTraffic(true)
                    }
                } else {
                    mapSettingsViewModel.toggleTraffic(false)
                    context?.let { context ->
                        Toast.makeText(context, getString(R.string.error_traffic_layer), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Expects Storage.getSelectedLayer() to already hold the new choice. Every layer except
     * traffic has its visibility flipped, which swaps the two base maps. Label layers are then
     * forced to match the selection, and the newly visible base map decides whether the map or the
     * reload button is shown.
     */
    fun changeBaseMap() {
        esriMapView?.map?.operationalLayers?.forEach {
            if (it.id != "Traffic") {
                // The flip swaps the base maps correctly only when exactly one of them is visible
                // before the call, which the loaders set up by showing only the selected one.
                it.isVisible = !it.isVisible
                if (Storage.getSelectedLayer() == LayerType.Digital.name) {
                    if (it.id == LayerType.LabelsDigital.name) {
                        it.isVisible = true
                    } else if (it.id == LayerType.LabelsSatellite.name) {
                        it.isVisible = false
                    }
                } else if (Storage.getSelectedLayer() == LayerType.Satellite.name) {
                    if (it.id == LayerType.LabelsDigital.name) {
                        it.isVisible = false
                    } else if (it.id == LayerType.LabelsSatellite.name) {
                        it.isVisible = true
                    }
                }
                if (it.isVisible && (it.id != LayerType.LabelsDigital.name && it.id != LayerType.LabelsSatellite.name)) {
                    // Labels the switch for the action log. A map-image layer and any layer type
                    // other than vector tiles, such as ArcGISTiledLayer, are reported as "Tiled".
                    val layerType = when (it) {
                        is ArcGISMapImageLayer -> "Tiled"
                        is ArcGISVectorTiledLayer -> "VectorTiled"
                        else -> {
                            "Tiled"
                        }
                    }
                    ActionLoggingTask(
                        ActionType.Map.name,
                        ActionName.SwitchMap.name,
                        "${Storage.getSelectedLayer()} ($layerType)").execute(ChangeBaseMapResultCallback)
                }

                // A visible layer that is neither LOADED nor LOADING (so NOT_LOADED or
                // FAILED_TO_LOAD) hides the map. The reload button appears unless the spinner is
                // already showing.
                if (it.isVisible && it.loadStatus != LoadStatus.LOADED && it.loadStatus != LoadStatus.LOADING) {
                    if (spinnerMapLoading.visibility == View.VISIBLE) {
                        btnReloadMap.visibility = View.GONE
                    } else {
                        btnReloadMap.visibility = View.VISIBLE
                    }
                    esriMapView?.visibility = View.GONE
                    if (esriMapView?.map?.operationalLayers?.size == 5) {
                        // return@forEach only skips to the next layer. It does not leave
                        // changeBaseMap.
                        val labelLayer = esriMapView?.map?.operationalLayers?.get(2) ?: return@forEach

                        labelLayer.isVisible = false
                    }
                } else {
                    if (it.isVisible) {
                        btnReloadMap?.visibility = View.GONE
                        esriMapView?.visibility = View.VISIBLE
                        if (esriMapView?.map?.operationalLayers?.size == 5) {
                            val labelLayer = esriMapView?.map?.operationalLayers?.get(2) ?: return@forEach

                            labelLayer.isVisible = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a map-image layer with the configured credential, visible only when it is the
     * selected layer. Digital goes to index 0 and Satellite to index 1, which needs a layer to
     * already exist at 0. Any other ID is appended.
     */
    private fun loadDynamicLayer(layer: Configuration.MappingData.Layer, layerId: String) {
        val dynamicLayer = ArcGISMapImageLayer(layer.URL)
        dynamicLayer.id = layerId

        when (layer.authenticationType) {
            "UsernamePassword" -> {
                dynamicLayer.credential = UserCredential(layer.username, layer.password)
            }

            "Token" -> {
                val token = layer.token
                val url = layer.URL.substring(0, layer.URL.indexOf("services"))
                dynamicLayer.credential = UserCredential.createFromToken(token, url)
            }
        }
        dynamicLayer.isVisible = Storage.getSelectedLayer() == dynamicLayer.id

        when (dynamicLayer.id) {
            LayerType.Digital.name -> {
                esriMapView?.map?.operationalLayers?.add(0, dynamicLayer)
            }
            LayerType.Satellite.name -> {
                esriMapView?.map?.operationalLayers?.add(1, dynamicLayer)
            }
            else -> {
                esriMapView?.map?.operationalLayers?.add(dynamicLayer)
            }
        }
    }

    /**
     * Builds a vector-tiled layer. Base maps go to index 0 or 1 like in loadDynamicLayer. Label
     * layers are appended, each visible unless the other base map is selected. Traffic, when
     * enabled and selected, is loaded only after the satellite labels finish loading, so it is
     * inserted once both base maps are in place.
     */
    private fun loadVectorLayer(layer: Configuration.MappingData.Layer, layerId: String) {
        val vectorLayer = ArcGISVectorTiledLayer(layer.URL)
        vectorLayer.id = layerId

        when (layer.authenticationType) {
            "UsernamePassword" -> {
                vectorLayer.credential = UserCredential(layer.username, layer.password)
            }

            "Token" -> {
                val token = layer.token
                val url = layer.URL.substring(0, layer.URL.indexOf("services"))
                vectorLayer.credential = UserCredential.createFromToken(token, url)
            }
        }
        vectorLayer.isVisible = Storage.getSelectedLayer() == vectorLayer.id

        when (vectorLayer.id) {
            LayerType.Digital.name -> {
                esriMapView?.map?.operationalLayers?.add(0, vectorLayer)
            }
            LayerType.Satellite.name -> {
                esriMapView?.map?.operationalLayers?.add(1, vectorLayer)
            }
            LayerType.LabelsDigital.name -> {
                // Digital labels stay visible for every selection except Satellite.
                vectorLayer.isVisible = Storage.getSelectedLayer() != LayerType.Satellite.name
                esriMapView?.map?.operationalLayers?.add(vectorLayer)
            }
            LayerType.LabelsSatellite.name -> {
                vectorLayer.isVisible = Storage.getSelectedLayer() != LayerType.Digital.name
                esriMapView?.map?.operationalLayers?.add(vectorLayer)
                // Fires on success or failure, so traffic is attempted even when the satellite
                // labels fail to load.
                vectorLayer.addDoneLoadingListener {
                    if (Storage.config?.isTrafficEnabled == true && Storage.isTrafficSelected) {
                        loadTrafficLayer()
                    }
                }
            }
            else -> {
                esriMapView?.map?.operationalLayers?.add(vectorLayer)
            }
        }
    }

    /**
     * Tiled counterpart of loadVectorLayer, with the same index, label-visibility and
     * traffic-after-satellite-labels rules.
     */
    private fun loadTiledLayer(layer: Configuration.MappingData.Layer, layerId: String) {
        val tiledLayer = ArcGISTiledLayer(layer.URL)
        tiledLayer.id = layerId

        when (layer.authenticationType) {
            "UsernamePassword" -> {
                tiledLayer.credential = UserCredential(layer.username, layer.password)
            }

            "Token" -> {
                val token = layer.token
                val url = layer.URL.substring(0, layer.URL.indexOf("services"))
                tiledLayer.credential = UserCredential.createFromToken(token, url)
            }
        }
        tiledLayer.isVisible = Storage.getSelectedLayer() == tiledLayer.id

        when (tiledLayer.id) {
            LayerType.Digital.name -> {
                esriMapView?.map?.operationalLayers?.add(0, tiledLayer)
            }
            LayerType.Satellite.name -> {
                esriMapView?.map?.operationalLayers?.add(1, tiledLayer)
            }
            LayerType.LabelsDigital.name -> {
                tiledLayer.isVisible = Storage.getSelectedLayer() != LayerType.Satellite.name
                esriMapView?.map?.operationalLayers?.add(tiledLayer)
            }
            LayerType.LabelsSatellite.name -> {
                tiledLayer.isVisible = Storage.getSelectedLayer() != LayerType.Digital.name
                esriMapView?.map?.operationalLayers?.add(tiledLayer)
                tiledLayer.addDoneLoadingListener {
                    if (Storage.config?.isTrafficEnabled == true && Storage.isTrafficSelected) {
                        loadTrafficLayer()
                    }
                }
            }
            else -> {
                esriMapView?.map?.operationalLayers?.add(tiledLayer)
            }
        }
    }

    /**
     * Shows the spinner and then picks the Arabic or English base-map entries. The layer map comes
     * from the in-memory config, then from the config on disk; when neither has one, the method
     * returns with the spinner still showing. Digital is added before satellite so that index 0
     * exists when satellite is inserted at 1. A mapType other than "Tiled" or "VectorTiled" adds
     * no layer.
     */
    private fun loadBaseMaps() {
        spinnerMapLoading.visibility = View.VISIBLE
        val layers = Storage.config?.mapping?.layers ?: Storage.getConfigFromDisk()?.mapping?.layers ?: return

        if (Storage.isArabic()) {
            if (layers["DigitalMapArabic"]?.mapType == "Tiled") {
                layers["DigitalMapArabic"]?.let {
                    loadTiledLayer(it, LayerType.Digital.name) }
            } else if (layers["DigitalMapArabic"]?.mapType == "VectorTiled") {
                layers["DigitalMapArabic"]?.let { loadVectorLayer(it, LayerType.Digital.name) }
            }

            if (layers["SatelliteMapArabic"]?.mapType == "Tiled") {
                layers["SatelliteMapArabic"]?.let { loadTiledLayer(it, LayerType.Satellite.name) }
            } else if (layers["SatelliteMapArabic"]?.mapType == "VectorTiled") {
                layers["SatelliteMapArabic"]?.let { loadVectorLayer(it, LayerType.Satellite.name) }
            }
        } else {
            if (layers["DigitalMapEnglish"]?.mapType == "Tiled") {
                layers["DigitalMapEnglish"]?.let { loadTiledLayer(it, LayerType.Digital.name) }
            } else if (layers["DigitalMapEnglish"]?.mapType == "VectorTiled") {
                layers["DigitalMapEnglish"]?.let { loadVectorLayer(it, LayerType.Digital.name) }
            }

            if (layers["SatelliteMapEnglish"]?.mapType == "Tiled") {
                layers["SatelliteMapEnglish"]?.let { loadTiledLayer(it, LayerType.Satellite.name) }
            } else if (layers["SatelliteMapEnglish"]?.mapType == "VectorTiled") {
                layers["SatelliteMapEnglish"]?.let { loadVectorLayer(it, LayerType.Satellite.name) }
            }
        }
    }

    /**
     * The map starts from an empty Basemap, and all visible content is added as operational
     * layers. The bottom inset of 56 is the same value clearSelection restores. Overlays are
     * created before the base maps, and wireMapEvents runs last because it attaches layer
     * listeners only when at least two operational layers exist.
     */
    private fun initMap() {
        val map = ArcGISMap(Basemap())
        map.maxScale = Storage.config?.mapping?.mapMaximumScale ?: 0.0
        map.minScale = Storage.config?.mapping?.mapMinimumScale ?: 0.0

        // set the map to be displayed in the mapview
        esriMapView?.map = map

        esriMapView?.isAttributionTextVisible = false

        esriMapView?.setViewInsets(0.0, 0.0, 0.0,
            56.0
        )

        setToDefaultExtent()

        addSearchGraphicOverlay()
        loadBaseMaps()
        wireMapEvents()
    }

    /**
     * The first call only initialises the location display, and initLocationDisplay calls back
     * into this method once the field is set. After that, the display starts when permission and
     * GPS are both present and it is not running yet. When either is missing, the button is
     * greyed, the display is stopped, and permission or GPS is requested. If it is already
     * running, nothing happens.
     */
    fun startLocationDisplay() {
        if (!this::locationDisplay.isInitialized) {
            initLocationDisplay()
        } else {
            val hasPermissions = (activity as BaseActivity).checkLocationPermissions(false)
            if (hasPermissions && GPSLocationManager.isGPSEnabled() && !locationDisplay.isStarted) {
                // When the activity was launched with a text search or document ID extra, auto-pan
                // starts OFF with a grey button, so the map is not pulled to the device location.
                // Otherwise it starts in RECENTER.
                if (activity?.intent?.getStringExtra("kuwaitfinderandroid.selected.text.search").isNullOrEmpty() &&
                    activity?.intent?.getStringExtra("kuwaitfinderandroid.selected.document.id").isNullOrEmpty()) {
                    locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER
                    btnLocationMode.setImageResource(R.drawable.location)
                    btnLocationMode.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    locationModeIndex = 1
                    counter = 0
                    locationDisplay.startAsync()
                } else {
                    locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
                    btnLocationMode.setImageResource(R.drawable.location);
                    btnLocationMode.setColorFilter(ContextCompat.getColor((activity as BaseActivity), android.R.color.darker_gray))
                    locationModeIndex = 0
                    counter = 0
                    locationDisplay.startAsync()
                }
            } else if (!(activity as BaseActivity).checkLocationPermissions(false) || !GPSLocationManager.isGPSEnabled()) {
                btnLocationMode.setImageResource(R.drawable.location_disabled);
                btnLocationMode.setColorFilter(ContextCompat.getColor((activity as BaseActivity), android.R.color.darker_gray))
                // This check is always true on this path; locationDisplay was initialised by the
                // outer branch.
                if (this::locationDisplay.isInitialized) {
                    locationDisplay.stop()
                }
                if (!(activity as BaseActivity).checkLocationPermissions(false)) {
                    (activity as BaseActivity).requestAllLocationPermissions()
                } else {
                    GPSLocationManager.requestGPSLocation(activity as FragmentActivity)
                }
            }
        }
    }

    /**
     * locationDisplay is assigned before startLocationDisplay is called, so the isInitialized
     * check there succeeds and the call does not loop. Each location fix is forwarded to
     * GPSLocationManager. The auto-pan listener keeps the button image, tint and locationModeIndex
     * in step with whichever mode the display is in.
     */
    private fun initLocationDisplay() {
        locationDisplay = esriMapView.locationDisplay
        locationDisplay.addDataSourceStatusChangedListener(dataSourceStatusChangeListener)
        startLocationDisplay()
        locationDisplay.addLocationChangedListener {
            GPSLocationManager.setEsriLocationDisplay(it.location)
        }
        locationDisplay.addAutoPanModeChangedListener { event ->
            btnLocationMode?.let { button ->
                when (event.autoPanMode) {
                    LocationDisplay.AutoPanMode.RECENTER -> {
                        button.setImageResource(R.drawable.location)
                        button.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                        locationModeIndex = 1
                    }

                    LocationDisplay.AutoPanMode.COMPASS_NAVIGATION -> {
                        button.setImageResource(R.drawable.compass)
                        button.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                        locationModeIndex = 2
                    }

                    LocationDisplay.AutoPanMode.OFF -> {
                        button.setImageResource(R.drawable.location)
                        button.setColorFilter(ContextCompat.getColor((activity as BaseActivity), android.R.color.darker_gray))
                        locationModeIndex = 0
                    }

                    else -> {

                    }
                }
            }
        }

        // Without permission or GPS, auto-pan is forced OFF and startLocationDisplay then prompts
        // for what is missing. Otherwise the mode cycles, and a switch to RECENTER also runs a pan
        // search. The final call starts the display if it was stopped.
        btnLocationMode.setOnClickListener {
            val hasPermissions = (activity as BaseActivity).checkLocationPermissions(false)

            if (!hasPermissions || !GPSLocationManager.isGPSEnabled()) {
                locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
            } else {
                if (locationModeIndex == 1) {
                    locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
                } else if (locationModeIndex == 0 || locationModeIndex == 2) {
                    locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER
                    esriMapView?.let {
                        executePanSearch()
                    }
                }
            }
            startLocationDisplay()
        }
    }

    /**
     * Needs both base maps at operational indices 0 and 1, and the per-layer listeners, like the
     * map's own load listeners, are skipped when fewer than two were added. Label layers are
     * requested only after their base map has loaded, so a base map that fails gets no labels.
     */
    private fun wireMapEvents() {
        if ((esriMapView?.map?.operationalLayers?.size ?: 0) >= 2) {
            // Loads the digital label layer once the digital base map succeeds. When Digital is
            // the selected map, a failure hides the map and shows reload, and a success shows
            // both. Index 2 is hidden or shown alongside only when all five layers are present.
            // When Digital is not selected, it stays hidden.
            esriMapView.map.operationalLayers.get(0).addDoneLoadingListener {
                esriMapView?.let {
                    if (it.map.operationalLayers.get(0).loadStatus == LoadStatus.LOADED) {
                        val labelTypeName = if (Storage.isArabic()) "DigitalMapArabic" else "DigitalMapEnglish"
                        val layer = Storage.config?.mapping?.layers?.get(labelTypeName)?.labels
                        layer?.let {
                            if (it.mapType == "Tiled") {
                                loadTiledLayer(layer, LayerType.LabelsDigital.name)
                            } else {
                                loadVectorLayer(layer, LayerType.LabelsDigital.name)
                            }
                        }
                    }
                    if (Storage.getSelectedLayer() == LayerType.Digital.name) {
                        spinnerMapLoading.visibility = View.GONE
                        if (it.map.operationalLayers.get(0).loadStatus == LoadStatus.FAILED_TO_LOAD) {
                            btnReloadMap.visibility = View.VISIBLE
                            it.visibility = View.GONE
                            if (it.map.operationalLayers.size == 5) {
                                val labelLayer = it.map.operationalLayers[2]

                                labelLayer.isVisible = false
                            }
                        } else if (it.map.operationalLayers.get(0).loadStatus == LoadStatus.LOADED) {
                            it.map.operationalLayers.get(0).isVisible = true
                            btnReloadMap.visibility = View.GONE
                            it.visibility = View.VISIBLE
                            if (it.map.operationalLayers.size == 5) {
                                val labelLayer = it.map.operationalLayers[2]

                                labelLayer.isVisible = true

                            }
                        }
                        // Turns the reload button back on after a retry started from its click
                        // handler.
                        btnReloadMap.isEnabled = true
                    } else {
                        it.map.operationalLayers.get(0).isVisible = false
                    }
                }
            }
            // Mirror of the digital listener for the satellite base map at index 1 and its label
            // layer.
            esriMapView.map.operationalLayers.get(1).addDoneLoadingListener {
                esriMapView?.let {
                    if (it.map.operationalLayers.get(1).loadStatus == LoadStatus.LOADED) {
                        val labelTypeName = if (Storage.isArabic()) "SatelliteMapArabic" else "SatelliteMapEnglish"
                        val layer = Storage.config?.mapping?.layers?.get(labelTypeName)?.labels
                        layer?.let {
                            if (it.mapType == "Tiled") {
                                loadTiledLayer(layer, LayerType.LabelsSatellite.name)
                            } else {
                                loadVectorLayer(layer, LayerType.LabelsSatellite.name)
                            }
                        }
                    }
                    if (Storage.getSelectedLayer() == LayerType.Satellite.name) {
                        spinnerMapLoading.visibility = View.GONE
                        if (it.map.operationalLayers.get(1).loadStatus == LoadStatus.FAILED_TO_LOAD) {
                            btnReloadMap.visibility = View.VISIBLE
                            it.visibility = View.GONE
                            if (it.map.operationalLayers.size == 5) {
                                val labelLayer = it.map.operationalLayers[2]

                                labelLayer.isVisible = false
                            }
                        } else if (it.map.operationalLayers.get(1).loadStatus == LoadStatus.LOADED) {
                            it.map.operationalLayers.get(1).isVisible = true
                            btnReloadMap.visibility = View.GONE
                            it.visibility = View.VISIBLE
                            if (it.map.operationalLayers.size == 5) {
                                val labelLayer = it.map.operationalLayers[2]

                                labelLayer.isVisible = true
                            }
                        }
                        btnReloadMap.isEnabled = true
                    } else {
                        it.map.operationalLayers.get(1).isVisible = false
                    }
                }
            }
        }
        // Applies the same show-or-reload rules to whichever base map is selected. It also treats
        // NOT_LOADED with no internet as a failure. Saved places are fetched only once the
        // selected base map has loaded and the map view is visible, because the saved-places
        // observer shows the shortcut buttons only while the map is visible.
        esriMapView?.map?.addLoadStatusChangedListener {
            if (esriMapView != null && esriMapView.map.operationalLayers.size >= 2) {
                if (Storage.getSelectedLayer() == LayerType.Digital.name) {
                    if (esriMapView.map.operationalLayers.get(0).loadStatus == LoadStatus.FAILED_TO_LOAD) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.VISIBLE
                        esriMapView.visibility = View.GONE
                    } else if (esriMapView.map.operationalLayers.get(0).loadStatus == LoadStatus.NOT_LOADED &&
                        (activity as? MainActivity)?.isInternetAvailable() != true) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.VISIBLE
                        esriMapView.visibility = View.GONE
                    } else if (esriMapView.map.operationalLayers.get(0).loadStatus == LoadStatus.LOADED) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.GONE
                        esriMapView.visibility = View.VISIBLE
                        searchViewModel.getSavedPlaces()
                    }
                } else {
                    if (esriMapView.map.operationalLayers.get(1).loadStatus == LoadStatus.FAILED_TO_LOAD) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.VISIBLE
                        esriMapView.visibility = View.GONE
                    } else if (esriMapView.map.operationalLayers.get(1).loadStatus == LoadStatus.NOT_LOADED &&
                        (activity as? MainActivity)?.isInternetAvailable() != true) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.VISIBLE
                        esriMapView.visibility = View.GONE
                    } else if (esriMapView.map.operationalLayers.get(1).loadStatus == LoadStatus.LOADED) {
                        spinnerMapLoading.visibility = View.GONE
                        btnReloadMap.visibility = View.GONE
                        esriMapView.visibility = View.VISIBLE
                        searchViewModel.getSavedPlaces()
                    }
                }
                btnReloadMap?.isEnabled = true
            }
        }

        // Once either base map has loaded, the map falls back to the default extent when the
        // location display cannot position it (no permission or GPS off) and nothing is selected.
        esriMapView?.map?.addDoneLoadingListener {
            if (esriMapView != null && esriMapView.map.operationalLayers.size >= 2) {
                if (esriMapView.map.operationalLayers.get(0).loadStatus == LoadStatus.LOADED ||
                    esriMapView.map.operationalLayers.get(1).loadStatus == LoadStatus.LOADED) {
                    if ((activity as? MainActivity)?.checkLocationPermissions(false) != true
                        || !GPSLocationManager.isGPSEnabled()) {
                        if (!selectionViewModel.hasSelectedIndex()) {
                            setToDefaultExtent()
                        }
                    }
                    activity as MainActivity
                }
            }
        }

        // Every viewpoint change runs a pan search while isPanSearch is set; executePanSearch
        // debounces the bursts.
        esriMapView?.addViewpointChangedListener {
            if (esriMapView != null && isPanSearch) {
                executePanSearch()
            }
        }

        // At north-up the compass turns red and fades out after a delay through hideCompass. Any
        // rotation cancels that fade, shows the compass, and counter-rotates the icon so that it
        // points north.
        esriMapView?.addMapRotationChangedListener {
            if (esriMapView != null) {
                if (esriMapView.mapRotation == 0.0) {
                    btnCompass.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_dark, null))
                    hideCompass()
                } else {
                    btnCompass.clearAnimation()
                    btnCompass?.visibility = View.VISIBLE
                    btnCompass.rotation = -1 * esriMapView.mapRotation.toFloat()
                    btnCompass.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                }
            }
        }

        // Scale changes also trigger a pan search while isPanSearch is set.
        esriMapView?.addMapScaleChangedListener {
            if (esriMapView != null) {
                if (isPanSearch) {
                    executePanSearch()
                }
            }
        }

        esriMapView?.setOnTouchListener(MapTouchListener(this, requireActivity(), esriMapView))
    }

    /**
     * Hit-tests the results overlay within 15 dp of the tap. A hit on a result that is closer to
     * the tap than the device location selects that result and reports true. A tap on or nearest
     * to the shown device location opens the share-location sheet and reports true. Anything else
     * clears the selection and reports false. A null event or a missing map view returns without
     * calling onCompletion.
     */
    internal fun handleClickOnResultsOverlay(e: MotionEvent?, onCompletion: (Boolean) -> Unit) {
        if (esriMapView == null || e == null) {
            return
        }
        val clickPoint = android.graphics.Point(e.x.roundToInt(), e.y.roundToInt())

        // we clicked on the results graphic layer
        // identify what graphic was clicked on
        val clickedPoint = esriMapView.screenToLocation(clickPoint)
        // Without a device location (GPS off or no permission) there is no pin to hit.
        val redPin = locationDisplay.mapLocation?.let { esriMapView.locationToScreen(it) }
        // Overlay 0 holds the search results in the same order as the search list, which the index
        // lookup below depends on.
        val resultsGraphicsOverlay = esriMapView.graphicsOverlays[0]
        val identifyResults = esriMapView.identifyGraphicsOverlayAsync(resultsGraphicsOverlay, clickPoint,
            15.0, false)
        identifyResults.addDoneListener {
            try {
                val identifyGraphicsOverlayResult = identifyResults.get()
                // Converts the 15 dp pin tolerance to pixels. For example, at a display density of
                // 2.0 this gives 30 px.
                val dip = 15f
                val convertedClickDistance =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                        resources.displayMetrics
                    ).roundToInt()
                var isRedPinClicked = false
                if (identifyGraphicsOverlayResult.graphics.isEmpty()) {
                    if (locationDisplay.isStarted && locationDisplay.isShowLocation && redPin != null &&
                        Math.abs(redPin.x - clickPoint.x) <= convertedClickDistance && Math.abs(redPin.y - clickPoint.y) <= convertedClickDistance) {
                        isRedPinClicked = true
                    } else if (selectionViewModel.hasSelectedIndex()) {
                        selectionViewModel.updateSelectedItem(null)
                        onCompletion(false)
                    } else {
                        onCompletion(false)
                    }
                } else {
                    val clickedGraphic =
                        identifyGraphicsOverlayResult.graphics[0]
                    val resultLocation =
                        GeometryEngine.project(clickedGraphic.geometry, SpatialReferences.getWebMercator()) as Point
                    // Both distances are measured from the tapped map location. Without a device
                    // location, pinDistance is infinite, so any hit result wins.
                    val resultDistance = GeometryEngine.distanceBetween(resultLocation, clickedPoint)
                    val pinDistance = locationDisplay.mapLocation?.let {
                        GeometryEngine.distanceBetween(it, clickedPoint) } ?: Double.POSITIVE_INFINITY

                    if (resultDistance < pinDistance) {
                        // find the identify result in search list and select it
                        val index = resultsGraphicsOverlay.graphics.indexOf(clickedGraphic)
                        // getOrNull returns null when the search list no longer has that index,
                        // which leaves nothing selected.
                        val selectedItem: BaseSearchItem? = searchViewModel.searchObserver.value?.getOrNull(index)
                        selectionViewModel.updateSelectedItem(selectedItem)
                        onCompletion(true)
                    } else if (locationDisplay.isStarted && locationDisplay.isShowLocation) {
                        isRedPinClicked = true
                    } else {
                        // clear currently selected item
                        val overlay = esriMapView?.graphicsOverlays?.get(1)

                        // Both branches report false. A selection is cleared only when overlay 1
                        // still holds graphics.
                        if (overlay?.graphics?.isNotEmpty() == true) {
                            selectionViewModel.updateSelectedItem(null)
                            onCompletion(false)
                        } else {
                            onCompletion(false)
                        }
                    }
                }

                // Reached only from the pin branches, which have not called onCompletion yet.
                if (isRedPinClicked) {
                    (activity as? MainActivity)?.openShareLocationBottomSheetDialog()
                    onCompletion(true)
                }
            } catch (e: InterruptedException) {
                KuwaitFinderApplication.getInstance().logError(e)
                onCompletion(false)
            } catch (e: ExecutionException) {
                KuwaitFinderApplication.getInstance().logError(e)
                onCompletion(false)
            }
        }
    }

    /**
     * Hit-tests the saved-places overlay for at most one graphic. A hit with internet bumps
     * savedPlaceSelection before opening the place by its ID attribute. A hit without internet
     * only shows a snackbar. A miss clears the selection. No completion callback is involved.
     */
    internal fun handleClickOnSavedPlacesOverlay(e: MotionEvent?) {
        if (esriMapView == null || e == null) {
            return
        }
        val clickPoint = android.graphics.Point(e.x.roundToInt(), e.y.roundToInt())

        // we clicked on the Saved Place graphic layer
        // identify what graphic was clicked on
        val savedPlacesGraphicsOverlay = esriMapView.graphicsOverlays[2]
        val identifySavedPlaces =
            esriMapView.identifyGraphicsOverlayAsync(savedPlacesGraphicsOverlay, clickPoint, 15.0, false, 1)
        identifySavedPlaces.addDoneListener {
            try {
                val identifyGraphicsOverlayResult = identifySavedPlaces.get()

                when {
                    identifyGraphicsOverlayResult.graphics.isNotEmpty() -> {
                        if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                            MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                        } else {
                            // This increment, together with the one made when the resulting
                            // saved-place selection arrives, gives a count of 2. The shape
                            // observer then recenters instead of zooming.
                            this.savedPlaceSelection++
                            (activity as? MainActivity)?.handlePassedInDocumentID(identifyGraphicsOverlayResult.graphics.first().attributes?.get("ID") as String)
                        }
                    }
                    else -> {
                        selectionViewModel.updateSelectedItem(null)
                    }
                }
            } catch (e: InterruptedException) {
                KuwaitFinderApplication.getInstance().logError(e)
            } catch (e: ExecutionException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }
    }

    /**
     * Creates overlay 0 with a red circle and translucent outline for every result. It then chains
     * to the selection and saved-place overlays, which fixes the order of overlays at indices 0, 1
     * and 2.
     */
    private fun addSearchGraphicOverlay() {
        val searchGraphicsOverlay = GraphicsOverlay()

        val simpleMarker = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
            ContextCompat.getColor(requireActivity(), R.color.red_graphic), 10f)
        val outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
            ContextCompat.getColor(requireActivity(), R.color.red_graphic_with_transparency), 5f)
        simpleMarker.outline = outline

        searchGraphicsOverlay.renderer = SimpleRenderer(simpleMarker)
        esriMapView?.graphicsOverlays?.add(0, searchGraphicsOverlay)

        addSelectionGraphicOverlay()
    }

    /**
     * The overlay is added to index 1 at once, and its pin renderer is attached only when the
     * picture symbol finishes. If there is no context, the overlay is added without a renderer.
     */
    private fun addSelectionGraphicOverlay() {
        // add a new graphics overlay to the map view
        val selectionGraphicsOverlay = GraphicsOverlay()
        val resources = context?.resources
        context?.let {
            val drawable = ContextCompat.getDrawable(it, R.drawable.pinpoint_image)
            val bitmap = (drawable)?.let { drawable as BitmapDrawable }?.bitmap
            val markerSymbolFuture = PictureMarkerSymbol.createAsync(
                BitmapDrawable(resources, bitmap))
            markerSymbolFuture.addDoneListener {
                if (markerSymbolFuture.isDone) {
                    val symbol: PictureMarkerSymbol = markerSymbolFuture.get()
                    symbol.height = 48f
                    symbol.width = 48f
                    symbol.offsetY = 20f
                    selectionGraphicsOverlay.renderer = SimpleRenderer(symbol)
                }
            }
        }
        esriMapView?.graphicsOverlays?.add(1, selectionGraphicsOverlay)
        addSavedPlacesGraphicOverlay()
    }

    /**
     * Starts all three picture symbols at once. The done listeners are nested, so the renderer is
     * built only after parking, home and work have all completed. The renderer matches the TYPE
     * attribute against each feature type, and the parking symbol is the default for any other
     * value. The overlay itself is added at index 2 straight away.
     */
    private fun addSavedPlacesGraphicOverlay() {
        // add a new graphics overlay to the map view
        val savedPlacesGraphicsOverlay = GraphicsOverlay()
        val resources = context?.resources
        context?.let {
            val parkingDrawable = AppCompatResources.getDrawable(it, R.drawable.parking_graphic)
            val parkingBitmap =
                (parkingDrawable)?.toBitmap()

            val parkingMarker =
                PictureMarkerSymbol.createAsync(BitmapDrawable(resources, parkingBitmap))

            val homeDrawable = AppCompatResources.getDrawable(it, R.drawable.home_graphic)
            val homeBitmap = (homeDrawable)?.toBitmap()

            val homeMarker = PictureMarkerSymbol.createAsync(BitmapDrawable(resources, homeBitmap))

            val workDrawable = AppCompatResources.getDrawable(it, R.drawable.work_graphic)
            val workBitmap = (workDrawable)?.toBitmap()

            val workMarker = PictureMarkerSymbol.createAsync(BitmapDrawable(resources, workBitmap))

            parkingMarker.addDoneListener {
                if (parkingMarker.isDone) {
                    val parkingSymbol: PictureMarkerSymbol = parkingMarker.get()
                    parkingSymbol.height = 24f
                    parkingSymbol.width = 24f

                    homeMarker.addDoneListener {
                        if (homeMarker.isDone) {
                            val homeSymbol: PictureMarkerSymbol = homeMarker.get()
                            homeSymbol.height = 24f
                            homeSymbol.width = 24f

                            workMarker.addDoneListener {
                                if (workMarker.isDone) {
                                    val workSymbol: PictureMarkerSymbol =
                                        workMarker.get()
                                    workSymbol.height = 24f
                                    workSymbol.width = 24f

                                    val uniqueValueRenderer = UniqueValueRenderer(null, null, null, parkingSymbol)
                                    uniqueValueRenderer.fieldNames.add("TYPE")

                                    uniqueValueRenderer.uniqueValues.add(UniqueValueRenderer.UniqueValue(
                                        "Type: Parking", "Parking", parkingSymbol,
                                        listOf(FeatureType.SAVED_PARKING.value)
                                    ))

                                    uniqueValueRenderer.uniqueValues.add(UniqueValueRenderer.UniqueValue(
                                        "Type: Home", "Home", homeSymbol,
                                        listOf(FeatureType.HOME.value)
                                    ))

                                    uniqueValueRenderer.uniqueValues.add(UniqueValueRenderer.UniqueValue(
                                        "Type: Work", "Work", workSymbol,
                                        listOf(FeatureType.WORK.value)
                                    ))
                                    savedPlacesGraphicsOverlay.renderer = uniqueValueRenderer
                                }
                            }
                        }
                    }
                }
            }
        }
        esriMapView?.graphicsOverlays?.add(2, savedPlacesGraphicsOverlay)
    }

    /**
     * Converts the configured default extent into a WGS84 envelope and moves the view to it.
     */
    private fun setToDefaultExtent() {
        val defaultEnvelope = defaultExtent.let {
            Envelope(it.xMin, it.yMin, it.xMax, it.yMax, SpatialReferences.getWgs84())
        }
        esriMapView?.setViewpointAsync(Viewpoint(defaultEnvelope))
    }

    /**
     * Keeps the compass on screen for 2000 ms, fades it out over 1000 ms, then sets it to GONE.
     * The rotation listener's clearAnimation call cancels this when the map is rotated again.
     */
    private fun hideCompass() {
        val animation = AlphaAnimation(1f, 0f)
        animation.interpolator = AccelerateInterpolator()
        animation.startOffset = 2000
        animation.duration = 1000

        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                btnCompass?.visibility = View.GONE
            }
        })
        btnCompass?.startAnimation(animation)
    }

    /**
     * Replaces overlay 0 with one point for each result, in list order, so a tapped graphic's
     * index matches its search item. It also builds the envelope of all results. For a search-bar
     * query with more than one result, it zooms to that envelope with 54 padding, unless one
     * result is already in view at a suitable scale. Single results are left for the shape
     * observer to zoom.
     */
    private fun drawListOfResults(results: ArrayList<BaseSearchItem>) {
        // clear previously selected item (and its callout) before resetting the search result graphics later
        esriMapView?.graphicsOverlays?.get(0)?.clearSelection()

        // clear the results overlay before adding the new results
        esriMapView?.graphicsOverlays?.get(0)?.graphics?.clear()

        val fullExtentGraphics: ArrayList<Graphic> = arrayListOf()

        // fall back to the default extent when the visible area of the map is not available
        val visibleExtent: Geometry? = if (esriMapView?.visibleArea != null) {
            // The visible area is projected to WGS84 to match the result points. Without a visible
            // area, the default extent is used instead.
            GeometryEngine.project(esriMapView?.visibleArea?.extent, SpatialReferences.getWgs84())
        } else {
            defaultExtent.let {
                GeometryEngine.project(
                    Envelope(it.xMin, it.yMin, it.xMax, it.yMax, SpatialReferences.getWgs84()),
                    SpatialReferences.getWgs84()
                )
            }
        }
        var visibleExtentContainsGeometry = false

        var envelope: Envelope? = null
        // loop through each of the search results
        for (i in results.indices) {
            val searchResult = results[i]

            val searchResultPoint = Point(searchResult.x, searchResult.y, SpatialReferences.getWgs84())
            val searchResultGraphic = Graphic(searchResultPoint)
            fullExtentGraphics.add(searchResultGraphic)

            // calculate the full extent of all results (graphically) and save it to this extent variable
            if (envelope == null) {
                envelope = searchResultGraphic.geometry.extent
            }
            // The first result seeds the envelope and each later result widens it. For example,
            // points at (48.0, 29.3) and (47.9, 29.4) give x from 47.9 to 48.0 and y from 29.3 to
            // 29.4.
            envelope = GeometryEngine.combineExtents(envelope!!, searchResultGraphic.geometry)
            // check each result to see if it's visible within the current map area view
            if ((activity as? MainActivity)?.isSearchBar == true && !visibleExtentContainsGeometry) {
                visibleExtentContainsGeometry = GeometryEngine.contains(visibleExtent, searchResultGraphic.geometry)
            }
        }

        // add all the features to the graphics overlay
        esriMapView?.graphicsOverlays?.get(0)?.graphics?.addAll(fullExtentGraphics)

        // zoom to the full extent of the results unless one of them is already visible at a suitable scale
        if ((activity as? MainActivity)?.isSearchBar == true && results.size > 1) {
            (activity as? MainActivity)?.isSearchBar = false
            // Keeps the current view when a result is already visible at a scale between about
            // 1:9028 and 1:144448. For example, a scale of 50000 keeps the view, while a scale of
            // 500000 zooms to all results.
            if (esriMapView?.visibleArea != null && (visibleExtentContainsGeometry && (esriMapView?.mapScale ?: 0.0) in 9027.977411..144447.638572)) {
                return
            }
            esriMapView?.setViewpointGeometryAsync(envelope, 54.0)
        }
    }

    /**
     * Acts only while overlay 1 holds a selection graphic. Unless this is the first opening of the
     * callout, it recenters on the selected item at the current scale. The bottom inset becomes
     * padding minus 48; for example, a padding of 300 gives 252.
     */
    fun recenterToSelection(padding: Double, isFirstOpenCallout: Boolean = false) {
        if ((esriMapView?.graphicsOverlays?.get(1)?.graphics?.size ?: 0) > 0) {
            if (!isFirstOpenCallout) {
                val identifyGraphic = Graphic(Point(selectionViewModel.selectedItem?.x ?: 0.0,
                    selectionViewModel.selectedItem?.y?: 0.0, SpatialReferences.getWgs84()))
                esriMapView?.setViewpointAsync(Viewpoint(identifyGraphic.geometry as Point, esriMapView?.mapScale ?: 0.0))
            }
            esriMapView?.setViewInsets(0.0, 0.0, 0.0, padding - 48)
        }
    }

    /**
     * Parses the shape as WGS84 and symbolises it by geometry type. Polygons get a translucent
     * yellow fill with no outline, polylines a dashed yellow line of width 5, and anything else an
     * 8-point yellow circle with a translucent outline. The graphic's own symbol is used in place
     * of overlay 1's pin renderer.
     */
    private fun getGraphicFromShapeJSON(shape: String): Graphic {
        val shapeGeometry = Geometry.fromJson(shape, SpatialReferences.getWgs84())
        val graphic = Graphic(shapeGeometry)
        val symbol = when (graphic.geometry.geometryType) {
            GeometryType.POLYGON -> SimpleFillSymbol(
                SimpleFillSymbol.Style.SOLID,
                ContextCompat.getColor(requireActivity(), R.color.colorYellowTransparent),
                null)
            GeometryType.POLYLINE -> SimpleLineSymbol(
                SimpleLineSymbol.Style.DASH,
                ContextCompat.getColor(requireActivity(), R.color.colorYellow),
                5f)
            else -> {
                val pointSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                    ContextCompat.getColor(requireActivity(), R.color.colorYellow), 8f)
                val outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                    ContextCompat.getColor(requireActivity(), R.color.colorYellowTransparent),
                    5f)
                pointSymbol.outline = outline
                pointSymbol
            }
        }
        graphic.symbol = symbol
        return graphic
    }

    /**
     * Acts only when there is a search string and more than one result graphic. Each call removes
     * the pending runnable and posts a new one 300 ms later, so a burst of map movement leads to a
     * single search 300 ms after the last change. The runnable checks the conditions again,
     * because the string or the results can change during the delay.
     */
    private fun executePanSearch() {
        if ((activity as? MainActivity)?.searchString.isNullOrEmpty() != true) {
            if ((esriMapView?.graphicsOverlays?.get(0)?.graphics?.size ?: 0) > 1) {
                handler.removeCallbacks(runnable)
                runnable = Runnable {
                    if (esriMapView != null && !(activity as? MainActivity)?.searchString.isNullOrEmpty()) {
                        val resultsGraphicsOverlay = esriMapView?.graphicsOverlays?.get(0) as GraphicsOverlay
                        if (resultsGraphicsOverlay.graphics.size > 1) {
                            // Searches again in the current visible extent through mapExtent, then
                            // clears isPanSearch.
                            searchViewModel.getSearchResult(mapExtent, null, 0, endOfResultsCallback = PanSearchDoneCallback)

                            isPanSearch = false
                        }
                    }
                }
                handler.postDelayed(runnable, 300)
            }
        }
    }

    /**
     * When a selection exists, only the selection is dropped, and the result tells whether the
     * results overlay was already empty. Otherwise the result graphics are cleared and true is
     * returned. For example, with a selection over three results, the first call returns false and
     * keeps the results, and a call made once the selection is gone clears them and returns true.
     */
    fun clearResultsGraphic(): Boolean {
        if (esriMapView != null) {
            val selectionGraphicsOverlay = esriMapView?.graphicsOverlays?.get(1) as GraphicsOverlay
            if (selectionGraphicsOverlay.graphics.isNotEmpty() || selectionViewModel.hasSelectedIndex()) {
                selectionViewModel.updateSelectedItem(null)
                return (esriMapView?.graphicsOverlays?.get(0) as GraphicsOverlay).graphics.isEmpty()
            }
        }

        esriMapView?.graphicsOverlays?.get(0)?.clearSelection()
        esriMapView?.graphicsOverlays?.get(0)?.graphics?.clear()
        return true
    }

    /**
     * Removes the selection graphics, restores the bottom inset of 56 set in initMap, and resets
     * the saved-place count.
     */
    private fun clearSelection() {
        esriMapView?.graphicsOverlays?.get(1)?.clearSelection()
        esriMapView?.graphicsOverlays?.get(1)?.graphics?.clear()
        esriMapView?.setViewInsets(0.0, 0.0, 0.0,
            56.0
        )

        this.savedPlaceSelection = 0
    }

    /**
     * Drops the selection first, then applies clearResultsGraphic's rules to the result graphics.
     */
    fun cancelSearchAndSelection() {
        selectionViewModel.updateSelectedItem(null)
        clearResultsGraphic()
    }

    /**
     * Gives the visible area's extent projected to WGS84, or the configured default extent when
     * the map has no visible area yet. Pan searches use it as their search window.
     */
    val mapExtent: MapExtent
        get() {
             return if (esriMapView?.visibleArea != null) {
                 val envelope = GeometryEngine.project(
                    esriMapView?.visibleArea?.extent, SpatialReferences.getWgs84()
                ) as Envelope
                MapExtent(xMin = envelope.xMin, xMax = envelope.xMax,
                    yMin = envelope.yMin, yMax = envelope.yMax)
             } else {
                 defaultExtent
             }
        }

    /**
     * Does nothing until the location display exists and is running. Otherwise it greys the button
     * with the disabled icon and stops the display.
     */
    fun stopLocationDisplay() {
        if (this::locationDisplay.isInitialized) {
            if (locationDisplay.isStarted) {
                btnLocationMode?.setImageResource(R.drawable.location_disabled)
                (btnLocationMode)?.setColorFilter(ContextCompat.getColor((activity as BaseActivity), android.R.color.darker_gray))
                locationDisplay.stop()
            }
        }
    }

    /**
     * Both receivers are unregistered here to pair with their registration on every resume.
     * Android throws when a receiver is not registered, which the empty catch absorbs. The map
     * view is paused only when ForegroundChecker reports the application as not visible.
     */
    override fun onPause() {
        try {
            activity?.unregisterReceiver(gpsSwitchStateReceiver)
            activity?.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
        }
        try {
            val app = ForegroundChecker.getInstance()
            if (!app.isApplicationVisible) {
                esriMapView?.pause()
            }
        } catch (e: Exception) {
            KuwaitFinderApplication.getInstance().logError(e)
        }

        super.onPause()
    }

    /**
     * Restarts the location display if it exists but was stopped, and GPS and permission are both
     * available. The button is then restored from the auto-pan mode the display still holds.
     * Without GPS or permission, the display is stopped instead. The receivers are registered on
     * every resume because onPause removes them.
     */
    override fun onResume() {
        super.onResume()
        if (this::locationDisplay.isInitialized && !locationDisplay.isStarted && GPSLocationManager.isGPSEnabled()
            && (activity as BaseActivity).checkLocationPermissions(false)) {
            locationDisplay.startAsync()
            // Configure location button based on current AutoPanMode
            counter = 0
            when (locationDisplay.autoPanMode) {
                LocationDisplay.AutoPanMode.RECENTER -> {
                    btnLocationMode.setImageResource(R.drawable.location)
                    btnLocationMode.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    locationModeIndex = 1
                }
                LocationDisplay.AutoPanMode.COMPASS_NAVIGATION -> {
                    btnLocationMode.setImageResource(R.drawable.compass)
                    btnLocationMode.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    locationModeIndex = 2
                }
                LocationDisplay.AutoPanMode.OFF -> {
                    btnLocationMode.setImageResource(R.drawable.location)
                    btnLocationMode.setColorFilter(ContextCompat.getColor((activity as BaseActivity), android.R.color.darker_gray));
                    locationModeIndex = 0
                }
                else -> {}
            }
        } else if (!GPSLocationManager.isGPSEnabled() || !((activity as BaseActivity).checkLocationPermissions(false))) {
            stopLocationDisplay()
        }
        activity?.let { it.registerReceiver(gpsSwitchStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)) }
        activity?.let { it.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")) }
        esriMapView?.resume()
    }

    /**
     * Stops location updates before disposing the map view, which owns the LocationDisplay. Errors
     * from dispose are logged, not rethrown.
     */
    override fun onDestroy() {
        stopLocationDisplay()
        try {
            esriMapView?.dispose()
        } catch (e: Exception) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
        super.onDestroy()
    }
}
