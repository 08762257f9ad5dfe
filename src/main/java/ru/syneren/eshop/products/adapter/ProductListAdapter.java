/*
 * Shows CartItem entries as list rows and reports taps and swipe removals through callbacks passed
 * to the constructor. The ListAdapter base keeps the submitted list and matches entries by catalog
 * item id. onBindViewHolder gives each entry's catalog item and pushcart flag to
 * ListViewHolder.bind, which rewires the listeners and refills name, price, badge, subtitle, image
 * and pushcart button on the recycled row. swipeRemoveAt maps a row position back to its catalog
 * item.
 */
package ru.syneren.eshop.products.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.syneren.eshop.domain.catalog.PriceUnit;

import org.jetbrains.anko.DimensionsKt;

import ru.eshop.vesna.R;
import ru.syneren.eshop.ViewIds;
import ru.syneren.eshop.domain.cart.CartItem;
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains;
import ru.syneren.eshop.ui.ItemDiffCallback;
import ru.syneren.eshop.screens.catalog.itemdetails.drawables.BadgeDrawable;
import ru.syneren.eshop.ui.utils.price.PriceFormatter;

public final class ProductListAdapter extends ListAdapter<CartItem, ProductListAdapter.ListViewHolder> {
	private final Function1<CatalogItemWithRemains, Unit> onItemClick;
	private final Function1<CatalogItemWithRemains, Unit> onPushcartButtonClick;
	private final boolean selectionEnabled;
	private final boolean showPushcartButton;
	/**
	 * Receives the catalog item of a swiped row, and only swipeRemoveAt invokes it.
	 */
	private final Function1<CatalogItemWithRemains, Unit> swipeRemoveItem;

	public ProductListAdapter(boolean showPushcartButton, Function1<? super CatalogItemWithRemains, Unit> onItemClick, Function1<? super CatalogItemWithRemains, Unit> onPushcartButtonClick, boolean selectionEnabled, Function1<? super CatalogItemWithRemains, Unit> swipeRemoveItem) {
		// ProductListIdComparator treats two entries as the same item when their catalog item ids
		// are equal.
		super(new ItemDiffCallback<>(ProductListIdComparator.INSTANCE));
		this.showPushcartButton = showPushcartButton;
		this.onItemClick = (Function1<CatalogItemWithRemains, Unit>) onItemClick;
		this.onPushcartButtonClick = (Function1<CatalogItemWithRemains, Unit>) onPushcartButtonClick;
		this.selectionEnabled = selectionEnabled;
		this.swipeRemoveItem = (Function1<CatalogItemWithRemains, Unit>) swipeRemoveItem;
	}

	public static final Function1 access$getOnItemClick$p(ProductListAdapter adapter) {
		return adapter.onItemClick;
	}

	public static final Function1 access$getOnPushcartButtonClick$p(ProductListAdapter adapter) {
		return adapter.onPushcartButtonClick;
	}

	public static final boolean access$getSelectionEnabled$p(ProductListAdapter adapter) {
		return adapter.selectionEnabled;
	}

	public static final boolean access$getShowPushcartButton$p(ProductListAdapter adapter) {
		return adapter.showPushcartButton;
	}

	/**
	 * Reads the entry at position from the submitted list and binds its catalog item together with
	 * its pushcart flag.
	 */
	@Override
	public void onBindViewHolder(ListViewHolder holder, int position) {
		CartItem cartItem = this.getItem(position);
		holder.bind(cartItem.getCatalogItem(), cartItem.isInPushcart());
	}

