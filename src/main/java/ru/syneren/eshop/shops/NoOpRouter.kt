/*
 * Implements ShopsRouter without declaring members, so any interface members keep their default
 * bodies.
 */
package ru.syneren.eshop.shops

import ru.syneren.eshop.presentation.shops.ShopsRouter

class NoOpRouter: ShopsRouter
