/*
 * The adapter reads the size and tracks live from the Playlist it holds, and setPlaylist swaps
 * that playlist and rebinds every row. The click and context-menu listeners are attached once per
 * holder and read the holder's position only when the event happens, so they stay correct after
 * rows are recycled. The current track is marked with setActivated, which the row layout can
 * style.
 */
package com.dev.app.talal.madah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks in an album's row layout; the current track stands out. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface PlaylistItemContextListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final PlaylistItemContextListener contextListener;
	private final int rowLayout;
	/**
	 * This may be null; the list then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, PlaylistItemContextListener contextListener,
			Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position)
	{
		// Returns null for an out-of-range position, including the -1 that getAdapterPosition
		// reports for a row that is no longer bound.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This can be -1 while a layout is pending, and the listener receives it
				// unchanged.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so rows without a description take no space for it.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Recycled holders can carry a previous track's state, so each row is set either true or
		// false on every bind.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}
}
