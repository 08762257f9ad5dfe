/*
 * Shows CartItem entries as grid cells in a RecyclerView and reports taps through callbacks passed
 * to the constructor. The ListAdapter base holds the submitted list and matches entries by catalog
 * item id. onBindViewHolder gives each entry's catalog item and pushcart flag to
 * GridViewHolder.bind, which rewires the listeners and resets every view of a possibly recycled
 * cell. The static access methods let the holder read the adapter's private fields.
 */
package ru.syneren.eshop.products.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.syneren.eshop.domain.catalog.PriceUnit;

import org.jetbrains.anko.DimensionsKt;

import ru.eshop.vesna.R;
import ru.syneren.eshop.ViewIds;
import ru.syneren.eshop.domain.cart.CartItem;
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains;
import ru.syneren.eshop.ui.ItemDiffCallback;
import ru.syneren.eshop.screens.cart.ordercreation.utils.ViewColorUtils;
import ru.syneren.eshop.screens.catalog.itemdetails.drawables.BadgeDrawable;
import ru.syneren.eshop.ui.utils.price.PriceFormatter;

public final class ProductGridAdapter extends ListAdapter<CartItem, ProductGridAdapter.GridViewHolder> {
	/**
	 * Invoked with the catalog item of the tapped cell, and onPushcartButtonClick is invoked the
	 * same way for the cart button.
	 */
	private final Function1<CatalogItemWithRemains, Unit> onItemClick;
	private final Function1<CatalogItemWithRemains, Unit> onPushcartButtonClick;
	/**
	 * selectionEnabled decides whether the button can look selected, and showPushcartButton
	 * decides whether it can be visible at all.
	 */
	private final boolean selectionEnabled;
	private final boolean showPushcartButton;

	public ProductGridAdapter(boolean showPushcartButton, Function1<? super CatalogItemWithRemains, Unit> onItemClick, Function1<? super CatalogItemWithRemains, Unit> onPushcartButtonClick, boolean selectionEnabled) {
		// ProductGridIdComparator treats two entries as the same item when their catalog item ids
		// are equal.
		super(new ItemDiffCallback<>(ProductGridIdComparator.INSTANCE));
		this.showPushcartButton = showPushcartButton;
		this.onItemClick = (Function1<CatalogItemWithRemains, Unit>) onItemClick;
		this.onPushcartButtonClick = (Function1<CatalogItemWithRemains, Unit>) onPushcartButtonClick;
		this.selectionEnabled = selectionEnabled;
	}

	public static final Function1 access$getOnItemClick$p(ProductGridAdapter adapter) {
		return adapter.onItemClick;
	}

	public static final Function1 access$getOnPushcartButtonClick$p(ProductGridAdapter adapter) {
		return adapter.onPushcartButtonClick;
	}

	public static final boolean access$getSelectionEnabled$p(ProductGridAdapter adapter) {
		return adapter.selectionEnabled;
	}

	public static final boolean access$getShowPushcartButton$p(ProductGridAdapter adapter) {
		return adapter.showPushcartButton;
	}

	/**
	 * Reads the entry at position from the list last submitted to the base class and binds its
	 * catalog item together with its pushcart flag.
	 */
	@Override
	public void onBindViewHolder(GridViewHolder holder, int position) {
		CartItem cartItem = this.getItem(position);
		holder.bind(cartItem.getCatalogItem(), cartItem.isInPushcart());
	}

