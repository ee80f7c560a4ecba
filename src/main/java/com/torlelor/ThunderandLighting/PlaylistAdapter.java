/*
 * Shows a Playlist in a RecyclerView, one row per track index, and restyles each row as it is
 * bound, so the current track's highlight follows the playlist's current index. A null playlist
 * gives no rows, and setPlaylist swaps the list and redraws everything. Row taps and long presses
 * go back to the owner through the two listener interfaces, carrying the row's adapter position as
 * the track index.
 */
package com.torlelor.ThunderandLighting;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the playlist's current track is marked. A tap selects the
 * track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnContextMenuCreateListener {
		void onCreateContextMenu(ContextMenu contextMenu, int trackIndex);
	}

	private final Context context;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnContextMenuCreateListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
			OnContextMenuCreateListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Every row is redrawn, since the row count and the current track may both differ in the new
	 * list.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItem gives null for an index out of range, which shows as an empty title.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		boolean current = playlist.isCurrentItem(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Both the typeface and the colour are set on every bind, because a recycled row may still
		// carry the highlight from an earlier current track; a colour of 0 is fully transparent.
		holder.title.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
	}

	final class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while a changed list is not
			// yet laid out, and the listener receives that value unchanged.
			trackSelectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Rows map to playlist indexes one to one, so the adapter position is the track index.
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
