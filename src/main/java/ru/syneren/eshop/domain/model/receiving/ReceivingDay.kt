package ru.syneren.eshop.domain.model.receiving

import kotlinx.serialization.Serializable
import ru.syneren.eshop.domain.model.ReceivingTime

/** A day an order can be received, "yyyy-MM-dd", with its [times]. */
@Serializable
data class ReceivingDay(val date: String, val times: List<ReceivingTime>)
