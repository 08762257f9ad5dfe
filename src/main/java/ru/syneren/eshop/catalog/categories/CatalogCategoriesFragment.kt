/*
 * Shows a catalog screen of categories and banners and, on the root screen, a favorites entry, a
 * city selector and a recent-products list. A presenter built from this fragment's serializable
 * arguments drives the screen through a view-state object whose property setters push each new
 * value straight into the widgets. Two callback objects turn presenter events into browser
 * intents, snackbars, dialogs and router navigation. setupViews creates the adapters that the
 * categories and banners setters use, so those setters depend on it having run first. Flags on
 * `state` decide which optional parts are shown.
 */
package ru.syneren.eshop.catalog.categories

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.serialization.Serializable
import org.jetbrains.anko.dip
import ru.eshop.vesna.R
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.boards.board.CatalogBoardFragment
import ru.syneren.eshop.catalog.boards.CatalogBoardsFragment
import ru.syneren.eshop.catalog.categories.adapters.BannersAdapter
import ru.syneren.eshop.catalog.categories.adapters.CategoriesAdapter
import ru.syneren.eshop.catalog.favorites.CatalogProductsFavoritesFragment
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.catalog.products.CatalogProductsFragment
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.model.banners.Banner
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.presentation.catalog.CatalogCategoriesConfig
import ru.syneren.eshop.presentation.catalog.CatalogCategoriesPresenter
import ru.syneren.eshop.presentation.catalog.CatalogCategoriesViewState
import ru.syneren.eshop.presentation.catalog.CatalogListener
import ru.syneren.eshop.presentation.catalog.ViewListener
import ru.syneren.eshop.presentation.products.ProductListType
import ru.syneren.eshop.productlist.ProductListFragment
import ru.syneren.eshop.ui.utils.decoration.DividerItemDecoration
import ru.syneren.eshop.ui.utils.decorations.SpacingItemDecoration
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.selectors.CitySelectorAdapterDelegate
import ru.syneren.eshop.domain.catalog.Category

