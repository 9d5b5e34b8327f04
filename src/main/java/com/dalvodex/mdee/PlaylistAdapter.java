package com.dalvodex.mdee;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a section's playlist, one per item in playlist order, from the screen's row layout
 * (TextViews @id/title, @id/description and @id/cache_state, the track's state in the offline
 * cache). The current track's row has its title in bold and in the theme's primary colour. A tap
 * plays the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	/** Fills a row's context menu; its items carry group = action and item id = position. */
	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutRes;
	private final int currentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
		currentColor = ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item of row position, null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onTrackSelected(holder.getAdapterPosition());
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (menuCreator != null) {
					menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		holder.cacheState.setText(cacheState(item));
		holder.cacheState.setVisibility(holder.cacheState.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		if (current) {
			holder.title.setTextColor(currentColor);
		} else {
			holder.title.setTextColor(holder.titleColors);
		}
	}

	/** "Downloaded", "Queued", "Downloading" or "Download failed" for a cacheable track, else "". */
	private String cacheState(AudioItem item) {
		AudioCacheMap cache = item.isCacheable() ? AudioCacheService.getCache("audio_cache.dat") : null;
		if (cache == null) {
			return "";
		}
		if (cache.isCached(item.uri)) {
			return context.getString(R.string.status_downloaded);
		}
		switch (cache.getState(item.uri)) {
			case QUEUED:
				return context.getString(R.string.status_queued);
			case DOWNLOADING:
				return context.getString(R.string.status_downloading);
			case ERROR:
				return context.getString(R.string.status_download_failed);
			default:
				return "";
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView description;
		final TextView cacheState;
		final ColorStateList titleColors;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			cacheState = (TextView) row.findViewById(R.id.cache_state);
			titleColors = title.getTextColors();
		}
	}
}
