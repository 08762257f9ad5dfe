/*
 * Robolectric tests of the shops screen, run against a ShopRun. Each screen test opens the shops
 * tab, or the fragment with Args, captures the map from the "map" child fragment and waits until
 * the progress view is gone. It then drives the screen through the map's perform* members and view
 * taps, and checks the markers, the camera and the bottom sheet. The helpers share the lateinit
 * map, so shops() must run before select, marker or titles. The last test checks the WorkTime and
 * filter rules directly, without any screen.
 */
package ru.syneren.eshop.shops

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.shops.Shop
import ru.syneren.eshop.domain.shops.ShopFilter
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.domain.shops.WorkTime
import ru.syneren.eshop.domain.shops.isOpenAt
import ru.syneren.eshop.domain.shops.matches

@RunWith(RobolectricTestRunner::class)
class ShopsFragmentTest {
    private lateinit var map: GoogleMap

    /**
     * With no args, the shops tab of the bottom navigation is selected; otherwise open(args) shows
     * the fragment. getMapAsync answers through a post to the main looper, so map is not yet set
     * when that call returns.
     */
    private fun ShopRun.shops(args: ShopsFragment.Args? = null) {
        if (args == null) activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.tab_shops else open(args)
        idle()
        (screen!!.childFragmentManager.findFragmentByTag("map") as SupportMapFragment).getMapAsync { map = it }
        idle { view(R.id.progressView).visibility == View.GONE }
    }

    private fun ShopRun.view(id: Int): View = screen!!.requireView().findViewById(id)

    private fun ShopRun.select(title: String) {
        // single throws if no marker, or more than one, carries a ShopItem with this title. The
        // click goes through the listener the screen set, as a user's tap would.
        map.performMarkerClick(map.markers.single { (it.tag as ShopItem).shop.title == title })
        idle()
    }

    /**
     * Pairs the bottom sheet's behaviour state with the texts of the info view, so that one
     * assertEquals checks both.
     */
    private fun ShopRun.sheet() = BottomSheetBehavior.from(view(R.id.shopInfoView)).state to texts(view(R.id.shopInfoView))

    /**
     * Sums up a marker's icon as its bitmap height and its top-left pixel. The tests read 48 as
     * the height of a selected marker and 24 as that of an unselected one, and use the pixel
     * colour to tell favourite shops from the others.
     */
    private fun marker(title: String) = map.markers.single { (it.tag as ShopItem).shop.title == title }.icon!!.bitmap.let { it.height to it.getPixel(0, 0) }

    /**
     * getChildAt counts only the rows that are laid out, so position indexes the visible filter
     * rows.
     */
    private fun ShopRun.tick(position: Int) = tap((view(R.id.shopFiltersList) as RecyclerView).getChildAt(position))

    /**
     * Sorted, so that the assertions do not depend on the order in which the markers were added.
     */
    private fun titles() = map.markers.map { (it.tag as ShopItem).shop.title }.sorted()

    @Test
    fun theMapGetsAMarkerAShopOfTheCityAndTheCameraFitsThem() = ShopRun().use { run ->
        run.shops()
        assertEquals(listOf("Весна на Арбате", "Весна на Мира", "Весна на Тверской"), titles())
        // In this map, newLatLngBounds moves to the centre of the bounds, so the target is the
        // midpoint of the shops' smallest and largest latitude and longitude.
        assertEquals(55.765, map.cameraPosition.target.latitude, 1e-4)
        assertEquals(37.61, map.cameraPosition.target.longitude, 1e-4)
    }

    @Test
    fun tickedFiltersNarrowTheShopsToThoseMatchingAll() = ShopRun().use { run ->
        run.shops()
        // Ticking filters 0 and 1 keeps only the shop that has both.
        run.tick(0)
        run.tick(1)
        assertEquals(listOf("Весна на Тверской"), titles())
        // A second tap unticks filter 0, which widens the list to the shops that have filter 1.
        run.tick(0)
        assertEquals(listOf("Весна на Арбате", "Весна на Тверской"), titles())
    }

