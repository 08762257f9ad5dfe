/*
 * Shows shops on a Google Map with a filter list and a bottom-sheet details panel, and forwards
 * user input to a ShopsPresenter. setupViews builds the location client, marker bitmaps, filter
 * adapter, click listeners and the hidden bottom sheet, then requests the map; when the map is
 * ready, setupMap registers the map listeners and calls presenter.onMapReady. The presenter
 * changes the screen by assigning properties on the object from createViewState, whose setters
 * update views and markers, and it moves the camera or opens directions through mapListener. Args
 * carries an optional selected shop id that is handed to the presenter when it is created.
 */
package ru.syneren.eshop.shops

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.shops.ShopFilter
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.domain.shops.isOpen
import ru.syneren.eshop.presentation.shops.ShopsMapListener
import ru.syneren.eshop.presentation.shops.ShopsPresenter
import ru.syneren.eshop.presentation.shops.ShopsRouter
import ru.syneren.eshop.presentation.shops.ShopsView
import ru.syneren.eshop.presentation.shops.ShopsViewState
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.dpToPx
import ru.syneren.eshop.screens.shops.filters.ShopFilterAdapter
import ru.syneren.eshop.screens.shops.items.ShopsCityItem
import ru.syneren.eshop.screens.shops.items.ShopMarker
import ru.syneren.eshop.screens.shops.markers.MarkerDrawables
import ru.syneren.eshop.shops.ShopsFragment.Args
import ru.syneren.eshop.ui.utils.shorten
import ru.syneren.eshop.ui.utils.views.elevate
import shared.core.data.model.shops.GeoPoint
import shared.core.logging.api.Logging

