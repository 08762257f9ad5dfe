/*
 * Hands out the shared ArgsSerializer instance for Args, and the marker constructor only delegates
 * to the private one.
 */
package ru.syneren.eshop.catalog.products;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;

public final class ArgsSerializerAccessor {
	private ArgsSerializerAccessor() {
	}

	public final KSerializer<CatalogProductsFragment.Args> serializer() {
		return ArgsSerializer.INSTANCE;
	}

	public ArgsSerializerAccessor(DefaultConstructorMarker marker) {
		this();
	}
}