    @Test
    fun aTappedMarkerSelectsItsShopUntilTheMapArrowOrSwipeDeselects() = ShopRun().use { run ->
        run.shops()
        run.select("Весна на Тверской")
        // Selecting another shop shrinks the previously selected marker from 48 back to 24.
        assertEquals(48, marker("Весна на Тверской").first)
        run.select("Весна на Мира")
        assertEquals(24, marker("Весна на Тверской").first)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED to listOf("Весна на Мира", "Закрыто", "В избранное", "Маршрут"), run.sheet())
        run.select("Весна на Арбате")
        assertEquals(listOf("Весна на Арбате", "круглосуточно", "Открыто"), run.sheet().second.take(3))
        // Three ways out: a map tap, the down arrow, and the sheet set to hidden as a swipe would.
        // Each one runs after a fresh selection of the same shop.
        val closings = listOf({ map.performMapClick(LatLng(0.0, 0.0)) }, { run.view(R.id.detailsDownArrow).performClick() },
            { BottomSheetBehavior.from(run.view(R.id.shopInfoView)).state = BottomSheetBehavior.STATE_HIDDEN })
        for (close in closings) {
            run.select("Весна на Арбате")
            close()
            run.idle()
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(run.view(R.id.shopInfoView)).state)
            assertEquals(24, marker("Весна на Арбате").first)
        }
    }

    @Test
    fun favouritesButtonTogglesTheShopOnTheServer() = ShopRun().use { run ->
        run.shops()
        run.select("Весна на Тверской")
        run.tap(run.view(R.id.shopFavoritesButton))
        // idle waits until the server holds the favourite and the marker has been repainted in its
        // favourite colour.
        run.idle { ShopApi.shop("tver")!!.isFavorites && marker("Весна на Тверской") == 48 to 0xFFB71C1C.toInt() }
        assertEquals(listOf("Весна на Тверской", "+7 495 000-00-02"), run.sheet().second.take(2))
        run.tap(run.view(R.id.shopFavoritesButton))
        run.idle { !ShopApi.shop("tver")!!.isFavorites && marker("Весна на Тверской") == 48 to 0xFF1B5E20.toInt() }
    }

    @Test
    fun routeButtonStartsAChooserForTheShopsGeoUri() = ShopRun().use { run ->
        val geo = "geo:${55.76f.toDouble()},${37.61f.toDouble()}?q=${55.76f.toDouble()},${37.61f.toDouble()}(Весна на Тверской)"
        // Registers an activity for the geo VIEW intent in Robolectric's package manager, so that
        // the intent resolves.
        shadowOf(run.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(geo)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "Maps" } })
        run.shops()
        run.select("Весна на Тверской")
        run.tap(run.view(R.id.shopRouteButton))
        // The route button starts a chooser, and the geo intent travels as its EXTRA_INTENT.
        assertEquals(geo, shadowOf(run.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun theUsersLocationMovesTheCameraUntilTheUserMovesTheMapAndACityShowsItsShops() = ShopRun().use { run ->
        shadowOf(run.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Together with the granted permission, this last known GPS fix is what the camera starts
        // on.
        shadowOf(run.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.5; longitude = 37.5 })
        run.shops()
        assertEquals(LatLng(55.5, 37.5), map.cameraPosition.target)
        // performGesture reports REASON_GESTURE before it moves the camera, so the later filter
        // tick must leave the camera where the user put it.
        map.performGesture(LatLng(55.0, 37.0))
        run.tick(0)
        assertEquals(LatLng(55.0, 37.0), map.cameraPosition.target)
        run.tap(run.view(R.id.citiesSearchButton))
        // Choosing item 1 of the cities dialog loads that city's shops and moves the camera to
        // them.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        run.idle { titles() == listOf("Весна на Невском") }
        assertEquals(59.93, map.cameraPosition.target.latitude, 1e-4)
    }

    @Test
    fun argsOpenWithTheirShopSelectedAndTheCameraOnIt() = ShopRun().use { run ->
        run.shops(ShopsFragment.Args("nevsky"))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED to "Весна на Невском", run.sheet().let { it.first to it.second.first() })
        // When the screen opens on a shop, the camera centres on that shop at zoom 13 instead of
        // fitting all the shops.
        assertEquals(LatLng(59.93f.toDouble(), 30.36f.toDouble()) to 13f, map.cameraPosition.let { it.target to it.zoom })
    }

    @Test
    fun openAndFilterRules() {
        val day = WorkTime("09:00", "21:00")
        // The opening time counts as open and the closing time as closed, so 09:00 is open and
        // 21:00 is not.
        assertEquals(listOf(false, true, false), listOf("08:59", "09:00", "21:00").map { day.isOpenAt(LocalTime.parse(it)) })
        val night = WorkTime("22:00", "02:00")
        // A closing time earlier than the opening time wraps past midnight.
        assertEquals(listOf(true, true, false), listOf("23:00", "01:59", "12:00").map { night.isOpenAt(LocalTime.parse(it)) })
        // Equal opening and closing times of 00:00 count as open all day.
        assertTrue(WorkTime("00:00", "00:00").isOpenAt(LocalTime.NOON))
        val shop = ShopItem(Shop("1", "Весна", "msk", filters = listOf("parking", "pickup")), false)
        // A shop matches only when it has every filter id in the list.
        assertTrue(shop.matches(listOf(ShopFilter("parking", ""), ShopFilter("pickup", ""))))
        assertFalse(shop.matches(listOf(ShopFilter("parking", ""), ShopFilter("cafe", ""))))
    }
}