class CatalogCategoriesFragment :
    MvpFragment<CatalogCategoriesViewState, ViewListener, CatalogCategoriesConfig, CatalogListener, CatalogCategoriesPresenter, CatalogCategoriesFragment.Args>() {
    
    /**
     * Either a whole Category or only its id can be given, and both reach the presenter;
     * onSubcategoriesOpened fills the category and leaves the id null.
     */
    @Serializable
    data class Args(
        val category: Category?,
        val categoryId: String?
    ) : FragmentArgs<CatalogCategoriesFragment>(::CatalogCategoriesFragment)


    override fun createPresenter(): CatalogCategoriesPresenter {
        /**
         * The presenter receives both values as they are; which one it relies on is decided there.
         */
        return CatalogCategoriesPresenter(args.category, args.categoryId)

    }

    override fun createViewState(): CatalogCategoriesViewState {
        // Each setter updates its widget before storing the value, so one assignment both records
        // the state and redraws that part of the screen.
        return object : CatalogCategoriesViewState {

            override var title: String? = null
                set(value) {
                    // A null title shows the catalog title string, while the stored field keeps
                    // the null.
                    toolbar.title = value ?: context!!.getString(R.string.catalogTitle)
                    field = value
                }

            /**
             * A property initializer does not run the setter, so this starting true is only the
             * stored value until the first assignment reaches the SwipeRefreshLayout.
             */
            override var isRefreshing: Boolean = true
                set(value) {
                    // The safe call means that an assignment made while there is no view only
                    // updates the field.
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = value
                    field = value
                }

            override var categories: List<Category> = emptyList()
                set(value) {
                    // Search is enabled only when there is at least one category; before the menu
                    // exists searchMenuItem is null and this line does nothing.
                    searchMenuItem?.isEnabled = value.isNotEmpty()
                    // categoriesAdapter is lateinit, so an assignment before setupViews throws
                    // UninitializedPropertyAccessException.
                    categoriesAdapter.submitList(value)
                    field = value
                }

            override var banners: List<Banner> = emptyList()
                set(value) {
                    bannersAdapter.submitList(value)
                    // Exactly one banner makes the list wrap its content; zero or two or more make
                    // it fill the parent, so going from 3 banners to 1 switches MATCH_PARENT to
                    // WRAP_CONTENT.
                    val newWidth = if (value.size == 1) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
                    // The layout params are reassigned only when the width really changes, which
                    // avoids a new layout pass on every update.
                    if (newWidth != view!!.findViewById<RecyclerView>(ViewIds.bannersRecyclerView)!!.layoutParams.width) {
                        view!!.findViewById<RecyclerView>(ViewIds.bannersRecyclerView)!!.apply {
                            // The same params object is set back through the setter so that the
                            // view applies the changed width.
                            layoutParams = layoutParams.also { params -> params.width = newWidth }
                        }
                    }
                    field = value
                }

            /**
             * Only stored here; changing it does not touch any widget.
             */
            override var cities: List<City>? = null

            override var selectedCity: City? = null
                set(value) {
                    // A null city shows a fixed Russian prompt; the non-null assertion throws if
                    // the view is gone.
                    view?.findViewById<TextView>(ViewIds.selectCityView)!!.text = value?.name ?: "Выберите город"
                    field = value
                }
        }
    }

    /**
     * Handles presenter requests that need the platform or the view, not the router.
     */
    private val viewListener: ViewListener = object : ViewListener {
        override fun onOpenUrl(url: String) {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(url)
            startActivity(openURL)
        }

        override fun showSelectCity() {
            // This only reveals the selector; setupViews is what hides it on nested screens.
            view?.findViewById<View>(ViewIds.selectCityView)!!.visibility = View.VISIBLE
        }

        override fun onLoadError() {
            // The indefinite snackbar stays on screen until its action is used, which asks the
            // presenter to retry and then closes it.
            val snackbar = Snackbar.make(view?.findViewById<View>(ViewIds.snackRoot)!!, R.string.catalog_error_loading, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.catalog_error_loading_action) {
                presenter.onRetryClick()
                snackbar.dismiss()
            }
            snackbar.show()
        }
    }

    override fun getViewCallbacks(): ViewListener {
        return viewListener
    }

    /**
     * Each navigation event pushes a new screen through the router, passing true as the second
     * NavigateCommand argument.
     */
    private val catalogListener: CatalogListener = object : CatalogListener {

        override fun onBackRequested() {
            router.exit()
        }

        override fun onItemSelected(itemId: String) {
            router.navigate(NavigateCommand(CatalogItemDetailsFragment.Args(itemId, emptyList(), false), true))
        }

        override fun onCategorySelected(categoryId: String) {
            // In these CatalogProductsFragment.Args calls, each call fills only its own slots:
            // title with category id, category id alone, a list of product ids, or a search query.
            router.navigate(NavigateCommand(CatalogProductsFragment.Args(null, categoryId, null, null), true))
        }

        override fun onProductsSelected(productIds: List<String>) {
                router.navigate(NavigateCommand(CatalogProductsFragment.Args(null, null, productIds, null), true))
        }

        override fun onBoardsSelected() {
            router.navigate(NavigateCommand(CatalogBoardsFragment.Args(), true))
        }

        override fun onBoardSelected(catalogBoardId: String) {
            router.navigate(NavigateCommand(CatalogBoardFragment.Args(catalogBoardId, null, true), true))
        }

        override fun onCategoryClick(category: Category) {
            router.navigate(NavigateCommand(CatalogProductsFragment.Args(category.title, category.id, null, null), true))
        }

        override fun onFavoritesOpened() {
            router.navigate(NavigateCommand(CatalogProductsFavoritesFragment.FavoritesRoute(), true))
        }

        override fun onSubcategoriesOpened(category: Category) {
            // Opens another instance of this same fragment for the chosen category, so subcategory
            // screens nest.
            router.navigate(NavigateCommand(Args(category, null), true))
        }

        override fun onSearchRequested() {
            // A new EditText is made for each dialog, and its text is read only when the positive
            // button is pressed; empty input is passed on as an empty string.
            val query = EditText(requireContext())
            AlertDialog.Builder(requireContext()).setTitle(R.string.catalog_search).setView(query).setPositiveButton(R.string.catalog_search) { _, _ ->
                router.navigate(NavigateCommand(CatalogProductsFragment.Args(null, null, null, query.text.toString()), true))
            }.show()
        }
    }

    override fun getListener(): CatalogListener {
        return catalogListener
    }



    override val layoutRes: Int = R.layout.catalog_categories_fragment

    /**
     * Being lazy, this is computed at first access: the root screen gets no background and nested
     * screens get main_back.
     */
    override val backgroundRes: Int? by lazy {
        if (state.isRoot) null else R.drawable.main_back
    }

    /**
     * Set in onCreateOptionsMenu; it stays null until then, or if the menu has no search item.
     */
    var searchMenuItem: MenuItem? = null
        private set

    /**
     * Reading this before the view exists throws, and the title setter relies on it.
     */
    override val toolbar: Toolbar
        get() = view?.findViewById<Toolbar>(ViewIds.toolbar)!!

    // The fragment is created by its arguments' factory and then receives those arguments.
    private val recommendationsFragment = ProductListFragment.Args(ProductListType.RECENT, false).let { productListArgs ->
        val fragment = productListArgs.factory.invoke()
        // One instance is kept for this fragment's lifetime, which is the instance that setupViews
        // checks before adding it.
        fragment.setArgs(productListArgs)
        fragment
    }

    /**
     * Supplies the Args serializer that the base class requires.
     */
    override val serializer = Args.serializer()


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.catalog_categories, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Visibility comes from state, while the enabled flag is kept in step by the categories
        // setter.
        searchMenuItem = menu.findItem(R.id.catalog_categories_search)?.apply {
            isVisible = state.isSearchEnabled
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Asks for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the search item is consumed; returning false leaves any other item to other
        // handlers.
        return when (item.itemId) {
            R.id.catalog_categories_search -> {
                presenter.onSearchClick()
                true
            }
            else -> false
        }
    }

    /**
     * Both adapters are created in setupViews and used by the view-state setters.
     */
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var bannersAdapter: BannersAdapter

    override fun setupViews() {

        // On the root screen the city label opens the selector through rootCitiesPresenter; on
        // nested screens it is removed from the layout.
        if (state.isRoot) {
            view?.findViewById<TextView>(ViewIds.selectCityView)!!.setOnClickListener { presenter.rootCitiesPresenter.onSelectorClicked() }
        } else {
            view?.findViewById<View>(ViewIds.selectCityView)!!.visibility = View.GONE
        }


        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.apply {
            setOnRefreshListener { presenter.onRefresh() }
            setColorSchemeColors(ContextCompat.getColor(context, R.color.accentColor))
        }

        // The two lambdas send a banner tap and a banner action tap to the presenter; the title
        // and indicator flags come from state.
        bannersAdapter = BannersAdapter({ presenter.onBannerClick(it) }, { presenter.onBannerActionClick(it) }, state.isBannersTitleVisible, state.isBannersIndicatorVisible)
        view?.findViewById<RecyclerView>(ViewIds.bannersRecyclerView)!!.apply {
            adapter = bannersAdapter
            isNestedScrollingEnabled = false
            // 8dp padding on every side, with clipping turned off, lets neighbouring banners draw
            // inside the padding while PagerSnapHelper stops scrolling on one banner at a time.
            context.dip(8).also { setPadding(it, it, it, it) }
            clipToPadding = false
            clipChildren = false
            PagerSnapHelper().attachToRecyclerView(this)
            addItemDecoration(SpacingItemDecoration(context.dip(8)))
        }

        view?.findViewById<View>(ViewIds.catalogCategoriesFavoritesContainer)!!.apply {
            visibility = if (state.isRoot) View.VISIBLE else View.GONE
            findViewById<TextView>(ViewIds.catalogCategoriesFavoritesName).text = requireContext().getString(R.string.catalogFavoritesName)
            setOnClickListener { presenter.onFavoritesClick() }
            setBackgroundColor(Color.WHITE)
        }

        categoriesAdapter = CategoriesAdapter { presenter.onCategoryClick(it) }
        view?.findViewById<RecyclerView>(ViewIds.categoriesRecyclerView)!!.apply {
            adapter = categoriesAdapter
            isNestedScrollingEnabled = false
            // The divider is 0.5dp thick in the divider color, and isFavorite follows isRoot.
            addItemDecoration(DividerItemDecoration(ContextCompat.getColor(context, R.color.dividerColor), context.dip(0.5f), context.dip(16), isFavorite = state.isRoot))
        }

        view?.findViewById<FrameLayout>(ViewIds.recommendationsContainer)!!.apply {
            if (state.isRoot) {
                visibility = View.VISIBLE
                // The transaction is skipped when this instance is already a child fragment, so a
                // rebuilt view does not add it a second time.
                if (!childFragmentManager.fragments.contains(recommendationsFragment)) {
                    childFragmentManager.beginTransaction().replace(R.id.recommendationsContainer, recommendationsFragment).commit()
                }
            } else {
                visibility = View.GONE
            }
        }
    }


    /**
     * The bound property reference reads rootCitiesPresenter when the delegate uses it, not when
     * this list is built.
     */
    override fun buildItems(): List<CitySelectorAdapterDelegate> {
        return listOf(
                CitySelectorAdapterDelegate(presenter::rootCitiesPresenter)
        )
    }
}
