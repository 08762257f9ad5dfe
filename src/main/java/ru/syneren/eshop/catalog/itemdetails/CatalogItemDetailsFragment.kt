/*
 * Shows one catalog item's details screen as an MVP fragment whose presenter is built from
 * serialized arguments. setupViews wires the image slider, its page indicator, the
 * selectable-property list and a scroll listener, and the view-state object returned by
 * createViewState updates the screen inside its property setters whenever a value is assigned. The
 * same price, cart button and listener wiring is applied to two copies of the price block, an
 * inline one and a footer one, and scrolling shows one while hiding the other. User input reaches
 * the presenter through the options menu, small listener classes, the property bottom sheet and
 * the gallery overlay. GalleryCallbacks turns presenter requests into toasts, a full-screen image
 * viewer and a share chooser.
 */
package ru.syneren.eshop.catalog.itemdetails

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.rd.PageIndicatorView
import com.stfalcon.imageviewer.StfalconImageViewer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import org.jetbrains.anko.dip
import ru.eshop.vesna.R
import ru.syneren.eshop.ViewUtils
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.AttributesTab
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.DescriptionTab
import ru.syneren.eshop.domain.catalog.ProductGallery
import ru.syneren.eshop.domain.catalog.ProductGalleryFactory
import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.presentation.itemdetails.ItemDetailsGalleryActions
import ru.syneren.eshop.presentation.itemdetails.ItemDetailsProductActions
import ru.syneren.eshop.presentation.itemdetails.ItemDetailsState
import ru.syneren.eshop.presentation.itemdetails.ItemDetailsView
import ru.syneren.eshop.presentation.itemdetails.ItemDetailsPresenter
import ru.syneren.eshop.screens.DimenUtils
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.screens.cart.ordercreation.utils.ViewColorUtils
import ru.syneren.eshop.screens.catalog.gallery.views.GalleryView
import ru.syneren.eshop.screens.catalog.itemdetails.adapters.ProductImagePagerAdapter
import ru.syneren.eshop.screens.catalog.itemdetails.adapters.SelectablePropertiesAdapter
import ru.syneren.eshop.screens.catalog.itemdetails.adapters.SliderAdapter
import ru.syneren.eshop.screens.catalog.itemdetails.drawables.BadgeDrawable
import ru.syneren.eshop.screens.catalog.productsheet.ProductSheetFragment
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting
import ru.syneren.eshop.shared.core.presentation.navigation.FragmentCompanion
import ru.syneren.eshop.ui.catalog.details.views.AddToCartButton
import ru.syneren.eshop.ui.catalog.details.views.DetailsBottomSheet
import ru.syneren.eshop.ui.utils.PriceTextFormatter
import ru.syneren.eshop.ui.utils.decoration.DividerItemDecoration
import ru.syneren.eshop.ui.utils.price.format

/**
 * Binds the view-state interface, gallery actions, state, product actions, presenter and argument
 * types into MvpFragment, so the base class can create and connect each part.
 */
