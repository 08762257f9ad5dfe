package ru.syneren.eshop.domain.model.blocks

import ru.syneren.eshop.domain.model.ReceivingType

private val PHONE_FORM = Regex("""\+?[78]\d{10}""")
private val EMAIL_FORM = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

/**
 * What the user entered and chose in the order form: the receiving type, each row's text (the choice's
 * title for a choice), the boxes [checked], and the rows found [invalidFields].
 */
data class BlocksStateRef(
    val receivingType: ReceivingType = ReceivingType.COURIER_DELIVERY,
    val values: Map<Block, String> = emptyMap(),
    val checked: Set<Block> = emptySet(),
    val invalidFields: Set<Block> = emptySet()
) {
    /**
     * The rows of the receiving type that are not right: a required one empty or unticked (the date and
     * time not needed "as soon as possible"), the phone not of +7 and ten digits, an e-mail given not of
     * the form name@domain.zone.
     */
    fun findInvalidFields(): Set<Block> = Block.of(receivingType).filter { block ->
        val value = values[block].orEmpty()
        when (block) {
            Block.PHONE -> !PHONE_FORM.matches(value.filter { it.isDigit() || it == '+' })
            Block.EMAIL -> value.isNotEmpty() && !EMAIL_FORM.matches(value)
            Block.AGREEMENT -> block !in checked
            Block.DELIVERY_DATE, Block.DELIVERY_TIME -> Block.DELIVERY_ASAP !in checked && value.isEmpty()
            Block.PICKUP_DATE, Block.PICKUP_TIME -> Block.PICKUP_ASAP !in checked && value.isEmpty()
            else -> block.isRequired && value.isEmpty()
        }
    }.toSet()
}
