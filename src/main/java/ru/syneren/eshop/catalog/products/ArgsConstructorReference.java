package ru.syneren.eshop.catalog.products;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to ProductsFragment's no-argument constructor; every invoke returns a new
 * fragment instance.
 */
final class ArgsConstructorReference extends FunctionReferenceImpl implements Function0<ProductsFragment> {
	public static final ArgsConstructorReference INSTANCE = new ArgsConstructorReference();

	@Override
	public final ProductsFragment invoke() {
		return new ProductsFragment();
	}

	ArgsConstructorReference() {
		super(0, ProductsFragment.class, "<init>", "<init>()V", 0);
	}
}
