/*
 * Re-exports layout and view resource ids from the generated R class as public constants, grouped
 * in two nested classes, so code such as SelectableAdapter refers to ResourceIds.LayoutIds and
 * ResourceIds.ViewIds rather than to R directly. Each field copies the matching R value, so the
 * names on the right must keep matching the resource files or the class will not compile.
 */
package com.b.a;

public final class ResourceIds {

	/**
	 * Layout resources for LayoutInflater.inflate; SelectableAdapter inflates
	 * boadapter_list_item_with_header with a null parent.
	 */
	public static final class LayoutIds {

		public static final int holo_dialog_list_item_view = R.layout.holo_dialog_list_item_view;
		public static final int holo_dialog_list_view = R.layout.holo_dialog_list_view;
		public static final int holo_dialog_progress_view = R.layout.holo_dialog_progress_view;
		public static final int holo_dialog_view = R.layout.holo_dialog_view;
		public static final int pull_to_action_layout = R.layout.pull_to_action_layout;
		/**
		 * SelectableAdapter wraps rows in this layout when a header provider is set. It must
		 * contain the two ViewGroups boadapter_list_item_header and boadapter_list_item_content.
		 */
		public static final int boadapter_list_item_with_header = R.layout.boadapter_list_item_with_header;

	}

	/**
	 * View ids for findViewById inside the layouts above.
	 */
	public static final class ViewIds {

		public static final int holo_dilaog_list_item_text = R.id.holo_dilaog_list_item_text;

		public static final int holo_dialog_listview = R.id.holo_dialog_listview;

		public static final int dialog_progressParent = R.id.dialog_progressParent;

		public static final int message = R.id.message;
		public static final int progress = R.id.progress;
		public static final int topPanel = R.id.topPanel;
		public static final int customPanel = R.id.customPanel;
		public static final int buttonPanel = R.id.buttonPanel;
		public static final int parentPanel = R.id.parentPanel;
		public static final int contentPanel = R.id.contentPanel;
		public static final int custom = R.id.custom;
		public static final int scrollView = R.id.scrollView;
		public static final int titleText = R.id.titleText;
		public static final int titleDividerTop = R.id.titleDividerTop;
		public static final int titleIcon = R.id.titleIcon;
		public static final int titleDividerBottom = R.id.titleDividerBottom;
		public static final int buttonDividerTop = R.id.buttonDividerTop;
		public static final int negativeButton = R.id.negativeButton;
		public static final int negativeButtonDivider = R.id.negativeButtonDivider;
		public static final int neutralButton = R.id.neutralButton;
		public static final int neutralButtonDivider = R.id.neutralButtonDivider;
		public static final int postiveButton = R.id.postiveButton;

		public static final int pullToActionView = R.id.pullToActionView;
		public static final int pullToActionProgressBar = R.id.pullToActionProgressBar;
		public static final int pullToActionImage = R.id.pullToActionImage;
		public static final int pullToActionTextView = R.id.pullToActionTextView;

		public static final int title_template = R.id.title_template;
		/**
		 * SelectableAdapter adds its HeaderProvider's inflated header layout into this ViewGroup,
		 * and sets the header to GONE when isHeaderVisible returns false.
		 */
		public static final int boadapter_list_item_header = R.id.boadapter_list_item_header;
		/**
		 * SelectableAdapter adds the inflated row layout here once, then rebinds it through
		 * bindView on every getView call.
		 */
		public static final int boadapter_list_item_content = R.id.boadapter_list_item_content;


	}

}
