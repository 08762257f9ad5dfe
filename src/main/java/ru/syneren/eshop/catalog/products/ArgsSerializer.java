/*
 * Converts CatalogProductsFragment.Args to and from kotlinx.serialization formats through one
 * shared instance and a static descriptor of four elements. Decoding reads elements either in
 * fixed order or by index, records in a bit mask which ones it saw, and passes the values and the
 * mask to the Args constructor. Encoding opens the structure and leaves the field writes to
 * Args.write.
 */
package ru.syneren.eshop.catalog.products;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

/**
 * Serializer for CatalogProductsFragment.Args with four elements, all nullable: defaultTitle, categoryId,
 * productsIds and query, at indices 0 to 3.
 */
public final class ArgsSerializer implements GeneratedSerializer<CatalogProductsFragment.Args> {
	public static final ArgsSerializer INSTANCE;
	/**
	 * Built once in the static block, and its element order sets the indices that
	 * childSerializers, deserialize and Args.write all use.
	 */
	public static final SerialDescriptor descriptor;

	static {
		ArgsSerializer serializer = new ArgsSerializer();
		INSTANCE = serializer;
		PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("ru.syneren.eshop.ui.catalog.products.ProductsFragment.Args", serializer, 4);
		// The second argument of addElement is isOptional, so false marks each element as required
		// in the descriptor.
		serialDescriptor.addElement("defaultTitle", false);
		serialDescriptor.addElement("categoryId", false);
		serialDescriptor.addElement("productsIds", false);
		serialDescriptor.addElement("query", false);
		descriptor = serialDescriptor;
	}

	private ArgsSerializer() {
	}

	@Override
	public KSerializer<?>[] childSerializers() {
		StringSerializer stringSerializer = StringSerializer.INSTANCE;
		return new KSerializer[]{BuiltinSerializersKt.getNullable(stringSerializer), BuiltinSerializersKt.getNullable(stringSerializer), BuiltinSerializersKt.getNullable(new ArrayListSerializer(stringSerializer)), BuiltinSerializersKt.getNullable(stringSerializer)};
	}

	/**
	 * Uses the interface default because this serializer declares no type parameters.
	 */
	@Override
	public KSerializer<?>[] typeParametersSerializers() {
		return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
	}

	@Override
	public CatalogProductsFragment.Args deserialize(Decoder decoder) {
		SerialDescriptor serialDescriptor = this.getDescriptor();
		CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
		String categoryId = null;
		// bit mask of the elements that were decoded
		int seenElements = 0;
		String defaultTitle = null;
		List productsIds = null;
		String query = null;
		// Sequential formats supply every element in descriptor order, so all four are read
		// directly and the mask is set to 15 (bits 1, 2, 4 and 8) without checking indices.
		if(compositeDecoder.decodeSequentially()) {
			StringSerializer stringSerializer = StringSerializer.INSTANCE;
			defaultTitle = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, stringSerializer, null);
			categoryId = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, stringSerializer, null);
			productsIds = (List)compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, new ArrayListSerializer(stringSerializer), null);
			query = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 3, stringSerializer, null);
			seenElements = 15;
		} else {
			boolean decoding = true;

			while(decoding) {
				// Each element's last value is passed back as the previous value. Index -1 ends
				// the loop, and any index other than 0 to 3 throws UnknownFieldException.
				int index = compositeDecoder.decodeElementIndex(serialDescriptor);
				if(index != -1) {
					if(index != 0) {
						if(index != 1) {
							if(index != 2) {
								if(index != 3) {
									throw new UnknownFieldException(index);
								}

								query = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 3, StringSerializer.INSTANCE, query);
								seenElements |= 8;
							} else {
								productsIds = (List)compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, new ArrayListSerializer(StringSerializer.INSTANCE), productsIds);
								seenElements |= 4;
							}
						} else {
							categoryId = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, categoryId);
							seenElements |= 2;
						}
					} else {
						defaultTitle = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, defaultTitle);
						seenElements |= 1;
					}
				} else {
					decoding = false;
				}
			}
		}

		// Must come after all reads so the format can close the structure that beginStructure
		// opened.
		compositeDecoder.endStructure(serialDescriptor);
		// Example: input holding only categoryId and query gives mask 2 | 8 = 10, with
		// defaultTitle and productsIds left null.
		return new CatalogProductsFragment.Args(seenElements, defaultTitle, categoryId, productsIds, query, null);
	}

	@Override
	public SerialDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Writes no fields itself: Args.write emits them between the beginStructure and endStructure
	 * calls made here.
	 */
	@Override
	public void serialize(Encoder encoder, CatalogProductsFragment.Args value) {
		SerialDescriptor serialDescriptor = this.getDescriptor();
		CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
		CatalogProductsFragment.Args.write(value, compositeEncoder, serialDescriptor);
		compositeEncoder.endStructure(serialDescriptor);
	}
}