class ShopsFragment :
    MvpFragment<
            ShopsViewState,
            ShopsMapListener,
            ShopsView,
            ShopsRouter,
            ShopsPresenter,
            Args>() {

    /**
     * The companion supplies the logger that showPoints uses when a camera move throws.
     */
    companion object : Logging()

    override val layoutRes = R.layout.shops_fragment
    override val toolbar: Toolbar? = null

    /**
     * Assigned in setupViews; the shopFilterList setter uses it, so filters must not be pushed
     * before setupViews has run.
     */
    private lateinit var shopFilterAdapter: ShopFilterAdapter

    /**
     * The same instance is returned from getListener.
     */
    private val shopsRouter: ShopsRouter = NoOpRouter()

    // region Map

    private val mapFragment by lazy { childFragmentManager.findFragmentByTag("map") as SupportMapFragment }
    /**
     * Padding in pixels around the bounds fitted by showPoints, set from 40dp in setupViews.
     */
    private var mapPadding: Int = 0

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap; the drawable must
     * exist and have a positive intrinsic width and height, or this throws.
     */
    private fun createMarkerBitmap(context: Context, @DrawableRes drawableId: Int): Bitmap {
        var drawable = ContextCompat.getDrawable(context, drawableId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the drawable is wrapped and mutated so that drawing it does not
            // change state shared with other drawables from the same resource.
            drawable = DrawableCompat.wrap(drawable!!).mutate()
        }

        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Returns null when the marker has no tag or its tag is not a ShopItem.
     */
    private fun getShopOfMarker(marker: Marker): ShopItem? {
        return marker.tag as? ShopItem
    }

    /**
     * Commands from the presenter, handed over by getViewCallbacks; each map action waits for the
     * map through getMapAsync, so calls made before the map is ready run once it is.
     */
    private val mapListener = object : ShopsMapListener {
        override fun moveCameraToPoint(point: GeoPoint) {
            // Centers on the point at zoom 13; the Float coordinates of GeoPoint are widened to
            // Double.
            mapFragment.getMapAsync { map ->
                val camera = CameraUpdateFactory.newLatLngZoom(
                    LatLng(point.latitude.toDouble(), point.longitude.toDouble()),
                    13f
                )
                map.moveCamera(camera)
            }
        }

        override fun showPoints(points: List<GeoPoint>) {
            // LatLngBounds.Builder.build throws when no point was included, so an empty list
            // leaves the camera where it is.
            if (points.isEmpty()) return

            val builder = LatLngBounds.Builder()

            points.forEach { point ->
                builder.include(LatLng(point.latitude.toDouble(), point.longitude.toDouble()))
            }

            mapFragment.getMapAsync { map ->
                val bounds = builder.build()
                try {
                    // newLatLngBounds can throw if the map has not been laid out yet; the error is
                    // logged and the camera stays put.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding))
                } catch (e: Exception) {
                    ShopsFragment.logger?.error(e)
                }
            }
        }

        override fun openDirections(lat: Double, lng: Double, name: String) {
            // With lat 55.0, lng 37.0 and name "A" the URI is "geo:55.0,37.0?q=55.0,37.0(A)"; the
            // name is inserted as it is, without encoding.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$lat,$lng?q=$lat,$lng($name)")
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (context!!.packageManager != null) {
                // Starts the chooser only when some activity can handle the geo URI; otherwise the
                // call does nothing.
                if (intent.resolveActivity(context!!.packageManager) != null) {
                    context!!.startActivity(
                        Intent.createChooser(intent, context!!.getString(R.string.shops_map_get_directions))
                    )
                }
            }
        }
    }

    /**
     * Listeners are registered before presenter.onMapReady, so marker, click and camera events
     * raised by the presenter's first commands are already handled.
     */
    private fun setupMap(map: GoogleMap) {
        enableMyLocation(map)
        with(map.uiSettings) {
            isCompassEnabled = false
            isMapToolbarEnabled = false
        }
        map.setOnMarkerClickListener(::onMarkerClick)
        map.setOnMapClickListener(::onMapClick)
        map.setOnCameraMoveStartedListener(::onMapGestureStarted)

        presenter.onMapReady()
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        getShopOfMarker(marker)?.let(presenter::onShopMarkerClick)
        // Returning true consumes the click, so the map's default info window and camera centering
        // never run, even for markers without a ShopItem tag.
        return true
    }

    /**
     * The clicked coordinates are ignored; only the fact of a click reaches the presenter.
     */
    private fun onMapClick(it: LatLng) {
        presenter.onMapClick()
    }

    private fun onMapGestureStarted(reason: Int) {
        // Only user gestures are reported, so camera moves made by mapListener do not call
        // onMapMovedByUser.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            presenter.onMapMovedByUser()
        }
    }

    // endregion

    private fun onCitiesClick(it: View) {
        presenter.onCitiesClick()
    }

    private fun onDetailsToggle(it: View) {
        // Only informs the presenter; the sheet itself is hidden when the presenter sets
        // selectedShop to null.
        presenter.onShopInfoClosed()
    }

    private fun onFavoritesClick(it: View) {
        requireView().findViewById<CheckedTextView>(R.id.shopFavoritesButton).let {
            // The check mark flips at once, before the presenter reacts; a later selectedShop
            // assignment overwrites it with the item's favorite flag.
            it.isChecked = !it.isChecked
        }
        presenter.onFavoritesClick()
    }

    private fun onConfirmClick(it: View) {
        presenter.onRouteClick()
    }

    private fun enableMyLocation(map: GoogleMap) {
        // Without fine-location permission the my-location layer stays off and no last location is
        // requested.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.isMyLocationEnabled = true
            map.uiSettings.isMyLocationButtonEnabled = true

            // fusedLocationClient is assigned in setupViews before the map is requested, so it is
            // set whenever setupMap runs; a null last location is dropped in onLocationReceived.
            fusedLocationClient.lastLocation
                .addOnSuccessListener(::onLocationReceived)
        }
    }

    private fun onLocationReceived(location: Location?) {
        // Latitude and longitude are narrowed from Double to Float for GeoPoint.
        location?.let { presenter.onUserLocationReceived(GeoPoint(it.latitude.toFloat(), it.longitude.toFloat())) }
    }

    /**
     * Four descriptors built in setupViews in the order normal marker, favorite marker, normal
     * pin, favorite pin, and shared by every ShopMarker.
     */
    private lateinit var markerDrawables: MarkerDrawables

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun setupViews() {
        // Maps must be initialized before BitmapDescriptorFactory is used just below.
        MapsInitializer.initialize(requireContext())

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        // 40dp converted to pixels for the bounds padding.
        mapPadding = dpToPx(40)

        markerDrawables = MarkerDrawables(
            BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(requireContext(), R.drawable.shops_marker_normal)),
            BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(requireContext(), R.drawable.shops_marker_favorites)),
            BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(requireContext(), R.drawable.shops_pin_normal)),
            BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(requireContext(), R.drawable.shops_pin_favorites))
        )

        // The callback runs later, after the rest of setupViews has built the filter adapter and
        // the bottom sheet.
        mapFragment.getMapAsync(::setupMap)

        // This map stores each filter's checked state and lives only in the two lambdas; a filter
        // never toggled counts as unchecked.
        with(mutableMapOf<ShopFilter, Boolean>()) {
            val isCheckedLookup = { shopFilter: ShopFilter -> this[shopFilter] ?: false }
            // Stores the new state, redraws that row and sends the checked filters in insertion
            // order: toggling A on, B on, then A off sends [B].
            val onToggle = { shopFilter: ShopFilter, isChecked: Boolean, position: Int ->
                this[shopFilter] = isChecked
                shopFilterAdapter.notifyItemChanged(position)

                presenter.onFiltersChanged(toList().filter { it.second }.map { it.first })
            }
            shopFilterAdapter =
                    ShopFilterAdapter(
                        isCheckedLookup,
                        onToggle
                    )
            requireView().findViewById<RecyclerView>(R.id.shopFiltersList).adapter = shopFilterAdapter
            // Declares that the list's size does not change with adapter content changes.
            requireView().findViewById<RecyclerView>(R.id.shopFiltersList).setHasFixedSize(true)
        }

        requireView().findViewById<ImageButton>(R.id.citiesSearchButton).setOnClickListener { onCitiesClick(it) }

        requireView().findViewById<ImageView>(R.id.detailsDownArrow).setOnClickListener { onDetailsToggle(it) }
        // Raises the down arrow by 12dp; the favorites button below gets 16dp.
        requireView().findViewById<View>(R.id.detailsDownArrow).elevate(dpToPx(12))

        requireView().findViewById<View>(R.id.shopFavoritesButton).elevate(dpToPx(16))
        requireView().findViewById<CheckedTextView>(R.id.shopFavoritesButton).setOnClickListener { onFavoritesClick(it) }
        requireView().findViewById<Button>(R.id.shopRouteButton).setOnClickListener { onConfirmClick(it) }

        val shopInfoView = requireView().findViewById<View>(R.id.shopInfoView)
        val bottomSheetParams = shopInfoView.layoutParams as CoordinatorLayout.LayoutParams
        // The behavior is created in code and attached through the layout params; hideable with
        // zero peek height and starting hidden, the sheet is either hidden or expanded.
        val bottomSheetBehavior = BottomSheetBehavior<View>()
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.isFitToContents = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.peekHeight = 0
        bottomSheetBehavior.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // A sheet that reaches the hidden state, for example when swiped away, reports the
                // shop info as closed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    presenter.onShopInfoClosed()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        bottomSheetParams.behavior = bottomSheetBehavior
        // Reassigning the params makes the view pick up the new behavior.
        shopInfoView.layoutParams = bottomSheetParams
    }

    // region Arguments

    @Serializable
    class Args(
        val selectedShopId: String?
    ): FragmentArgs<ShopsFragment>(::ShopsFragment) {
        /**
         * Two Args are equal when their selectedShopId values are equal, two nulls included.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Args) return false

            if (selectedShopId != other.selectedShopId) return false

            return true
        }

        override fun hashCode(): Int {
            // A null id hashes to 0, matching equals.
            return selectedShopId?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Args(selectedShopId=$selectedShopId)"
        }
    }

    /**
     * Serializer generated by kotlinx.serialization for Args.
     */
    override val serializer: KSerializer<Args> = Args.serializer()

    // endregion

    // region ShopsCityItems

    override fun buildItems(): List<ShopsCityItem> = listOf(
        ShopsCityItem(presenter::citiesAndShopsPresenter, context)
    )

    // endregion

    // region MVP

    override fun createPresenter() = ShopsPresenter(
        args.selectedShopId
    )

    /**
     * Each property keeps its last value in a backing field; setters push the value to views or
     * markers, and getters return the stored value without reading views, so isLoading starts as
     * true without touching the progress view.
     */
    override fun createViewState() = object: ShopsViewState {
        private var _selectedShop: ShopItem? = null

        private var _shopFilterList: List<ShopFilter> = emptyList()

        private var _isLoading: Boolean = true

        private var _markers: List<ShopMarker> = emptyList()

        private var _mapShops: List<ShopItem> = emptyList()

        // Clears everything on the map, then adds one ShopMarker per shop; every shop must have a
        // location, because the !! throws for a missing one.
        private fun addShopMarkers(mapShops: List<ShopItem>, map: GoogleMap) {
            map.clear()

            _markers = mapShops.map { shopItem ->
                ShopMarker(
                    map.addMarker(
                        MarkerOptions()
                            .position(
                                LatLng(
                                    shopItem.shop.location!!.latitude.toDouble(),
                                    shopItem.shop.location!!.longitude.toDouble()
                                )
                            )
                    )!!,
                    shopItem,
                    markerDrawables
                ).apply {
                    // Marks the currently selected shop, so the selection survives a marker
                    // rebuild.
                    setSelected(shopItem.shop.id == selectedShop?.shop?.id)
                }
            }
        }

        override var isLoading: Boolean
            get() = _isLoading
            set(value) {
                // The progress overlay is shown while loading and removed from layout otherwise.
                requireView().findViewById<FrameLayout>(R.id.progressView).visibility = if (value) View.VISIBLE else View.GONE
                _isLoading = value
            }

        // A non-null value unmarks the previous marker, fills the panel and marks the new marker;
        // null only unmarks the previous one; either way the sheet is expanded or hidden
        // afterwards.
        override var selectedShop: ShopItem?
            get() = _selectedShop
            set(value) {
                if (value != null) {
                    if (_selectedShop != null) {
                        // The old marker is found by shop id; reselecting the same shop unmarks it
                        // here and marks it again further down.
                        _markers.firstOrNull { it.shopItem.shop.id == _selectedShop!!.shop.id }?.setSelected(false)
                    }

                    // Takes the first two components of the item: the shop and its favorite flag.
                    val (shop, isFavorites) = value

                    requireView().findViewById<TextView>(R.id.shopNameText).text = shop.title

                    // Only the last phone is shown; the field is hidden when the list is null or
                    // empty or its last entry is empty, so ["123", ""] hides it.
                    if (!shop.phones.isNullOrEmpty()) {
                        if (shop.phones!!.last().isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.shopPhoneText).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.shopPhoneText).text = shop.phones!!.last()
                        } else {
                            requireView().findViewById<TextView>(R.id.shopPhoneText).visibility = View.GONE
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.shopPhoneText).visibility = View.GONE
                    }

                    requireView().findViewById<CheckedTextView>(R.id.shopFavoritesButton).isChecked = isFavorites

                    // Without work time the hours are hidden and the state always reads closed.
                    val workTimeText = shop.workTime?.shorten()
                    if (workTimeText != null) {
                        requireView().findViewById<TextView>(R.id.shopWorkTimeText).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.shopWorkTimeText).text = workTimeText
                        requireView().findViewById<TextView>(R.id.shopWorkStateText).apply {
                            visibility = View.VISIBLE
                            // The label and icon both follow isOpen of the shop's work time.
                            setText(if (shop.workTime!!.isOpen) R.string.shops_map_open else R.string.shops_map_close)
                            val iconId = if (shop.workTime!!.isOpen) R.drawable.shops_opened else R.drawable.shops_closed
                            setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, iconId), null, null, null)
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.shopWorkTimeText).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.shopWorkStateText).apply {
                            visibility = View.VISIBLE
                            setText(R.string.shops_map_close)
                            setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.shops_closed), null, null, null)
                        }
                    }

                    // Marks the new shop's marker and passes it the new item; with no matching
                    // marker the map is left unchanged.
                    _markers.firstOrNull { it.shopItem.shop.id == value.shop.id }?.let {
                        it.setSelected(true)
                        it.updateShopItem(value)
                    }
                }
                else if (_selectedShop != null) {
                    _markers.firstOrNull { it.shopItem.shop.id == _selectedShop!!.shop.id }?.setSelected(false)
                }

                // BottomSheetBehavior.from finds the behavior attached in setupViews, so this
                // setter must not run before it.
                BottomSheetBehavior.from(requireView().findViewById<View>(R.id.shopInfoView)).state =
                    if (value != null) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HIDDEN

                // Stored last, so the lookups above still see the previous selection.
                _selectedShop = value
            }

        override var shopFilterList: List<ShopFilter>
            get() = _shopFilterList
            set(value) {
                // Throws if called before setupViews has assigned the adapter.
                shopFilterAdapter.setItems(value)
                _shopFilterList = value
            }

        override var mapShops: List<ShopItem>
            get() = _mapShops
            set(value) {
                // Markers are rebuilt once the map is available, while the new list is stored
                // right away, so the getter can return shops whose markers do not exist yet.
                mapFragment.getMapAsync {
                    addShopMarkers(value, it)
                }
                _mapShops = value
            }
    }

    /**
     * Always the same NoOpRouter instance held in shopsRouter.
     */
    override fun getListener() = shopsRouter

    /**
     * Gives the presenter mapListener for camera and directions commands.
     */
    override fun getViewCallbacks() = mapListener

    // endregion
}
