package ru.syneren.eshop.catalog.products;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to CatalogProductsFragment's no-argument constructor; every invoke returns a new
 * fragment instance.
 */
final class ArgsConstructorReference extends FunctionReferenceImpl implements Function0 {
	public static final ArgsConstructorReference INSTANCE = new ArgsConstructorReference();

	@Override
	public final CatalogProductsFragment invoke() {
		return new CatalogProductsFragment();
	}

	ArgsConstructorReference() {
		super(0, CatalogProductsFragment.class, "<init>", "<init>()V", 0);
	}
}
