/*
 * A toolbar that, after each layout pass of the base toolbar, walks its own view tree and strips
 * the text transformation from every text view, so titles and menu labels keep the letter case of
 * their text.
 */
package com.meltelix.torrnado.ui.torrentlist;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoCapsToolbar extends Toolbar {

	public NoCapsToolbar(Context context) {
		super(context);
	}

	public NoCapsToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoCapsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	// Clears the text transformation (e.g. all caps) on every text view below the given view.
	private void removeAllCaps(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				removeAllCaps(vg.getChildAt(i));
			}
		}
		else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTransformationMethod(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// This runs after super.onLayout on every layout pass, so text views that the toolbar adds
		// or rebuilds during that pass are reached too.
		removeAllCaps(this);
	}

}
