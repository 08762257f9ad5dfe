/*
 * Turns a receiving day and a time window into the Russian text that the order form shows.
 */
package ru.syneren.eshop.screens.cart.ordercreation.format

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.syneren.eshop.domain.model.ReceivingTime
import ru.syneren.eshop.domain.model.receiving.ReceivingDay

object OrderCreationFormatter {
    /**
     * Gives the full weekday, the day without a leading zero and the month name in Russian;
     * formatDay first parses the day's date as an ISO yyyy-MM-dd string and throws on any other
     * form.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale("ru"))

    /** "четверг, 17 декабря". */
    fun formatDay(day: ReceivingDay): String = LocalDate.parse(day.date).format(dayFormat)

    /** "с 10:00 до 14:00". */
    fun formatTime(time: ReceivingTime) = "с ${time.from} до ${time.to}"
}
