package ru.syneren.eshop.presentation.shoppingCart.orderCreation

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.model.District
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.domain.model.ReceivingTime
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.domain.model.blocks.BlocksStateRef
import ru.syneren.eshop.domain.model.receiving.ReceivingDay
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.MvpPresenter
import ru.syneren.eshop.screens.SelectorPresenter

interface OrderCreationViewState {
    fun isLoading(): Boolean
    fun setLoading(value: Boolean)
    fun getBlocks(): List<Block>
    fun setBlocks(blocks: List<Block>)
    fun isProgress(): Boolean
    fun setProgress(value: Boolean)
    fun getProgressValue(): Float
    fun setProgressValue(value: Float)
    fun getBlocksState(): BlocksStateRef?
    fun setBlocksState(value: BlocksStateRef?)
}

interface BlockActions {
    fun scrollTo(position: Int)
    fun formatDate(receivingDay: ReceivingDay): String
    fun callPhone(phone: String)
    fun formatTime(receivingTime: ReceivingTime): String
}

interface OrderActions {
    fun onBack()
    fun onCatalogItem(catalogItemId: String)
    fun onPaymentMethods(orderFields: OrderFields, paymentTypes: List<PaymentMethod.AvailableType>)
    fun onOrderUrl(orderUrl: String)
}

/** The presenter's state: the form, whether its choices are loaded, the cities of each receiving type and the support phone. */
class OrderCreationView {
    var form = BlocksStateRef()
    var isLoaded = false
    var cities = emptyMap<ReceivingType, List<City>>()
    var supportPhone: String? = null
}

/**
 * The order form: how the order is received (its cities, districts, pickup shops, days and times come from
 * the server), who orders and how they pay; creating it orders the server's cart. Both receiving types
 * share one city selector, whose options are the cities of the type chosen.
 */
