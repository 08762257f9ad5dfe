package ru.syneren.eshop.shared.core.domain.money.currency

import ru.eshop.vesna.R

/** A currency, with the resource of its sign. */
enum class BaseUnitOfAccounting(val signRes: Int) {
    RUB(R.string.currency_rub)
}
