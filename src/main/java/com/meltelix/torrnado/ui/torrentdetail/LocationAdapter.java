/*
 * Binds download Location entries to rows, showing each path with its last path segment in bold
 * black. Row clicks and long clicks go to AdapterView-style listeners that the caller sets. The
 * listener fields are read when the click happens, so a listener set after binding still receives
 * the click.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Location;

import java.util.List;

public class LocationAdapter extends com.b.a.a.SelectableAdapter<Location> {

	private AdapterView.OnItemLongClickListener onItemLongClickListener;
	private AdapterView.OnItemClickListener onItemClickListener;

	public LocationAdapter(Context context, List<Location> locations) {
		super(context, null, locations, R.layout.item_download_location);
	}

	@Override
	protected void bindView(final View view, Location item, final int position) {
		SpannableString text = new SpannableString(item.path);
		int from = 0;
		int to = text.length();
		// For "/data/movies/", the text without the trailing slash is "/data/movies", its last
		// slash is at 5, so from=6 and to=12, which bolds "movies" but not the final slash.
		if (item.path.endsWith("/")) {
			String pathWithoutLastSlash = item.path.substring(0,
					item.path.length() - 1);
			int lastSlashAt = pathWithoutLastSlash.lastIndexOf('/');
			from = lastSlashAt + 1;
			to = item.path.length() - 1;
		} else {
			// For "/data/file", the last slash is at 5, so from=6 and to stays 10; a path with no
			// slash gives from=0, which bolds the whole path.
			int lastSlashAt = item.path.lastIndexOf('/');
			from = lastSlashAt + 1;
		}
		// For "/", the slash-less text is "", lastIndexOf gives -1, so from=0 and to=0, and the
		// range is widened to the whole path.
		if (from >= to) {
			from = 0;
			to = item.path.length();
		}
		text.setSpan(new StyleSpan(Typeface.BOLD), from, to,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(Color.BLACK),
				from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView) view.findViewById(R.id.text)).setText(text);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// There is no AdapterView here, so the parent is passed as null and the
					// position is also used as the id.
					onItemClickListener.onItemClick(null, view, position,
							position);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onItemLongClickListener != null) {
					onItemLongClickListener.onItemLongClick(null, view,
							position, position);
				}
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