	@Override
	public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_product_list_item, parent, false);
		return new ListViewHolder(view);
	}

	/**
	 * Only reports the row's catalog item, and the adapter's list stays unchanged until a new one
	 * is submitted. position must lie within the current list because getItem reads it directly.
	 */
	public final void swipeRemoveAt(int position) {
		CartItem cartItem = this.getItem(position);
		this.swipeRemoveItem.invoke(cartItem.getCatalogItem());
	}

	public final class ListViewHolder extends RecyclerView.ViewHolder {
		private final View containerView;
		/**
		 * Looked up once in the constructor, so getRootLayout returns the same layout on every
		 * call.
		 */
		private final ConstraintLayout rootLayout;

		public ListViewHolder(View containerView) {
			super(containerView);
			this.containerView = containerView;
			View view = this.getContainerView();
			View layout;
			// A null containerView and a row without contentLayout both leave layout null, and
			// checkNotNull then throws NullPointerException while the holder is built.
			if(view == null) {
				layout = null;
			} else {
				layout = view.findViewById(ViewIds.contentLayout);
			}

			Intrinsics.checkNotNull(layout);
			this.rootLayout = (ConstraintLayout)layout;
		}

		/**
		 * Target of the row's click listener. It ignores the view and sends the catalog item
		 * captured at bind time to onItemClick.
		 */
		private static final void onItemClicked(ProductListAdapter adapter, CatalogItemWithRemains catalogItem, View view) {
			ProductListAdapter.access$getOnItemClick$p(adapter).invoke(catalogItem);
		}

		private static final void onPushcartButtonClicked(ProductListAdapter adapter, CatalogItemWithRemains catalogItem, View view) {
			ProductListAdapter.access$getOnPushcartButtonClick$p(adapter).invoke(catalogItem);
		}

		/**
		 * Must run on every bind because a recycled row still holds the listeners, texts and image
		 * of its previous item.
		 */
		public final void bind(CatalogItemWithRemains catalogItem, boolean inPushcart) {
			View view = this.getContainerView();
			ProductListAdapter adapter = ProductListAdapter.this;
			// The lambda captures this call's catalogItem, so a recycled holder reports the item
			// it shows now.
			view.setOnClickListener(clickedView -> onItemClicked(adapter, catalogItem, clickedView));
			view = this.getContainerView();
			AppCompatImageButton pushcartButton = view.findViewById(ViewIds.pushcartButton);
			ProductListAdapter pushcartAdapter = ProductListAdapter.this;
			pushcartButton.setOnClickListener(clickedView -> onPushcartButtonClicked(pushcartAdapter, catalogItem, clickedView));
			view = this.getContainerView();
			((TextView)view.findViewById(ViewIds.nameText)).setText(catalogItem.getName());
			view = this.getContainerView();
			TextView textView = view.findViewById(ViewIds.priceText);
			// Uses the display price alone, with no strike-through or discount text, and this
			// method never sets a text colour.
			float price = catalogItem.getDisplayPrice();
			float quantity = catalogItem.getUnitQuantity();
			PriceUnit unit = catalogItem.getPriceUnit();
			Context context = this.getContainerView().getContext();
			textView.setText(PriceFormatter.format(price, quantity, unit, context));
			boolean visible = true;
			CharSequence text = catalogItem.getBadgeText();
			boolean hasText;
			// Null and empty badge text both count as no badge, and labelText is then hidden.
			if(text != null && text.length() > 0) {
				hasText = true;
			} else {
				hasText = false;
			}

			if(hasText) {
				view = this.getContainerView();
				textView = view.findViewById(ViewIds.labelText);
				textView.setVisibility(View.VISIBLE);
				textView.setText(catalogItem.getBadgeText());
				// The badge colour is stored without '#', and a string parseColor cannot read
				// makes it throw IllegalArgumentException.
				int color = Color.parseColor("#" + catalogItem.getBadgeColor());
				Context labelContext = textView.getContext();
				// Converts 3 dp to pixels for the current density, for example 6 px at density 2.
				float cornerRadius = DimensionsKt.dip(labelContext, 3);
				textView.setBackground(new BadgeDrawable(color, cornerRadius));
			} else {
				view = this.getContainerView();
				((TextView)view.findViewById(ViewIds.labelText)).setVisibility(View.GONE);
			}

			view = this.getContainerView();
			((TextView)view.findViewById(ViewIds.subtitleText)).setText(catalogItem.getSubtitle());
			text = catalogItem.getMainImage();
			if(text != null && text.length() > 0) {
				hasText = true;
			} else {
				hasText = false;
			}

			if(hasText) {
				view = this.getContainerView();
				// Clearing first cancels any pending load for this recycled ImageView, so an
				// earlier item's image cannot arrive late.
				Glide.with((View)view.findViewById(ViewIds.productImage)).clear((View)view.findViewById(ViewIds.productImage));
				view = this.getContainerView();
				RequestBuilder<Drawable> request = Glide.with((View)view.findViewById(ViewIds.productImage)).load(catalogItem.getMainImage());
				RequestOptions options = new RequestOptions().placeholder(R.drawable.default_product);
				request = request.apply(options.centerInside());
				view = this.getContainerView();
				request.into((ImageView)view.findViewById(ViewIds.productImage));
			} else {
				view = this.getContainerView();
				// Without an image URL, any pending load is still cleared before the placeholder
				// is set directly.
				Glide.with((View)view.findViewById(ViewIds.productImage)).clear((View)view.findViewById(ViewIds.productImage));
				((ImageView)view.findViewById(ViewIds.productImage)).setImageResource(R.drawable.default_product);
			}

			// The button is selected only when selectionEnabled is on and the entry is in the
			// pushcart.
			view = this.getContainerView();
			((AppCompatImageButton)view.findViewById(ViewIds.pushcartButton)).setSelected(ProductListAdapter.access$getSelectionEnabled$p(ProductListAdapter.this) && inPushcart);
			view = this.getContainerView();
			View pushcartView = view.findViewById(ViewIds.pushcartButton);
			boolean showButton;
			// The button is visible only for available items when showPushcartButton is set.
			// Otherwise it is GONE.
			if(!catalogItem.isUnavailable() && ProductListAdapter.access$getShowPushcartButton$p(ProductListAdapter.this)) {
				showButton = true;
			} else {
				showButton = false;
			}

			// visible has stayed true since its declaration, so showButton alone decides the
			// visibility.
			if(!showButton) {
				visible = false;
			}

			int visibility;
			if(visible) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}

			pushcartView.setVisibility(visibility);
		}

		public View getContainerView() {
			return this.containerView;
		}

		public final ConstraintLayout getRootLayout() {
			return this.rootLayout;
		}
	}
}
