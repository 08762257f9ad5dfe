package ru.syneren.eshop.ui.utils

import ru.syneren.eshop.domain.shops.WorkTime

/** "09:00–21:00", or "круглосуточно" for a shop open all day. */
fun WorkTime.shorten() = if (open == close) "круглосуточно" else "$open–$close"
