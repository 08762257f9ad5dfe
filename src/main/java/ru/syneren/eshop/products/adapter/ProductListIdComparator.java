package ru.syneren.eshop.products.adapter;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ru.syneren.eshop.domain.cart.CartItem;

/**
 * Diff identity for the list. Intrinsics.areEqual treats two null ids as equal, so two entries
 * without ids count as one item.
 */
final class ProductListIdComparator extends Lambda<Boolean> implements Function2<CartItem, CartItem, Boolean> {
	public static final ProductListIdComparator INSTANCE = new ProductListIdComparator();

	// Two entries are the same item when their catalog items have equal ids.
	@Override
	public final Boolean invoke(CartItem first, CartItem second) {
		return Boolean.valueOf(Intrinsics.areEqual(first.getCatalogItem().getId(), second.getCatalogItem().getId()));
	}

	ProductListIdComparator() {
		super(2);
	}
}