class CatalogItemDetailsFragment :
    MvpFragment<ItemDetailsView, ItemDetailsGalleryActions, ItemDetailsState, ItemDetailsProductActions, ItemDetailsPresenter, CatalogItemDetailsFragment.Args>() {

    companion object : FragmentCompanion()

    /**
     * The arguments are serializable so they can be stored with the fragment and read back, and
     * the lambda given to FragmentArgs builds a fresh fragment instance for them.
     */
    @Serializable
    data class Args(
        val catalogItemId: String,
        val selectedEntries: List<SelectedEntry>,
        val isFromShoppingCart: Boolean
    ) : FragmentArgs<CatalogItemDetailsFragment>({ CatalogItemDetailsFragment() })

    /**
     * Null until onCreateOptionsMenu runs, so the view-state isFavorite setter has to tolerate a
     * missing menu.
     */
    private var favoriteMenuItem: MenuItem? = null
    /**
     * A local copy of the favourite flag, written both by the view-state setter and by a menu tap,
     * and read when the menu is created later.
     */
    private var isFavorite = false
    /**
     * Holds the last sheet that was shown, so assigning null to selectedProperty can dismiss it.
     */
    private var detailsBottomSheet: DetailsBottomSheet? = null
    /**
     * Kept so the previous mediator can be detached before a new one is attached to the same tab
     * layout and pager.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null
    /**
     * Both adapters are created in setupViews, so the view-state setters that submit lists need
     * setupViews to have run first; otherwise the lateinit access throws.
     */
    private lateinit var catalogItemSliderAdapter: SliderAdapter
    private lateinit var catalogItemSelectablePropertiesAdapter: SelectablePropertiesAdapter

    override val layoutRes: Int
        get() = R.layout.catalog_item_details_fragment

    override val serializer: KSerializer<Args>
        get() = Args.serializer()

    override val backgroundRes: Int?
        get() = R.drawable.main_back

    /**
     * The presenter is built only from the arguments, so a recreated fragment reloads the same
     * item and selection.
     */
    override fun createPresenter() = ItemDetailsPresenter(
        args.catalogItemId,
        args.selectedEntries,
        args.isFromShoppingCart
    )

    /**
     * The favourite item is looked up after inflation, and the current flag is applied at once, so
     * a value that arrived before the menu existed still shows the right icon.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.catalog_item_details, menu)
        super.onCreateOptionsMenu(menu, inflater)
        favoriteMenuItem = menu.findItem(R.id.catalog_item_favorite_menu_item)
        favoriteMenuItem?.updateFavoriteIcon(isFavorite)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // Without this call the fragment would not take part in the options menu, and
            // onCreateOptionsMenu would never run.
            setHasOptionsMenu(true)
        }
    }

    /**
     * A favourite tap flips the local flag and the icon first, then tells the presenter the new
     * value. Returning true marks the item as handled, and false lets default handling continue
     * for other items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.catalog_item_favorite_menu_item -> {
                isFavorite = !isFavorite
                item.updateFavoriteIcon(isFavorite)
                presenter.onFavoriteChanged(isFavorite)
                true
            }
            R.id.catalog_item_share_menu_item -> {
                presenter.onShareClick()
                true
            }
            else -> {
                false
            }
        }
    }

    override fun setupViews() {
        toolbar.setTitle(getString(R.string.catalog_itemDetailsTitle))
        // hasPrice and hasAvailability are read only once here, so these blocks keep that
        // visibility until other code changes it.
        view!!.findViewById<View>(R.id.priceHolderLayout).apply {
            visibility = if (state.hasPrice) View.VISIBLE else View.GONE
        }
        view!!.findViewById<View>(R.id.footerPriceHolderLayout).apply {
            visibility = if (state.hasPrice) View.VISIBLE else View.GONE
        }
        view!!.findViewById<View>(R.id.availabilityRoot).apply {
            visibility = if (state.hasAvailability) View.VISIBLE else View.GONE
        }
        // The inline price block's offset inside the scroll view is recomputed on every scroll, so
        // layout changes after setup are taken into account.
        view!!.findViewById<NestedScrollView>(R.id.mainScrollView).apply {
            setOnScrollChangeListener { _: NestedScrollView,
                                        _: Int,
                                        scrollY: Int,
                                        _: Int,
                                        _: Int ->
                updateFooterVisibility(
                    scrollY,
                    ViewUtils.calculateOffset(view!!.findViewById(R.id.priceHolderLayout), this)
                )
            }
            // Before the first layout the offset is not yet valid, so a one-shot layout listener
            // does the first footer check instead; once laid out, the view scrolls to the top and
            // checks right away.
            if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
                addOnLayoutChangeListener(ScrollLayoutChangeListener(this@CatalogItemDetailsFragment))
            } else {
                scrollTo(0, 0)

                updateFooterVisibility(
                    scrollY,
                    ViewUtils.calculateOffset(view!!.findViewById(R.id.priceHolderLayout), this)
                )
            }
        }

        // A horizontal list with a PagerSnapHelper snaps one slide into place at a time, and the
        // indicator follows the first visible position as the user scrolls.
        view!!.findViewById<RecyclerView>(R.id.slider).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            PagerSnapHelper().attachToRecyclerView(this)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    view!!.findViewById<PageIndicatorView>(R.id.sliderIndicator).setSelection(
                        layoutManager.findFirstVisibleItemPosition()
                    )
                }
            })
            // Slide taps are passed to the presenter with the adapter's click value.
            catalogItemSliderAdapter = SliderAdapter { presenter.onSlideClick(it) }
            adapter = catalogItemSliderAdapter
        }

        val colorAccent = ResourcesCompat.getColor(resources, R.color.accentColor, null)
        view!!.findViewById<PageIndicatorView>(R.id.sliderIndicator).apply {
            setSelectedColor(colorAccent)
            // Unselected dots use the accent color at about half opacity
            setUnselectedColor(ColorUtils.setAlphaComponent(colorAccent, 0x81))
        }

        // Property rows forward taps to the presenter and get a divider in the
        // catalog_detailsDivider colour, built with two dp values converted to pixels.
        catalogItemSelectablePropertiesAdapter =
            SelectablePropertiesAdapter { presenter.onSelectablePropertyClick(it) }
        view!!.findViewById<RecyclerView>(R.id.product_selectable_properties).adapter =
            catalogItemSelectablePropertiesAdapter
        view!!.findViewById<RecyclerView>(R.id.product_selectable_properties).addItemDecoration(
            DividerItemDecoration(
                ContextCompat.getColor(requireContext(), R.color.catalog_detailsDivider),
                DimenUtils.dpToPx(this, 1),
                DimenUtils.dpToPx(this, 16)
            )
        )
    }

    /**
     * Each setter updates the views for its new value and then stores it in the backing field, so
     * the getters return what was last shown.
     */
    override fun createViewState() = object : ItemDetailsView {
        // A Kotlin initializer does not call the custom setter, so until the first assignment the
        // indicator keeps the visibility set in the layout.
        override var isLoading: Boolean = true
            set(value) {
                view!!.findViewById<View>(R.id.loadingIndicator).apply {
                    visibility = when (value) {
                        true -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                field = value
            }
        // An empty list hides the whole property section, but the list is still submitted so the
        // adapter never keeps stale rows.
        override var selectableProperties: List<ProductProperty> = listOf()
            set(selectablePropertiesWithSelected) {
                val isVisible = selectablePropertiesWithSelected.isNotEmpty()
                view!!.findViewById<View>(R.id.selectablePropertiesView).apply {
                    visibility = when (isVisible) {
                        true -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                catalogItemSelectablePropertiesAdapter.submitList(selectablePropertiesWithSelected)
                field = selectablePropertiesWithSelected
            }
        // Each non-null value opens a new sheet on the child fragment manager, with the property's
        // entry id as its key. Null dismisses the sheet shown last, if there is one.
        override var selectedProperty: ProductProperty? = null
            set(value) {
                if (value != null) {
                    detailsBottomSheet =
                        DetailsBottomSheet().also {
                            it.setPropertyId(value.entry.id)
                            it.setProperty(value)
                            it.setActionListener(SheetActionListener(this@CatalogItemDetailsFragment))
                        }
                    detailsBottomSheet!!.show(childFragmentManager, detailsBottomSheet!!.tag)
                } else {
                    detailsBottomSheet?.dismiss()
                }
                field = value
            }
        // Null leaves every view as it is and only clears the stored value.
        override var product: CatalogItemWithRemains? = null
            set(value) {
                value?.let {
                    view!!.findViewById<TextView>(R.id.title).apply {
                        text = it.name
                    }

                    // Both price blocks are filled the same way, so whichever one is visible shows
                    // the same price.
                    view!!.findViewById<View>(R.id.priceHolderLayout).apply {
                        updatePriceViews(it, this, it.hasDiscount)
                    }

                    view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                        .apply {
                            updatePriceViews(it, this, it.hasDiscount)
                        }

                    // The volume line is hidden when its text is null or empty, and the text is
                    // set in both cases.
                    view!!.findViewById<View>(R.id.volumeText).apply {
                        visibility = if (it.volumeText.isNullOrEmpty()) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    }

                    view!!.findViewById<TextView>(R.id.volumeText)
                        .apply {
                            text = it.volumeText
                        }

                    showBadge(it.badgeText, it.badgeColor)

                    updateSlider(it.images, it.mainImage)

                    // The description button's listener is set again each time a product is
                    // assigned, which replaces the previous one.
                    view!!.findViewById<TextView>(R.id.product_description_button)
                        .apply {
                            setOnClickListener { presenter.onDescriptionClick() }
                        }

                    // The gallery pages built here feed the pager, the tab titles and the
                    // visibility of the spacer below.
                    val productGallery = ProductGalleryFactory.create(it)

                    view!!.findViewById<ViewPager2>(R.id.viewPager).apply {
                        adapter = ProductImagePagerAdapter(productGallery)
                        // Keeps up to two pages on each side of the current one alive in the
                        // pager.
                        offscreenPageLimit = 2
                    }

                    view!!.findViewById<View>(R.id.tabLayout).apply {
                        visibility = if (productGallery.size > 1) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }

                    // Tabs are only linked when there are at least two pages. Detaching first
                    // keeps two mediators from driving the same tab layout after the product is
                    // set again. The title branch covers DescriptionTab and AttributesTab pages.
                    if (productGallery.size > 1) {
                        tabLayoutMediator?.detach()
                        tabLayoutMediator = TabLayoutMediator(
                            view!!.findViewById(R.id.tabLayout),
                            view!!.findViewById(R.id.viewPager)
                        ) { tab: TabLayout.Tab, position: Int ->
                            tab.setText(
                                when (productGallery[position]) {
                                    is DescriptionTab -> getString(R.string.catalog_itemDetailsDescriptionTabTitle)
                                    is AttributesTab -> getString(R.string.catalog_itemDetailsAttributesTabTitle)
                                }
                            )
                        }.apply { attach() }
                    }

                    // The spacer is shown whenever the gallery has at least one page.
                    view!!.findViewById<View>(R.id.emptySpaceForPriceContainer).apply {
                        visibility = when {
                            productGallery.isEmpty() -> View.GONE
                            else -> View.VISIBLE
                        }
                    }

                    // The inline and footer cart buttons get the same three actions, which go to
                    // the same presenter methods, so either copy behaves alike.
                    view!!.findViewById<View>(R.id.priceHolderLayout)
                        .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                            setOnPushcartButtonClickListener(
                                PriceHolderPushcartListener(this@CatalogItemDetailsFragment)
                            )
                            setOnIncreaseButtonClickListener(
                                PriceHolderIncreaseListener(this@CatalogItemDetailsFragment)
                            )
                            setOnDecreaseButtonClickListener(
                                PriceHolderDecreaseListener(this@CatalogItemDetailsFragment)
                            )
                        }

                    view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                        .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                            setOnPushcartButtonClickListener(
                                FooterPushcartListener(this@CatalogItemDetailsFragment)
                            )
                            setOnIncreaseButtonClickListener(
                                FooterIncreaseListener(this@CatalogItemDetailsFragment)
                            )
                            setOnDecreaseButtonClickListener(
                                FooterDecreaseListener(this@CatalogItemDetailsFragment)
                            )
                        }

                    // The indicator is hidden directly once the content is filled, and this does
                    // not change the isLoading backing field.
                    view!!.findViewById<View>(R.id.loadingIndicator).apply {
                        visibility = View.GONE
                    }
                }
                field = value
            }

        // Copies the value into the fragment's own flag, so a menu created later and the next tap
        // both start from the presenter's value.
        override var isFavorite: Boolean = false
            set(value) {
                this@CatalogItemDetailsFragment.isFavorite = value
                favoriteMenuItem?.let { menuItem ->
                    menuItem.updateFavoriteIcon(this@CatalogItemDetailsFragment.isFavorite)
                }
                field = value
            }

        // Null only hides both cart buttons. A positive total makes them active, either plain when
        // state.isInCart is true or with the formatted total otherwise. A total of zero or less
        // makes them inactive. For example, a total of 250f with isInCart false shows 250
        // formatted in the product's currency on both buttons.
        override var cartItem: CartItem? = null
            set(value) {
                if (value != null) {
                    when (value.totalPrice > 0f) {
                        true -> {
                            if (state.isInCart) {
                                view!!.findViewById<View>(R.id.priceHolderLayout)
                                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                        setActive(true)
                                    }

                                view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                        setActive(true)
                                    }
                            } else {
                                val price = PriceTextFormatter.format(
                                    value.totalPrice,
                                    product?.currency ?: BaseUnitOfAccounting.RUB,
                                    context!!
                                )

                                view!!.findViewById<View>(R.id.priceHolderLayout)
                                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                        setActiveWithPrice(true, price)
                                    }

                                view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                        setActiveWithPrice(true, price)
                                    }
                            }
                        }
                        else -> {
                            view!!.findViewById<View>(R.id.priceHolderLayout)
                                .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                    setActive(false)
                                }

                            view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                                .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                                    setActive(false)
                                }
                        }
                    }
                }

                // Each button is visible only when the state has a price and a cart item is
                // present. The inline and footer checks express the same rule in two forms.
                view!!.findViewById<View>(R.id.priceHolderLayout)
                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                        visibility = if (state.hasPrice && value != null) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }

                view!!.findViewById<View>(R.id.footerPriceHolderLayout)
                    .findViewById<AddToCartButton>(R.id.addToCartButton).apply {
                        visibility = when {
                            !state.hasPrice || value == null -> View.GONE
                            else -> View.VISIBLE
                        }
                    }

                field = value
            }
    }

    /**
     * Back leaves through the router, and a product tap navigates to the product sheet with that
     * product and a true flag.
     */
    private val productActions = object : ItemDetailsProductActions {
        override fun onBackClick() {
            router.exit()
        }

        override fun onProductClick(product: CatalogItemWithRemains) {
            router.navigate(
                NavigateCommand(
                    ProductSheetFragment.Args(product),
                    true
                )
            )
        }
    }

    private val galleryActions = GalleryCallbacks(this)

    /**
     * These two overrides hand the base class the navigation handlers and the gallery callbacks
     * defined above.
     */
    override fun getListener() = productActions

    override fun getViewCallbacks() = galleryActions

    /**
     * Throws a NullPointerException if it is read while the fragment has no view.
     */
    override val toolbar: Toolbar
        get() = view?.findViewById<Toolbar>(R.id.toolbar)!!

    /**
     * Sets both the checked state and the matching icon, so the two always agree.
     */
    fun MenuItem.updateFavoriteIcon(isFavorite: Boolean) {
        isChecked = isFavorite

        when (isFavorite) {
            true -> setIcon(R.drawable.catalog_favorite_checked)
            else -> setIcon(R.drawable.catalog_favorite_normal)
        }
    }

    /**
     * With a discount, the regular price is struck through and shown, and the actual price shows
     * the discount price in the loyalty_error colour. Without a discount, the actual price shows
     * the plain price in the toolbar title colour and the regular price is hidden. The text colour
     * is set in both branches because the same views are reused when another product is assigned.
     */
    private fun updatePriceViews(
        catalogItemWithRemains: CatalogItemWithRemains,
        hostView: View,
        hasDiscount: Boolean
    ) {
        when {
            hasDiscount -> {
                val discountPriceString = catalogItemWithRemains.discountPrice.format(
                    catalogItemWithRemains.currencyRate,
                    catalogItemWithRemains.currency,
                    requireContext()
                )

                hostView.findViewById<TextView>(R.id.regularPrice)
                    .apply {
                        // The strike flag is added with "or" so other paint flags already on the
                        // view are kept.
                        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        val priceString = catalogItemWithRemains.regularPrice.format(
                            catalogItemWithRemains.currencyRate,
                            catalogItemWithRemains.currency,
                            requireContext()
                        )
                        text = priceString
                        visibility = View.VISIBLE
                    }

                hostView.findViewById<TextView>(R.id.actualPrice)
                    .apply {
                        text = discountPriceString
                        ViewColorUtils.setTextColorRes(this, R.color.loyalty_error)
                    }
            }
            else -> {
                // Every price is formatted with the item's currency rate and currency, so the
                // inline and footer blocks match.
                val priceString = catalogItemWithRemains.price.format(
                    catalogItemWithRemains.currencyRate,
                    catalogItemWithRemains.currency,
                    requireContext()
                )
                hostView.findViewById<TextView>(R.id.actualPrice).text = priceString
                hostView.findViewById<View>(R.id.regularPrice).visibility = View.GONE
                ViewColorUtils.setTextColorRes(hostView.findViewById(R.id.actualPrice), R.color.toolbarTitleTextColor)
            }
        }
    }

    /**
     * Null or blank text hides the badge. Otherwise the colour string gets a leading # before
     * Color.parseColor, so "FF0000" becomes "#FF0000". A value that parseColor cannot read makes
     * it throw IllegalArgumentException. The drawable is given 3 dp converted to pixels.
     */
    private fun showBadge(badgeText: String?, badgeColor: String) {
        if (badgeText.isNullOrBlank()) {
            view!!.findViewById<View>(R.id.badgeTextView).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.badgeTextView).apply {
                visibility = View.VISIBLE
                text = badgeText
                background = BadgeDrawable(
                    Color.parseColor(
                        "#${badgeColor}"
                    ),
                    dip(3).toFloat()
                )
            }
        }
    }

    /**
     * With no image list, the main image becomes the only slide and the indicator is hidden. For
     * example, three images give three slides and a visible indicator with a count of three.
     */
    private fun updateSlider(images: List<String>?, mainImage: String) {
        val slides = if (images.isNullOrEmpty()) {
            listOf(mainImage)
        } else {
            images
        }
        catalogItemSliderAdapter.submitList(slides)
        with(view!!.findViewById<PageIndicatorView>(R.id.sliderIndicator)) {
            visibility = when {
                slides.size > 1 -> View.VISIBLE
                else -> View.GONE
            }
            setCount(slides.size)
        }
    }

    // Shows the footer price block once the inline price block has scrolled out of view
    private fun updateFooterVisibility(scrollY: Int, bottomYOffset: Int) {
        val footerContainer = view!!.findViewById<View>(R.id.footerContainer)
        val priceHolderLayout = view!!.findViewById<View>(R.id.priceHolderLayout)
        when {
            // Compares the scroll position with the price block's offset plus a fixed 9. With
            // scrollY 300 and offset 305, 300 − 305 + 9 = 4 > 0, so the footer shows. With offset
            // 320 the result is −11, so the inline block stays. INVISIBLE is used instead of GONE
            // so both blocks keep their layout space and the offsets stay stable.
            scrollY - bottomYOffset + 9 > 0 -> {
                footerContainer.visibility = View.VISIBLE
                priceHolderLayout.visibility = View.INVISIBLE
            }
            else -> {
                footerContainer.visibility = View.INVISIBLE
                priceHolderLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Carries out the presenter's gallery-side requests (share, not found, full-screen gallery,
     * load error) for the fragment it was given.
     */
    class GalleryCallbacks(private val fragment: CatalogItemDetailsFragment) :
        ItemDetailsGalleryActions {

        /**
         * Only this class can replace the viewer, while GalleryCloseListener reads it to dismiss
         * it.
         */
        var galleryDialog: StfalconImageViewer<String>? = null
            private set

        override fun loadProductLink(
            product: CatalogItemWithRemains?,
            androidShortLink: String?,
            longLink: String
        ) {
            // Builds and starts the share intent on the main dispatcher in a GlobalScope
            // coroutine.
            GlobalScope.launch(Dispatchers.Main) {
                resolveProductLink(
                    product,
                    fragment,
                    androidShortLink,
                    longLink
                )
            }
        }

        /**
         * Shows a long toast with a fixed message.
         */
        override fun showProductNotFound() {
            Toast.makeText(
                fragment.context,
                "Такого товара больше не существует",
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Opens a full-screen viewer over the gallery pages at the given position, on a white
         * background with a 10 dp image margin. A GalleryView overlay has a close button that
         * dismisses the viewer through this object. Each call builds a new viewer and replaces the
         * stored one.
         */
        override fun showGallery(gallery: ProductGallery, position: Int) {
            galleryDialog = StfalconImageViewer.Builder<String>(
                fragment.context,
                gallery.pages,
                ::loadImage
            )
                .withHiddenStatusBar(true)
                .withBackgroundColor(Color.WHITE)
                .withImagesMargin(DimenUtils.dpToPx(fragment, 10))
                .withStartPosition(position)
                .withOverlayView(
                    GalleryView(fragment.context!!).also {
                        it.setOnCloseClick(GalleryCloseListener(this))
                    }
                )
                .build()
            galleryDialog!!.show()
        }

        override fun showLoadError() {
            Toast.makeText(
                fragment.context,
                R.string.catalog_error_loading,
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Glide loads each page string into the viewer's image view, tied to that view's
         * lifecycle.
         */
        private fun loadImage(view: ImageView, string: String) {
            Glide.with(view).load(string).into(view)
        }
    }

    /**
     * Removes itself before doing any work, so the footer check runs only on the first layout pass
     * after setup.
     */
    class ScrollLayoutChangeListener(private val fragment: CatalogItemDetailsFragment) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
            v.removeOnLayoutChangeListener(this)
            val scrollView = v as NestedScrollView
            fragment.updateFooterVisibility(
                scrollView.scrollY,
                ViewUtils.calculateOffset(fragment.requireView().findViewById(R.id.priceHolderLayout), scrollView)
            )
        }
    }

    /**
     * Forwards the property and value ids picked in the bottom sheet to the presenter.
     */
    class SheetActionListener(private val fragment: CatalogItemDetailsFragment) : DetailsBottomSheet.ActionListener {
        override fun onValueSelected(propertyId: String, valueId: String) = fragment.presenter.onPropertyValueSelected(propertyId, valueId)
    }

    /**
     * Stores a presenter method as an extension function and calls it on the fragment's presenter
     * at click time, so each click reaches the presenter the fragment holds at that moment.
     */
    open class CartButtonListener(private val fragment: CatalogItemDetailsFragment, private val click: ItemDetailsPresenter.() -> Unit) :
        View.OnClickListener {
        override fun onClick(v: View) = fragment.presenter.click()
    }

    /**
     * The six subclasses only bind a presenter method, and the inline and footer listeners of each
     * pair call the same method.
     */
    class PriceHolderPushcartListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onPushcartClick)
    class PriceHolderIncreaseListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onIncreaseClick)
    class PriceHolderDecreaseListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onDecreaseClick)
    class FooterPushcartListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onPushcartClick)
    class FooterIncreaseListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onIncreaseClick)
    class FooterDecreaseListener(fragment: CatalogItemDetailsFragment) : CartButtonListener(fragment, ItemDetailsPresenter::onDecreaseClick)

    /**
     * Dismisses the viewer if one has been shown, and does nothing otherwise.
     */
    class GalleryCloseListener(private val callbacks: GalleryCallbacks) : View.OnClickListener {
        override fun onClick(v: View) {
            callbacks.galleryDialog?.dismiss()
        }
    }
}

/** Shares the item: its name and its short link, or the long one when there is no short link. */
private fun resolveProductLink(product: CatalogItemWithRemains?, fragment: CatalogItemDetailsFragment, androidShortLink: String?, longLink: String) {
    // Joins the non-null parts with a newline. A product named Soap with no short link gives
    // "Soap", a newline, then the long link. A null product gives just the link.
    val text = listOfNotNull(product?.name, androidShortLink ?: longLink).joinToString("\n")
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Wraps the send intent in a chooser with no title, so the user picks the app to share with.
    fragment.startActivity(Intent.createChooser(share, null))
}
