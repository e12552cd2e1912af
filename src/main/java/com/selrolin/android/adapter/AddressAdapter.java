/*
 * Shows a list of Address items as RecyclerView rows inflated from item_place, each with primary
 * and secondary text and an icon chosen from the address's location type. A tap on a row goes to
 * the OnItemClicked callback. Set that callback before rows can be tapped, because the click
 * handler calls it directly. The adapter keeps the list by reference, and setAddresses only swaps
 * that reference without a notify call, so redrawing is up to the caller.
 */
package com.selrolin.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrolin.android.R;
import com.selrolin.android.adapter.Address;

import java.util.ArrayList;

	public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Held by reference, so changes the caller makes to this list appear at the next bind.
		 */
		ArrayList<Address> addresses;
		private OnItemClicked onItemClicked;
		/**
		 * Holds only the most recently inflated row; each onCreateViewHolder call overwrites it.
		 */
		View v;


		// Constructor of the class
		public AddressAdapter(Context context, ArrayList<Address> addresses) {
			this.addresses = addresses;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// attachToRoot is false because the RecyclerView attaches the row itself; the parent
			// is passed only so the layout params resolve.
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);

			return new AddressAdapter.ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			final Address address = addresses.get(position);
			// The cast holds because onCreateViewHolder only ever creates
			// AddressAdapter.ViewHolder.
			AddressAdapter.ViewHolder addressHolder = (AddressAdapter.ViewHolder) holder;

			addressHolder.textViewPrimary.setText(address.getPrimaryText());
			addressHolder.textViewSecondary.setText(address.getSecondaryText());

			// A null type gets the same pin icon as DEFAULT. Any other enum value takes the empty
			// default branch and leaves the icon untouched, so a recycled row keeps the icon from
			// its previous binding.
			if (address.getTypeLoc() != null) {
				switch (address.getTypeLoc()) {
					case AEROPORT:
						addressHolder.imageViewIcon.setImageResource(R.drawable.ic_airplanemode_active_black_24dp);
						break;
					case TRAIN:
						addressHolder.imageViewIcon.setImageResource(R.drawable.ic_train_black_24dp);
						break;
					case FAV:
						addressHolder.imageViewIcon.setImageResource(R.drawable.ic_star_black_24dp);
						break;
					case DEFAULT:
						addressHolder.imageViewIcon.setImageResource(R.drawable.ic_location_on_black_24dp);
						break;
					default:
						break;
				}
			} else {
				addressHolder.imageViewIcon.setImageResource(R.drawable.ic_location_on_black_24dp);
			}

			addressHolder.itemView.setTag(address);
			// The listener goes on the inner item_place layout, not the row root. Each bind
			// replaces the previous listener, so a recycled row reports the address it currently
			// shows.
			addressHolder.itemPlace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked.onItemClick(address);
				}
			});
		}

		@Override
		public int getItemCount() {
			return addresses.size();
		}


		// replaces the list of displayed addresses
		public void setAddresses (ArrayList<Address> addresses) {
			this.addresses = addresses;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public TextView textViewPrimary;
			public TextView textViewSecondary;
			public ImageView imageViewIcon;
			/**
			 * It is private but still reachable from onBindViewHolder, because the enclosing class
			 * can see a nested class's private members.
			 */
			private LinearLayout itemPlace;

			public ViewHolder(View v) {

				super(v);

				textViewPrimary = v.findViewById(R.id.text_view_label);
				textViewSecondary = v.findViewById(R.id.text_view_secondary);
				itemPlace = v.findViewById(R.id.item_place);
				imageViewIcon = v.findViewById(R.id.image_view_icon);
			}
		}

		public void setOnItemClicked(OnItemClicked onItemClicked) {
			this.onItemClicked = onItemClicked;
		}

		public interface OnItemClicked {
			void onItemClick(Address address);
		}

}
