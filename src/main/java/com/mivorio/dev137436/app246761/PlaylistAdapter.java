/*
 * Shows each track of a Playlist as one RecyclerView row and sends taps and long presses back by
 * adapter position. Row count and content come from the playlist field. Rows are rebound only when
 * the adapter is notified, so a new current index or playerState on the same playlist shows only
 * after a notify call. Listeners are attached once per inflated row and read the position when the
 * event happens.
 */
package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current item, a playing or paused marker
 * taken from playlist.playerState. A tap goes to the ItemClickListener; a long press opens the
 * activity's context menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the whole list may differ.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives no rows, so onBindViewHolder never reads it.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView attaches the row itself; parent is passed only so the row's layout params
		// apply.
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so a recycled row reports its current one;
				// it can be RecyclerView.NO_POSITION (-1) while the row is being removed.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// Registering the listener makes the row long-clickable; a long press then shows the
		// context menu, whose choices reach Activity.onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Position is below playlist.size(), so the item is found and not null.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		int marker = 0;
		// Only the current row gets a marker: Preparing shows as playing, and any other state
		// shows none.
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playerState == AudioService.State.Playing
					|| playlist.playerState == AudioService.State.Preparing) {
				marker = R.drawable.row_playing;
			} else if (playlist.playerState == AudioService.State.Paused) {
				marker = R.drawable.row_paused;
			}
		}
		holder.state.setImageResource(marker);
		// INVISIBLE keeps the marker's space, so the texts line up on every row.
		holder.state.setVisibility(marker == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.playlist_item_title);
			description = (TextView) itemView.findViewById(R.id.playlist_item_description);
			state = (ImageView) itemView.findViewById(R.id.playlist_item_state);
		}
	}
}
