/*
 * Shows a Playlist as RecyclerView rows built from the layout resource given at construction, and
 * hands taps and context-menu requests to the two listeners together with the row's position at
 * the moment of the event. setPlaylist swaps the data and redraws every row, and a null playlist
 * shows as an empty list. When a row is bound, its background gets the normal colour, except the
 * row at the playlist's current index, whose colour follows the playlist's playback state.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** The rows of a playlist; the current track's row shows the playback state by its colour. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/**
	 * Called with the position read at tap time, which is RecyclerView.NO_POSITION when the row is
	 * no longer bound to an item.
	 */
	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist,
			int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * A null playlist is allowed; notifyDataSetChanged makes every visible row rebind against the
	 * new data.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null while no playlist is set, instead of throwing.
	 */
	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated with attachToRoot false because RecyclerView attaches it itself.
		// Each listener is set once per holder and reads the adapter position when the event
		// fires, so a recycled holder reports the row it shows now.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItemCount is 0 while the playlist is null, so binding only runs while a playlist is
		// set.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		int colour = R.color.row_normal;
		// For example, with current index 3 and state Paused, row 3 gets row_paused and every
		// other row keeps row_normal; any state besides Playing and Paused gives row_current.
		if (position == playlist.getCurrentIndex()) {
			switch (playlist.playbackState) {
				case Playing:
					colour = R.color.row_playing;
					break;
				case Paused:
					colour = R.color.row_paused;
					break;
				default:
					colour = R.color.row_current;
					break;
			}
		}
		holder.itemView.setBackgroundColor(context.getColor(colour));
	}
}
