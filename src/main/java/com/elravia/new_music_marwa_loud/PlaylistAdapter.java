/*
 * Binds a Playlist to RecyclerView rows. The row count and each title come from the playlist, and
 * the row the playlist marks current gets a bold title and the name of playlist.playState. Each
 * row's holder catches taps and context-menu creation and passes its adapter position to the two
 * listeners given at construction. setPlaylist swaps the data and redraws every row; a null
 * playlist shows no rows.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row, the current track in bold with its play state. A tap on a row
 * and the row's context menu are handed to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextListener {
		/**
		 * Fills the context menu opened by a long press on the row at position.
		 */
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	/**
	 * Not final so setPlaylist can replace it; null means the list is empty.
	 */
	private Playlist playlist;
	private final int rowLayout;

	/**
	 * rowLayout holds the TextViews row_title and row_state.
	 */
	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextListener contextListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null outside the list.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Returning 0 for a null playlist keeps RecyclerView from calling onBindViewHolder, which
		// reads playlist with no null check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed
		// only so the row's layout params are built for it.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(playlist.getItem(position).title);
		// Both typefaces are set on every bind because holders are reused, and a row that was once
		// current would otherwise keep its bold title.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Clearing the state text on other rows likewise stops a reused holder from showing an old
		// play state.
		holder.state.setText(current ? playlist.playState.name() : "");
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the tap happens rather than stored at bind time, so it
			// follows rows that moved after binding.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
