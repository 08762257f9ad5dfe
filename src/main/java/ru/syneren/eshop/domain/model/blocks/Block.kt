/*
 * Defines the order form's rows, each with its label, the kind of control it uses and whether it
 * is required; of gives the rows shown for a receiving type, in display order.
 */
package ru.syneren.eshop.domain.model.blocks

import ru.syneren.eshop.domain.model.ReceivingType

/** A row of the order form, of a [kind]; [isRequired] rows must be filled in or chosen. */
enum class Block(val title: String, val kind: Kind, val isRequired: Boolean = false) {
    RECEIVING_TYPE("Способ получения", Kind.TYPE),
    CITY("Город", Kind.CHOICE, true),
    DISTRICT("Район", Kind.CHOICE, true),
    STREET("Улица", Kind.INPUT, true),
    HOUSE("Дом", Kind.INPUT, true),
    APARTMENT("Квартира", Kind.INPUT),
    ENTRANCE("Подъезд", Kind.INPUT),
    FLOOR("Этаж", Kind.INPUT),
    /**
     * Its required flag matters only for pickup, since the PICKUP list is the only one that
     * contains it.
     */
    SHOP("Магазин", Kind.CHOICE, true),
    DELIVERY_DATE("Дата доставки", Kind.CHOICE),
    DELIVERY_TIME("Время доставки", Kind.CHOICE),
    /**
     * When ticked, findInvalidFields in BlocksStateRef accepts empty DELIVERY_DATE and
     * DELIVERY_TIME; PICKUP_ASAP does the same for the pickup rows.
     */
    DELIVERY_ASAP("Доставить как можно скорее", Kind.CHECK),
    PICKUP_DATE("Дата получения", Kind.CHOICE),
    PICKUP_TIME("Время получения", Kind.CHOICE),
    PICKUP_ASAP("Получить как можно скорее", Kind.CHECK),
    NAME("Имя", Kind.INPUT, true),
    PHONE("Телефон", Kind.INPUT, true),
    EMAIL("E-mail", Kind.INPUT),
    COMMENT("Комментарий", Kind.INPUT),
    PROMO_CODE("Промокод", Kind.INPUT),
    BONUS_CARD("Бонусная карта", Kind.INPUT),
    CHANGE_AMOUNT("Сдача с суммы", Kind.INPUT),
    PAYMENT("Оплата", Kind.CHOICE, true),
    AGREEMENT("Согласен с условиями продажи", Kind.CHECK, true),
    CREATE("Оформить заказ", Kind.BUTTON),
    /**
     * of never includes this row.
     */
    LOAD_ERROR("Не удалось загрузить данные. Повторить", Kind.BUTTON);

    /**
     * Picks the control a row is drawn with: the receiving type switch, a choice list, a text
     * field, a check box or a button.
     */
    enum class Kind { TYPE, CHOICE, INPUT, CHECK, BUTTON }

    companion object {
        /** The form's rows for [type]. */
        fun of(type: ReceivingType): List<Block> = listOf(RECEIVING_TYPE) + when (type) {
            ReceivingType.COURIER_DELIVERY -> listOf(CITY, DISTRICT, STREET, HOUSE, APARTMENT, ENTRANCE, FLOOR, DELIVERY_DATE, DELIVERY_TIME, DELIVERY_ASAP)
            ReceivingType.PICKUP -> listOf(CITY, SHOP, PICKUP_DATE, PICKUP_TIME, PICKUP_ASAP)
        } + listOf(NAME, PHONE, EMAIL, COMMENT, PROMO_CODE, BONUS_CARD, CHANGE_AMOUNT, PAYMENT, AGREEMENT, CREATE)
    }
}
