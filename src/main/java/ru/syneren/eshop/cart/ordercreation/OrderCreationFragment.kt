/*
 * Runs the order checkout screen. A RecyclerView of form blocks forwards every user event to
 * OrderCreationPresenter, and the presenter's state is drawn through the OrderCreationViewState
 * object built in createViewState. Navigation requests come back through orderActions, while
 * scrolling, date and time text, and phone calls go through blockActions. buildItems wires the
 * selector sub-presenters in as item builders. setupViews must run before the view state's
 * setBlocks or setBlocksState, because both use the lateinit blocksAdapter and blocksStateHolder.
 */
package ru.syneren.eshop.cart.ordercreation

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import ru.eshop.vesna.R
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod.AvailableType as PaymentType
import ru.syneren.eshop.domain.model.ReceivingTime
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.domain.model.blocks.BlocksStateRef
import ru.syneren.eshop.domain.model.receiving.ReceivingDay
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.BlockActions
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.OrderActions
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.OrderCreationPresenter
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.OrderCreationView
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.OrderCreationViewState
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.ItemBuilder
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.cart.ordercreation.OrderCreationFragment.Args
import ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.BlockBinder
import ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.BlocksAdapter
import ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.state.BlocksStateHolder
import ru.syneren.eshop.screens.cart.ordercreation.format.OrderCreationFormatter
import ru.syneren.eshop.checkout.payment.PaymentMethodFragment
import ru.syneren.eshop.payment.web.PayWebFragment
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.screens.common.utils.PhoneUtils
import ru.syneren.eshop.screens.hideKeyboard
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.PaymentItem
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items.CityItem
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items.DistrictItem
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items.ReceivingDayItem
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items.PickupShopItem
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items.ReceivingTimeItem

