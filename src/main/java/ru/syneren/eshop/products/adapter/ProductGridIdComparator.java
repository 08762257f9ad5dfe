package ru.syneren.eshop.products.adapter;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ru.syneren.eshop.domain.cart.CartItem;

/**
 * Diff identity for the grid. Intrinsics.areEqual treats two null ids as equal, so two entries
 * without ids count as one item.
 */
final class ProductGridIdComparator extends Lambda<Boolean> implements Function2<CartItem, CartItem, Boolean> {
	public static final ProductGridIdComparator INSTANCE = new ProductGridIdComparator();

	// Two entries are the same item when their catalog items have equal ids.
	@Override
	public final Boolean invoke(CartItem first, CartItem second) {
		return Boolean.valueOf(Intrinsics.areEqual(first.getCatalogItem().getId(), second.getCatalogItem().getId()));
	}

	ProductGridIdComparator() {
		super(2);
	}
}
