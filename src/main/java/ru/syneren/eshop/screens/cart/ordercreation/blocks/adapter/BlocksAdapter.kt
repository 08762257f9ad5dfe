/*
 * RecyclerView adapter for the order form. Each Block entry is one row, and its enum ordinal is
 * its view type, so a view is built for one block and reused only for that block.
 * onCreateViewHolder builds the view from the block's kind and wires it to the callback found in
 * clicks, changes or checks. onBindViewHolder hands the filling to binder, which reads
 * blocksStateHolder. setBlocks replaces the whole list, and the observer then reports where the
 * first invalid row is.
 */
package ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.state.BlocksStateHolder

/**
 * The rows of the order form, one view type a block, each wired to its callback; [binder] fills them from
 * [blocksStateHolder]. Each time the rows change with some marked invalid, [onInvalidFields] gets the
 * position of the first and the marked blocks. A failed load is the one row [Block.LOAD_ERROR], which retries.
 */
class BlocksAdapter(
    private val onReceivingTypeSelected: (ReceivingType) -> Unit,
    onCityClick: () -> Unit,
    onStreetChanged: (String) -> Unit,
    onHouseChanged: (String) -> Unit,
    onApartmentChanged: (String) -> Unit,
    onEntranceChanged: (String) -> Unit,
    onFloorChanged: (String) -> Unit,
    onShopClick: () -> Unit,
    onDeliveryDateClick: () -> Unit,
    onDeliveryTimeClick: () -> Unit,
    onDeliveryAsapChanged: (Boolean) -> Unit,
    onPickupDateClick: () -> Unit,
    onPickupTimeClick: () -> Unit,
    onPickupAsapChanged: (Boolean) -> Unit,
    private val onInvalidFields: (Int, Set<Block>) -> Unit,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onEmailChanged: (String) -> Unit,
    onCommentChanged: (String) -> Unit,
    onPromoCodeChanged: (String) -> Unit,
    onBonusCardChanged: (String) -> Unit,
    onChangeAmountChanged: (String) -> Unit,
    onCreateOrderClick: () -> Unit,
    private val onFieldFocused: (Block) -> Unit,
    private val blocksStateHolder: BlocksStateHolder,
    private val binder: BlockBinder,
    onRetryClick: () -> Unit,
    onAgreementClick: () -> Unit,
    onDistrictClick: () -> Unit
) : RecyclerView.Adapter<BlocksAdapter.BlockHolder>() {
    /**
     * Holds no fields; the binder works on itemView directly, by its class.
     */
    class BlockHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Blocks reached by a click. CHECK and BUTTON rows look their block up with getValue, so each
     * of those blocks must be listed here or in checks.
     */
    private val clicks = mapOf(
        Block.CITY to onCityClick, Block.DISTRICT to onDistrictClick, Block.SHOP to onShopClick, Block.DELIVERY_DATE to onDeliveryDateClick,
        Block.DELIVERY_TIME to onDeliveryTimeClick, Block.PICKUP_DATE to onPickupDateClick, Block.PICKUP_TIME to onPickupTimeClick,
        Block.AGREEMENT to onAgreementClick, Block.CREATE to onCreateOrderClick, Block.LOAD_ERROR to onRetryClick
    )
    /**
     * Every INPUT block must appear here; a missing one throws NoSuchElementException on its first
     * text change.
     */
    private val changes = mapOf(
        Block.STREET to onStreetChanged, Block.HOUSE to onHouseChanged, Block.APARTMENT to onApartmentChanged, Block.ENTRANCE to onEntranceChanged,
        Block.FLOOR to onFloorChanged, Block.NAME to onNameChanged, Block.PHONE to onPhoneChanged, Block.EMAIL to onEmailChanged,
        Block.COMMENT to onCommentChanged, Block.PROMO_CODE to onPromoCodeChanged, Block.BONUS_CARD to onBonusCardChanged,
        Block.CHANGE_AMOUNT to onChangeAmountChanged
    )
    /**
     * CHECK blocks found here report their new checked state instead of a click.
     */
    private val checks = mapOf(Block.DELIVERY_ASAP to onDeliveryAsapChanged, Block.PICKUP_ASAP to onPickupAsapChanged)
    /**
     * Starts empty, so the form shows no rows until setBlocks is called.
     */
    private var blocks = emptyList<Block>()

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only notifyDataSetChanged reaches onChanged, which is what setBlocks uses; ranged
            // notifications would not report invalid fields.
            override fun onChanged() {
                val invalid = blocksStateHolder.state?.invalidFields.orEmpty()
                // With blocks [NAME, PHONE, EMAIL] and invalid {PHONE, EMAIL}, this reports (1,
                // {PHONE, EMAIL}). When no listed block is invalid, indexOfFirst gives -1 and
                // nothing is reported.
                blocks.indexOfFirst { it in invalid }.takeIf { it >= 0 }?.let { onInvalidFields(it, invalid) }
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setBlocks(blocks: List<Block>) {
        this.blocks = blocks
        // Every row is rebound, so the binder refreshes all values and error marks at once.
        notifyDataSetChanged()
    }

    override fun getItemCount() = blocks.size

    /**
     * The ordinal is the view type, which onCreateViewHolder turns back into the block through
     * Block.values().
     */
    override fun getItemViewType(position: Int) = blocks[position].ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockHolder {
        val block = Block.values()[viewType]
        val context = parent.context
        // The when covers every Kind, so a new kind has to get a view built here.
        val view = when (block.kind) {
            // One radio button per ReceivingType, tagged with the type so the binder can tick the
            // button that matches the state.
            Block.Kind.TYPE -> RadioGroup(context).apply {
                ReceivingType.values().forEach { type ->
                    addView(RadioButton(context).apply { text = type.title; tag = type; setOnClickListener { onReceivingTypeSelected(type) } })
                }
            }
            Block.Kind.INPUT -> EditText(context).apply {
                hint = block.title
                // Also fires when the binder rewrites the text from the state, which sends that
                // value back through the callback.
                doAfterTextChanged { changes.getValue(block)(it.toString()) }
                // Only gaining focus is reported, not losing it.
                setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFieldFocused(block) }
            }
            Block.Kind.CHECK -> CheckBox(context).apply {
                text = block.title
                // By the time the click listener runs, CompoundButton has already toggled
                // isChecked, so the new state is the one passed on.
                setOnClickListener { if (block in checks) checks.getValue(block)(isChecked) else clicks.getValue(block)() }
            }
            Block.Kind.CHOICE -> TextView(context).apply {
                setPadding(dip(16), dip(16), dip(16), dip(16))
                // Reports focus first, then the click if the block has one; a CHOICE block with no
                // entry in clicks only reports focus.
                setOnClickListener { onFieldFocused(block); clicks[block]?.invoke() }
            }
            Block.Kind.BUTTON -> Button(context).apply { text = block.title; setOnClickListener { clicks.getValue(block)() } }
        }
        // Rows need RecyclerView.LayoutParams: full width, as tall as their content.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return BlockHolder(view)
    }

    /**
     * The view type ties each reused view to the same block, so the binder's class checks always
     * see the view built for that block.
     */
    override fun onBindViewHolder(holder: BlockHolder, position: Int) = binder.bind(blocks[position], holder.itemView)
}
