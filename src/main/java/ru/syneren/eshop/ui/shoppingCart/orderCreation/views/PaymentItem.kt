package ru.syneren.eshop.ui.shoppingCart.orderCreation.views

import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.presentation.shoppingCart.orderCreation.OrderActions
import ru.syneren.eshop.screens.ChoiceItem
import ru.syneren.eshop.screens.SelectorPresenter

/** The choice of how to pay, among the types the [paymentBlock] offers; where the order goes next is [orderActions]' own. */
class PaymentItem(paymentBlock: SelectorPresenter<PaymentMethod.AvailableType>, @Suppress("UNUSED_PARAMETER") orderActions: OrderActions) :
    ChoiceItem<PaymentMethod.AvailableType>({ paymentBlock }, { Block.PAYMENT.title }, PaymentMethod.AvailableType::title)
