package com.meltelix.torrnado.ui.torrentlist.a;

import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.b.a.a.SelectableAdapter;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AppState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared base for the list rows: selection background and search highlighting.
 */
public abstract class TorrentAdapter extends SelectableAdapter<Torrent> {
	public TorrentAdapter(Fragment fragment, List<Torrent> data, int layoutId) {
		super(fragment.getActivity(), fragment, data, layoutId);
		setSelectionMode(SelectableAdapter.SelectionMode.MULTIPLE);
	}

	protected void setSelectionBackground(Torrent torrent, View view) {
		// A color is set in both cases, so an earlier selected color never remains on the view.
		if (isItemSelected(torrent)) {
			view.setBackgroundColor(AppObj.context.getResources().getColor(R.color.item_selected));
		} else {
			view.setBackgroundColor(AppObj.context.getResources().getColor(android.R.color.transparent));
		}
	}

	// shows the name with the words of the current search query highlighted
	protected void setHighlightedName(Torrent torrent, TextView nameView) {
		String query = AppState.getInstance().getSearchQuery();

		if (query != null) {
			// highlight the occurrences of the words in the query based on their positions

			SpannableStringBuilder nameBuilder = new SpannableStringBuilder(torrent.name);

			// split the query string into words
			String[] queryWords = query.split(" ");
			// convert the torrent name to lower case for comparison
			String lowercaseTorrentName = torrent.name.toLowerCase();

			// iterate over the words
			for (int i = 0; i < queryWords.length; i++) {
				// match this word to the entire name (regardless of position!)
				Pattern wordPattern = Pattern.compile(Pattern.quote(queryWords[i]));
				// Pattern.quote makes regex characters in the query match literally; "a.b" matches
				// only "a.b". Consecutive spaces yield empty words, which match with zero length
				// and add empty spans.
				Matcher wordMatcher = wordPattern.matcher(lowercaseTorrentName);

				// for each of the matching positions
				while (wordMatcher.find()) {
					// add a colored overlay
					nameBuilder.setSpan(
						new ForegroundColorSpan(AppObj.context.getResources().getColor(R.color.search_match_highlight)),
						wordMatcher.start(),
						wordMatcher.end(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE
					);
				}
			}

			// "assign" this Spannable back to the view as the name
			nameView.setText(nameBuilder);
		} else {
			// show the plain name
			nameView.setText(torrent.name);
		}
	}
}