	@Override
	public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the view itself. The parent is still
		// passed so the cell gets layout params from it.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_product_grid_item, parent, false);
		return new GridViewHolder(view);
	}

	public final class GridViewHolder extends RecyclerView.ViewHolder {
		private final View containerView;

		public GridViewHolder(View containerView) {
			super(containerView);
			this.containerView = containerView;
		}

		/**
		 * Target of the cell's click listener. It ignores the view and sends the catalog item
		 * captured at bind time to onItemClick.
		 */
		private static final void onItemClicked(ProductGridAdapter adapter, CatalogItemWithRemains catalogItem, View view) {
			ProductGridAdapter.access$getOnItemClick$p(adapter).invoke(catalogItem);
		}

		private static final void onPushcartButtonClicked(ProductGridAdapter adapter, CatalogItemWithRemains catalogItem, View view) {
			ProductGridAdapter.access$getOnPushcartButtonClick$p(adapter).invoke(catalogItem);
		}

		/**
		 * With a discount, priceText shows the discounted price in loyalty_error and promotionText
		 * shows the regular price struck through. Without one, priceText shows the regular price
		 * in toolbarTitleTextColor and promotionText is hidden. Both branches set colour and
		 * visibility because a recycled cell may come from an item in the other state.
		 */
		private final void bindPrice(CatalogItemWithRemains catalogItem) {
			View view = this.getContainerView();
			TextView textView;
			if(catalogItem.getHasDiscount()) {
				float price = catalogItem.getDiscountPrice();
				float quantity = catalogItem.getUnitQuantity();
				PriceUnit unit = catalogItem.getPriceUnit();
				Context context = this.getContainerView().getContext();
				String promotionPrice = PriceFormatter.format(price, quantity, unit, context);
				textView = view.findViewById(ViewIds.promotionText);
				// The OR keeps the view's other paint flags. The flag is never cleared, but the
				// other branch hides this view.
				textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				price = catalogItem.getPrice();
				quantity = catalogItem.getUnitQuantity();
				unit = catalogItem.getPriceUnit();
				Context regularPriceContext = this.getContainerView().getContext();
				textView.setText(PriceFormatter.format(price, quantity, unit, regularPriceContext));
				textView.setVisibility(View.VISIBLE);
				textView = view.findViewById(ViewIds.priceText);
				textView.setText(promotionPrice);
				ViewColorUtils.setTextColorRes(textView, R.color.loyalty_error);
			} else {
				textView = view.findViewById(ViewIds.priceText);
				float price = catalogItem.getPrice();
				float quantity = catalogItem.getUnitQuantity();
				PriceUnit unit = catalogItem.getPriceUnit();
				Context context = this.getContainerView().getContext();
				textView.setText(PriceFormatter.format(price, quantity, unit, context));
				ViewColorUtils.setTextColorRes(textView, R.color.toolbarTitleTextColor);
				textView = view.findViewById(ViewIds.promotionText);
				textView.setVisibility(View.GONE);
			}

		}

		public final void bind(CatalogItemWithRemains catalogItem, boolean inPushcart) {
			View view = this.getContainerView();
			ProductGridAdapter adapter = ProductGridAdapter.this;
			// The lambda captures this call's catalogItem, so a recycled holder reports the item
			// it shows now.
			view.setOnClickListener(clickedView -> onItemClicked(adapter, catalogItem, clickedView));
			view = this.getContainerView();
			AppCompatImageButton pushcartButton = view.findViewById(ViewIds.pushcartButton);
			ProductGridAdapter pushcartAdapter = ProductGridAdapter.this;
			pushcartButton.setOnClickListener(clickedView -> onPushcartButtonClicked(pushcartAdapter, catalogItem, clickedView));
			view = this.getContainerView();
			((TextView)view.findViewById(ViewIds.nameText)).setText(catalogItem.getName());
			this.bindPrice(catalogItem);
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
				TextView labelView = view.findViewById(ViewIds.labelText);
				labelView.setVisibility(View.VISIBLE);
				labelView.setText(catalogItem.getBadgeText());
				// The badge colour is stored without a leading '#', so "FF5722" becomes "#FF5722".
				// A string parseColor cannot read makes it throw IllegalArgumentException.
				int color = Color.parseColor("#" + catalogItem.getBadgeColor());
				Context context = labelView.getContext();
				// Converts 3 dp to pixels for the current density, for example 6 px at density 2.
				float cornerRadius = DimensionsKt.dip(context, 3);
				labelView.setBackground(new BadgeDrawable(color, cornerRadius));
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
				// Clearing first cancels any load still pending for this recycled ImageView, so an
				// earlier item's image cannot arrive late.
				Glide.with((View)view.findViewById(ViewIds.productImage)).clear((View)view.findViewById(ViewIds.productImage));
				view = this.getContainerView();
				RequestBuilder<Drawable> request = Glide.with((View)view.findViewById(ViewIds.productImage)).load(catalogItem.getMainImage());
				// default_product shows while the image loads, and centerInside fits the image
				// inside the view without cropping.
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

			// visible is never changed earlier in this method, so only showButton decides the
			// result.
			boolean buttonVisible = visible;
			// The button is selected only when selection is enabled and the entry is in the
			// pushcart. With selectionEnabled false it stays unselected even for items in the
			// pushcart.
			view = this.getContainerView();
			((AppCompatImageButton)view.findViewById(ViewIds.pushcartButton)).setSelected(ProductGridAdapter.access$getSelectionEnabled$p(ProductGridAdapter.this) && inPushcart);
			view = this.getContainerView();
			View pushcartView = view.findViewById(ViewIds.pushcartButton);
			boolean showButton;
			// The button is visible only for available items when showPushcartButton is set.
			// Otherwise it is GONE and takes no space.
			if(!catalogItem.isUnavailable() && ProductGridAdapter.access$getShowPushcartButton$p(ProductGridAdapter.this)) {
				showButton = true;
			} else {
				showButton = false;
			}

			if(!showButton) {
				buttonVisible = false;
			}

			// Example: an unavailable item with showPushcartButton set gives showButton false, so
			// the button is GONE.
			int visibility;
			if(buttonVisible) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}

			pushcartView.setVisibility(visibility);
		}

		/**
		 * The inflated cell root passed to the constructor, and every view lookup in bind goes
		 * through it.
		 */
		public View getContainerView() {
			return this.containerView;
		}
	}
}