class OrderCreationFragment :
      MvpFragment<OrderCreationViewState, BlockActions, OrderCreationView, OrderActions, OrderCreationPresenter, Args>() {
   
   /**
    * Screen arguments holding the cart total and items, serialized through the serializer declared
    * below. The constructor reference passed to FragmentArgs links these arguments to this
    * fragment class.
    */
   @Serializable
   data class Args(
         val totalProductsPrice: Float,
         val products: List<CartItem>
   ) : FragmentArgs<OrderCreationFragment>(::OrderCreationFragment)
   
   /**
    * Non-null only while the order submission dialog is on screen, so setProgress creates at most
    * one dialog at a time.
    */
   private var progressDialog: ProgressDialog? = null
   /**
    * Starts false and is what isBackArrowShown reports.
    */
   private var backEnabled: Boolean = false
   /**
    * Created in setupViews and given both to the adapter and to its BlockBinder, so an update made
    * here is seen by every bound block.
    */
   private lateinit var blocksStateHolder: BlocksStateHolder
   /**
    * Assigned in setupViews; calling setBlocks or setBlocksState before then throws because the
    * property is still uninitialized.
    */
   private lateinit var blocksAdapter: BlocksAdapter
   
   /**
    * Navigation callbacks returned by getListener; the same object is also handed to PaymentItem
    * in buildItems.
    */
   private val orderActions: OrderActions = object : OrderActions {
         override fun onBack() {
            router.backTo(null)
         }
         
         override fun onCatalogItem(catalogItemId: String) {
            router.navigate(
                  NavigateCommand(
                        CatalogItemDetailsFragment.Args(
                              catalogItemId,
                              emptyList(),
                              true
                        ),
                        true
                  )
            )
         }
         
         override fun onPaymentMethods(
               orderFields: OrderFields,
               paymentTypes: List<PaymentType>
         ) {
            // Passes the current form fields and the allowed payment types on to the payment
            // method screen.
            router.navigate(NavigateCommand(PaymentMethodFragment.Args(orderFields, paymentTypes), true))
         }
         
         override fun onOrderUrl(orderUrl: String) {
            router.navigate(NavigateCommand(PayWebFragment.Args(orderUrl), true))
         }
      }
   
   /**
    * Callbacks returned by getViewCallbacks for the blocks: scrolling the list, formatting
    * receiving days and times, and placing calls.
    */
   private val blockActions: BlockActions = object : BlockActions {
      override fun scrollTo(position: Int) {
         // The non-null assertion throws if this is called while the fragment has no view.
         view?.findViewById<RecyclerView>(ViewIds.recyclerView)!!.smoothScrollToPosition(position)
      }
      
      override fun formatDate(receivingDay: ReceivingDay): String =
            OrderCreationFormatter.formatDay(receivingDay)
      
      // Throws if the fragment is not attached to a context.
      override fun callPhone(phone: String) = PhoneUtils.call(context!!, phone)
      
      override fun formatTime(receivingTime: ReceivingTime): String =
            OrderCreationFormatter.formatTime(receivingTime)
   }
   
   override fun getListener() = orderActions
   
   override fun getViewCallbacks() = blockActions
   
   override val layoutRes: Int = R.layout.shopping_cart_order_creation_fragment
   override val backgroundRes: Int = R.drawable.main_back
   override val serializer: KSerializer<Args> = Args.serializer()
   /**
    * The presenter is built only from the cart total in args, so args must already be readable
    * when this runs.
    */
   override fun createPresenter(): OrderCreationPresenter = OrderCreationPresenter(args.totalProductsPrice)
   
   /**
    * Each setter applies its value to the UI, or to the adapter, then stores it; each getter
    * returns the stored value.
    */
   override fun createViewState(): OrderCreationViewState = object : OrderCreationViewState {
      // Starts true, so the call item in the options menu is visible until setLoading(false) is
      // called.
      private var loading: Boolean = true
      
      override fun isLoading(): Boolean = loading
      
      override fun setLoading(value: Boolean) {
         // Throws if the fragment has no view when loading changes.
         val loadingView = view?.findViewById<View>(ViewIds.loadingView)!!
         
         loadingView.visibility = if (value) View.VISIBLE else View.GONE
         
         loading = value
      }
      
      private var blocks: List<Block> = emptyList()
      
      override fun getBlocks(): List<Block> = blocks
      
      // The adapter receives the new list before it is stored here.
      override fun setBlocks(blocks: List<Block>) {
         blocksAdapter.setBlocks(blocks)
         
         this.blocks = blocks
      }
      
      private var progress: Boolean = false
      
      override fun isProgress(): Boolean = progress
      
      override fun setProgress(value: Boolean) {
         // Calling setProgress(true) twice shows a single dialog, because an existing one is kept.
         // setProgress(false) cancels the dialog and clears the field, so the next true opens a
         // new one.
         if (value) {
            if (progressDialog == null) {
               progressDialog = ProgressDialog.show(
                     context!!,
                     "Подождите...",
                     "Идёт оформление заказа"
               )
            }
         } else {
            progressDialog?.cancel()
            
            progressDialog = null
         }
         
         progress = value
      }
      
      // Only stored; nothing in this class draws it.
      private var progressValue: Float = 0f
      
      override fun getProgressValue(): Float = progressValue
      
      override fun setProgressValue(value: Float) {
         progressValue = value
      }
      
      private var stateHolder: BlocksStateRef? = null
      
      override fun getBlocksState(): BlocksStateRef? = stateHolder
      
      // A null value leaves the holder's contents as they were and only clears the stored
      // reference. A non-null value is copied into the holder, and then the whole list is rebound.
      override fun setBlocksState(value: BlocksStateRef?) {
         if (value != null) {
            blocksStateHolder.update(value)
            blocksAdapter.notifyDataSetChanged()
         }
         
         stateHolder = value
      }
   }
   
   /**
    * Builds the state holder and the adapter, then attaches the adapter to the list, so this must
    * run before any view state update.
    */
   override fun setupViews() {
      blocksStateHolder = BlocksStateHolder()
      // Every callback forwards an event of the order form to the presenter
      blocksAdapter = BlocksAdapter(
            { presenter.onReceivingTypeSelected(it) },
            { presenter.pickupCitiesPresenter.onSelectorClicked() },
            { presenter.onStreetChanged(it) },
            { presenter.onHouseChanged(it) },
            { presenter.onApartmentChanged(it) },
            { presenter.onEntranceChanged(it) },
            { presenter.onFloorChanged(it) },
            { presenter.pickupShopsPresenter.onSelectorClicked() },
            { presenter.deliveryDatesPresenter.onSelectorClicked() },
            { presenter.deliveryTimesPresenter.onSelectorClicked() },
            { presenter.onDeliveryAsapChanged(it) },
            { presenter.pickupDatesPresenter.onSelectorClicked() },
            { presenter.pickupTimesPresenter.onSelectorClicked() },
            { presenter.onPickupAsapChanged(it) },
            { position, fields -> presenter.onInvalidFields(position, fields) },
            { presenter.onNameChanged(it) },
            { presenter.onPhoneChanged(it) },
            { presenter.onEmailChanged(it) },
            { presenter.onCommentChanged(it) },
            { presenter.onPromoCodeChanged(it) },
            { presenter.onBonusCardChanged(it) },
            { presenter.onChangeAmountChanged(it) },
            {
               // The keyboard is dismissed first, then the presenter is asked to create the order.
               hideKeyboard()
               presenter.onCreateOrderClicked()
            },
            { presenter.onFieldFocused(it) },
            blocksStateHolder,
            BlockBinder(blocksStateHolder),
            { presenter.onRetryClicked() },
            { presenter.onAgreementClicked() },
            { presenter.districtsPresenter.onSelectorClicked() }
      )
      
      // Attaches the adapter, then turns off change animations so rebinding an item after a state
      // change does not animate it. Both lookups throw if the view is missing.
      view?.findViewById<RecyclerView>(ViewIds.recyclerView)!!.adapter = blocksAdapter
      
      (view?.findViewById<RecyclerView>(ViewIds.recyclerView)!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
   }
   
   /**
    * Each builder receives a property reference to a presenter member rather than its current
    * value. Delivery and pickup reuse the same item classes: CityItem, ReceivingDayItem and
    * ReceivingTimeItem are each created twice, told apart by the presenter reference and the
    * ReceivingType. paymentBlock is read from the presenter through the run receiver.
    */
   override fun buildItems(): List<ItemBuilder<*, *, *, *, *>> = presenter.run {
      return@run listOf(
            CityItem(this::deliveryCitiesPresenter),
            CityItem(this::pickupCitiesPresenter),
            DistrictItem(this::districtsPresenter),
            PickupShopItem(this::pickupShopsPresenter),
            ReceivingDayItem(
                  this::deliveryDatesPresenter,
                  ReceivingType.COURIER_DELIVERY,
                  requireContext()
            ),
            ReceivingTimeItem(this::deliveryTimesPresenter, ReceivingType.COURIER_DELIVERY),
            ReceivingDayItem(this::pickupDatesPresenter, ReceivingType.PICKUP, requireContext()),
            ReceivingTimeItem(this::pickupTimesPresenter, ReceivingType.PICKUP),
            PaymentItem(paymentBlock, orderActions)
      )
   }
   
   /**
    * Looked up on every access; throws if there is no view.
    */
   override val toolbar: Toolbar get() = view!!.findViewById<Toolbar>(ViewIds.toolbar)!!
   
   override fun isBackArrowShown(): Boolean = backEnabled
   
   /**
    * The call item is shown only while the view state reports loading, read at the moment the menu
    * is created.
    */
   override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
      inflater.inflate(R.menu.shopping_cart_order_creation, menu)
      
      menu.findItem(R.id.call).isVisible = viewState.isLoading()
      
      super.onCreateOptionsMenu(menu, inflater)
   }
   
   /**
    * The options menu is enabled once the base class has created the view.
    */
   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return super.onCreateView(inflater, container, savedInstanceState).also {
         setHasOptionsMenu(true)
      }
   }
   
   /**
    * The call item is handled by the presenter and consumed by returning true; every other item
    * goes to the base class.
    */
   override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == R.id.call) {
      presenter.onCallClicked()
      
      true
   } else super.onOptionsItemSelected(item)
}