class OrderCreationPresenter(private val totalProductsPrice: Float) :
    MvpPresenter<OrderCreationViewState, BlockActions, OrderCreationView, OrderActions>() {
    override val state = OrderCreationView()
    private var isScrollingToInvalid = false

    val deliveryCitiesPresenter = SelectorPresenter<City> { city ->
        choose(Block.CITY, city.name, Block.DISTRICT, Block.SHOP)
        io({ ShopApi.districts(city.id) to ShopApi.shops(city.id).filter { "pickup" in it.shop.filters } }) { (districts, shops) ->
            districtsPresenter.options = districts
            pickupShopsPresenter.options = shops
        }
    }
    val pickupCitiesPresenter = deliveryCitiesPresenter
    val districtsPresenter = SelectorPresenter<District> { choose(Block.DISTRICT, it.name) }
    val pickupShopsPresenter = SelectorPresenter<ShopItem> { choose(Block.SHOP, it.shop.title) }
    val deliveryTimesPresenter = SelectorPresenter<ReceivingTime> { choose(Block.DELIVERY_TIME, callbacks?.formatTime(it)) }
    val deliveryDatesPresenter = SelectorPresenter<ReceivingDay> { day ->
        deliveryTimesPresenter.options = day.times
        choose(Block.DELIVERY_DATE, callbacks?.formatDate(day), Block.DELIVERY_TIME)
    }
    val pickupTimesPresenter = SelectorPresenter<ReceivingTime> { choose(Block.PICKUP_TIME, callbacks?.formatTime(it)) }
    val pickupDatesPresenter = SelectorPresenter<ReceivingDay> { day ->
        pickupTimesPresenter.options = day.times
        choose(Block.PICKUP_DATE, callbacks?.formatDate(day), Block.PICKUP_TIME)
    }
    val paymentBlock = SelectorPresenter<PaymentMethod.AvailableType> { choose(Block.PAYMENT, it.title) }

    override fun onAttach() = if (state.isLoaded) show() else load()

    fun onRetryClicked() = load()

    /** The rows of [type]; the city stays when [type] offers it too, and what was typed stays. */
    fun onReceivingTypeSelected(type: ReceivingType) {
        deliveryCitiesPresenter.options = state.cities[type].orEmpty()
        val city = deliveryCitiesPresenter.selected
        val form = state.form.copy(receivingType = type)
        state.form = if (city == null || city in deliveryCitiesPresenter.options) form else form.copy(values = form.values - Block.CITY - Block.DISTRICT - Block.SHOP)
        show()
    }

    fun onStreetChanged(text: String) = type(Block.STREET, text)
    fun onHouseChanged(text: String) = type(Block.HOUSE, text)
    fun onApartmentChanged(text: String) = type(Block.APARTMENT, text)
    fun onEntranceChanged(text: String) = type(Block.ENTRANCE, text)
    fun onFloorChanged(text: String) = type(Block.FLOOR, text)
    fun onNameChanged(text: String) = type(Block.NAME, text)
    fun onPhoneChanged(text: String) = type(Block.PHONE, text)
    fun onEmailChanged(text: String) = type(Block.EMAIL, text)
    fun onCommentChanged(text: String) = type(Block.COMMENT, text)
    fun onPromoCodeChanged(text: String) = type(Block.PROMO_CODE, text)
    fun onBonusCardChanged(text: String) = type(Block.BONUS_CARD, text)
    fun onChangeAmountChanged(text: String) = type(Block.CHANGE_AMOUNT, text)

    fun onDeliveryAsapChanged(isChecked: Boolean) = check(Block.DELIVERY_ASAP, isChecked)

    fun onPickupAsapChanged(isChecked: Boolean) = check(Block.PICKUP_ASAP, isChecked)

    /** The agreement row is its box: a tap ticks or unticks it. */
    fun onAgreementClicked() = check(Block.AGREEMENT, Block.AGREEMENT !in state.form.checked)

    /** The user turned to [block]: it is no longer marked; the payment row opens its choice. */
    fun onFieldFocused(block: Block) {
        if (block in state.form.invalidFields) update(state.form.copy(invalidFields = state.form.invalidFields - block))
        if (block == Block.PAYMENT) paymentBlock.onSelectorClicked()
    }

    /** The rows of [fields] are marked, the first at [position]: after a create click, the list goes there. */
    fun onInvalidFields(position: Int, fields: Set<Block>) {
        if (isScrollingToInvalid && fields.isNotEmpty()) callbacks?.scrollTo(position)
        isScrollingToInvalid = false
    }

    fun onCallClicked() {
        state.supportPhone?.let { callbacks?.callPhone(it) }
    }

    /**
     * With every row right, the server's cart is ordered: then payment, on the next screen or the bank's page;
     * an unavailable item opens its details, an empty cart goes back to the tab's root.
     */
    fun onCreateOrderClicked() {
        val invalid = state.form.findInvalidFields()
        isScrollingToInvalid = true
        update(state.form.copy(invalidFields = invalid))
        if (invalid.isNotEmpty()) return
        view?.setProgress(true)
        val form = state.form
        val fields = buildJsonObject {
            put("receivingType", form.receivingType.name)
            put("paymentType", paymentBlock.selected?.name)
            put("total", totalProductsPrice)
            val shown = Block.of(form.receivingType)
            form.values.filterKeys { it in shown }.forEach { (block, value) -> put(block.name, value) }
            form.checked.filter { it in shown }.forEach { put(it.name, true) }
        }
        io({ ShopApi.createOrder(fields) }) { answer ->
            view?.setProgress(false)
            val listener = listener ?: return@io
            when {
                answer == null -> listener.onBack()
                answer.unavailableItemId != null -> listener.onCatalogItem(answer.unavailableItemId)
                answer.url != null -> listener.onOrderUrl(answer.url)
                else -> listener.onPaymentMethods(answer.orderFields!!, answer.paymentTypes)
            }
        }
    }

    private class Choices(
        val cities: Map<ReceivingType, List<City>>,
        val days: Map<ReceivingType, List<ReceivingDay>>,
        val paymentTypes: List<PaymentMethod.AvailableType>,
        val supportPhone: String
    )

    private fun load() {
        view?.setLoading(true)
        io({
            Choices(ReceivingType.values().associateWith(ShopApi::cities), ReceivingType.values().associateWith(ShopApi::receivingDays),
                ShopApi.paymentTypes(), ShopApi.supportPhone())
        }) { choices ->
            state.cities = choices.cities
            deliveryDatesPresenter.options = choices.days.getValue(ReceivingType.COURIER_DELIVERY)
            pickupDatesPresenter.options = choices.days.getValue(ReceivingType.PICKUP)
            paymentBlock.options = choices.paymentTypes
            state.supportPhone = choices.supportPhone
            state.isLoaded = true
            view?.setLoading(false)
            onReceivingTypeSelected(state.form.receivingType)
        }
    }

    private fun show() {
        view?.setBlocks(Block.of(state.form.receivingType))
        view?.setBlocksState(state.form)
    }

    /** Text typed into [block]: kept, not shown again (the field shows it already). */
    private fun type(block: Block, text: String) {
        state.form = state.form.copy(values = state.form.values + (block to text))
    }

    private fun check(block: Block, isChecked: Boolean) = update(
        state.form.copy(checked = if (isChecked) state.form.checked + block else state.form.checked - block, invalidFields = state.form.invalidFields - block)
    )

    /** [title] of the option chosen for [block]; the choices that hang on it ([cleared]) are emptied. */
    private fun choose(block: Block, title: String?, vararg cleared: Block) = update(
        state.form.copy(values = state.form.values - cleared.toSet() + (block to title.orEmpty()), invalidFields = state.form.invalidFields - block)
    )

    private fun update(form: BlocksStateRef) {
        state.form = form
        view?.setBlocksState(form)
    }

    override fun onLoadError() {
        view?.setLoading(false)
        view?.setProgress(false)
        if (!state.isLoaded) view?.setBlocks(listOf(Block.LOAD_ERROR))
    }
}
