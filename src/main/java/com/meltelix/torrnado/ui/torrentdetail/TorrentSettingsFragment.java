/*
 * Shows a torrent's settings (download folder, queue position, peer and speed limits, priority,
 * seed ratio and idle limits) and records the user's edits in shared change objects. bindDetails
 * stores the torrent's details and the change objects, then fills the views. Each listener writes
 * its parsed value into the changes and then calls refreshFields. That runs clearUnchangedFields,
 * which resets to null any change equal to the torrent's current value, and colours each view by
 * whether its change is still set. populateFields shows a pending change where there is one and
 * the torrent's value otherwise; prepareSave normalizes the folder path and writes the final
 * values back into the views.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.log.Logger;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLimitMode;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.bo.TorrentPriority;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.ui.helper.DefaultLocationHelper;

import java.lang.reflect.Field;
import java.util.HashSet;

public class TorrentSettingsFragment extends TorrentDetailPage {

	private EditText downloadDirEdit;
	private CheckBox moveCheckBox;
	private EditText queuePositionEdit;
	private EditText peerLimitEdit;

	private CheckBox honorLimitsCheck;
	private CheckBox downloadLimitActiveCheck;
	private EditText downloadLimitEdit;
	private CheckBox uploadLimitActiveCheck;
	private EditText uploadLimitEdit;

	private Spinner prioritySpinner;
	private Spinner ratioModeSpinner;
	private EditText ratioLimitEdit;
	private Spinner idleModeSpinner;
	private EditText idleLimitEdit;

	/**
	 * Shared with the hosting TorrentDetailsActivity, which hands out these objects in
	 * onActivityCreated; bindDetails may replace them. A null field means no pending edit.
	 */
	TorrentChanges changes;
	TorrentLocationChanges locationChanges;
	private DefaultLocationHelper locationPicker;
	private TorrentDetails details;

	private void addListeners() {

		// Setting text from code also fires these listeners, so populateFields records values here
		// too; clearUnchangedFields then drops the ones that match the torrent.
		downloadDirEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				locationChanges.downloadDir = value;
				// Runs before updateEnabledStates so that typing the original folder back resets
				// downloadDir to null and disables the move box in the same pass.
				clearUnchangedFields();
				updateEnabledStates();
			}
		});
		moveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A plain listener, so toggling it neither refreshes highlights nor gets reset by
				// clearUnchangedFields.
				locationChanges.moveFromPreviousDir = isChecked;

			}
		});

		queuePositionEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				// Empty or non-numeric text reaches here as 0 from parseInt and stays a change
				// unless the torrent's value is also 0.
				changes.queuePosition = parseInt(value);
			}
		});
		peerLimitEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				changes.peerLimit = parseInt(value);
			}
		});

		honorLimitsCheck.setOnCheckedChangeListener(new CheckedListener() {
			@Override
			public void onChecked(boolean isChecked) {
				changes.honorSessionLimits = isChecked;
			}
		});
		downloadLimitActiveCheck.setOnCheckedChangeListener(new CheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				changes.isDownloadLimitActive = isChecked;
				updateEnabledStates();
			}

		});
		uploadLimitActiveCheck.setOnCheckedChangeListener(new CheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				changes.isUploadLimitActive = isChecked;
				updateEnabledStates();
			}

		});

		downloadLimitEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				changes.downloadLimitInKbPerSec = parseInt(value);
			}
		});

		uploadLimitEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				changes.uploadLimitInKbPerSec = parseInt(value);
			}
		});

		prioritySpinner.setOnItemSelectedListener(new SpinnerSelectionListener() {
			@Override
			public void onPositionSelected(int position) {
				// Positions follow the priority array: 0 high, 1 normal, 2 low. Any other position
				// falls back to normal, the same mapping populateFields uses in reverse.
				switch (position) {
				case 0:
					changes.brandwidthPriority = TorrentPriority.HIGH;
					break;

				case 2:
					changes.brandwidthPriority = TorrentPriority.LOW;
					break;

				case 1:
				default:
					changes.brandwidthPriority = TorrentPriority.NORMAL;
					break;
				}
			}
		});

		ratioModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener() {
			@Override
			public void onPositionSelected(int position) {
				// Mode positions are 0 global, 1 custom, 2 unlimited; updateEnabledStates enables
				// the ratio edit only for custom.
				switch (position) {
				case 0:
					changes.seedRatioMode = TorrentLimitMode.GLOBAL;
					break;

				case 2:
					changes.seedRatioMode = TorrentLimitMode.UNLIMITED;
					break;

				case 1:
				default:
					changes.seedRatioMode = TorrentLimitMode.CUSTOM;
					break;
				}
				updateEnabledStates();
			}
		});

		ratioLimitEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				changes.seedRatioLimit = parseDouble(value);
			}
		});

		idleModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener() {
			@Override
			public void onPositionSelected(int position) {
				switch (position) {
				case 0:
					changes.seedIdleMode = TorrentLimitMode.GLOBAL;
					break;

				case 2:
					changes.seedIdleMode = TorrentLimitMode.UNLIMITED;
					break;

				case 1:
				default:
					changes.seedIdleMode = TorrentLimitMode.CUSTOM;
					break;
				}
				updateEnabledStates();
			}
		});

		idleLimitEdit.addTextChangedListener(new TextListener() {
			@Override
			public void onTextValue(String value) {
				changes.seedIdleLimitInMinutes = parseInt(value);
			}
		});
	}

	private void initData() {
		populateFields(false);
		refreshFields();
		updateEnabledStates();
		// Created after the fields are filled. It starts at the torrent's current folder and does
		// not offer a default location.
		locationPicker = new DefaultLocationHelper(getActivity(), this, downloadDirEdit)
				.setLocation(new Location(details.downloadDir)).setOfferDefaultLocation(false);

	}

	/* Resets every change that equals the torrent's current value to null */
	final void clearUnchangedFields() {
		// Without details there is nothing to compare against, so every change is kept.
		if (details != null) {
			if (TextUtils.equals(locationChanges.downloadDir, details.downloadDir)) {
				locationChanges.downloadDir = null;
			}
			try {
				// Pairs each field declared on the changes class with a public field of the same
				// name on details; getField also finds inherited public fields. Changes fields
				// with no match are skipped through the ignored NoSuchFieldException.
				Field[] currentTorrentChangesFields = changes.getClass().getDeclaredFields();
				Class<?> detailsClass = details.getClass();
				for (int i = 0; i < currentTorrentChangesFields.length; i++) {
					Field field = currentTorrentChangesFields[i];
					Field correspondingDetailsField = null;
					try {
						correspondingDetailsField = detailsClass.getField(field.getName());

					} catch (NoSuchFieldException e) {
						// No need to take care of this
					}
					if (correspondingDetailsField != null) {
						Object changeValue = field.get(changes);
						if (changeValue != null) {
							Object originalValue = correspondingDetailsField.get(details);
							// Compares with equals on the boxed values, so the types must match as
							// well, since Integer 5 and Long 5 are not equal. For example, a
							// peerLimit change of 50 on a torrent whose peerLimit is 50 is reset
							// to null.
							if (changeValue.equals(originalValue)) {
								field.set(changes, null);
							}
						}
					}
				}

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

		}
	}

	final void updateEnabledStates() {
		downloadLimitEdit.setEnabled(downloadLimitActiveCheck.isChecked());
		uploadLimitEdit.setEnabled(uploadLimitActiveCheck.isChecked());

		// Enabled only while a different folder is pending, which relies on clearUnchangedFields
		// having reset an unchanged folder to null.
		moveCheckBox.setEnabled(locationChanges.downloadDir != null);

		// Position 1 is custom in the limit-mode array; global and unlimited take no value, so
		// their edits stay disabled.
		ratioLimitEdit.setEnabled(ratioModeSpinner.getSelectedItemPosition() == 1);
		idleLimitEdit.setEnabled(idleModeSpinner.getSelectedItemPosition() == 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_torrent_details_settings, container, false);
		bindViews(v);
		addListeners();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Assumes the host is a TorrentDetailsActivity; with any other host the cast throws.
		TorrentDetailsActivity tda = (TorrentDetailsActivity) getActivity();
		changes = tda.getTorrentChanges();
		locationChanges = tda.getLocationChanges();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only once bindDetails has supplied details. forceUpdate rewrites every edit even
		// when its parsed value already matches.
		if (details != null) {
			populateFields(true);
			refreshFields();
		}
	}

	private void bindViews(View v) {
		downloadDirEdit = v.findViewById(R.id.downloadDirInput);
		moveCheckBox = v.findViewById(R.id.moveCheckBox);

		honorLimitsCheck = v.findViewById(R.id.honorSessionLimitsCheckBox);
		queuePositionEdit = v.findViewById(R.id.queuePositionEditText);
		peerLimitEdit = v.findViewById(R.id.peerLimitEditText);

		downloadLimitActiveCheck = v.findViewById(R.id.isDownloadLimitActiveCheckBox);
		downloadLimitEdit = v.findViewById(R.id.downloadLimitEditText);
		uploadLimitActiveCheck = v.findViewById(R.id.isUploadLimitActiveCheckBox);
		uploadLimitEdit = v.findViewById(R.id.uploadLimitEditText);

		prioritySpinner = v.findViewById(R.id.prioritySpinner);
		prioritySpinner.setAdapter(new HighlightingSpinnerAdapter(getActivity(),
				R.array.torrent_detais_settings_priority_values));

		ratioModeSpinner = v.findViewById(R.id.ratioLimitModeSpinner);
		ratioModeSpinner.setAdapter(new HighlightingSpinnerAdapter(getActivity(),
				R.array.torrent_detais_settings_limit_modes));
		ratioLimitEdit = v.findViewById(R.id.ratioLimitEditText);
		idleModeSpinner = v.findViewById(R.id.idleLimitModeSpinner);
		idleModeSpinner.setAdapter(new HighlightingSpinnerAdapter(getActivity(),
				R.array.torrent_detais_settings_limit_modes));
		idleLimitEdit = v.findViewById(R.id.idleLimitEditText);
	}

	private void populateFields(boolean forceUpdate) {
		// Each edit shows the pending change if set, otherwise the torrent's value.
		setEditValue(downloadDirEdit, locationChanges.downloadDir, details.downloadDir, forceUpdate);

		setEditValue(queuePositionEdit, changes.queuePosition, details.queuePosition, forceUpdate);
		setEditValue(peerLimitEdit, changes.peerLimit, details.peerLimit, forceUpdate);

		setCheckValue(honorLimitsCheck, changes.honorSessionLimits, details.honorSessionLimits);
		setCheckValue(downloadLimitActiveCheck, changes.isDownloadLimitActive, details.isDownloadLimitActive);
		setEditValue(downloadLimitEdit, changes.downloadLimitInKbPerSec, details.downloadLimitInKbPerSec,
				forceUpdate);
		setCheckValue(uploadLimitActiveCheck, changes.isUploadLimitActive, details.isUploadLimitActive);
		setEditValue(uploadLimitEdit, changes.uploadLimitInKbPerSec, details.uploadLimitInKbPerSec,
				forceUpdate);

		setEditValue(ratioLimitEdit, changes.seedRatioLimit, details.seedRatioLimit, forceUpdate);
		setEditValue(idleLimitEdit, changes.seedIdleLimitInMinutes, details.seedIdleLimitInMinutes,
				forceUpdate);

		TorrentPriority currentPriority = details.brandwidthPriority;
		TorrentPriority selectedPriority = changes.brandwidthPriority != null ? changes.brandwidthPriority
				: currentPriority;
		// Keep these positions in step with the switches in addListeners, or a shown selection
		// would record a different value.
		switch (selectedPriority) {
		case HIGH:
			prioritySpinner.setSelection(0);
			break;

		case LOW:
			prioritySpinner.setSelection(2);
			break;

		case NORMAL:
		default:
			prioritySpinner.setSelection(1);
			break;
		}

		TorrentLimitMode ratioMode = details.seedRatioMode;
		TorrentLimitMode selectedRatioMode = changes.seedRatioMode != null ? changes.seedRatioMode : ratioMode;
		switch (selectedRatioMode) {
		case GLOBAL:
			ratioModeSpinner.setSelection(0);
			break;
		case UNLIMITED:
			ratioModeSpinner.setSelection(2);
			break;
		case CUSTOM:
		default:
			ratioModeSpinner.setSelection(1);
			break;
		}

		TorrentLimitMode idleMode = details.seedIdleMode;
		TorrentLimitMode selectedIdleMode = changes.seedIdleMode != null ? changes.seedIdleMode : idleMode;
		switch (selectedIdleMode) {
		case GLOBAL:
			idleModeSpinner.setSelection(0);
			break;
		case UNLIMITED:
			idleModeSpinner.setSelection(2);
			break;
		case CUSTOM:
		default:
			idleModeSpinner.setSelection(1);
			break;
		}

	}

	private void refreshFields() {
		if (details != null) {
			clearUnchangedFields();

			// Highlighting reads the values left after clearing, so only values that differ from
			// the torrent are coloured.
			setTextHighlight(downloadDirEdit, locationChanges.downloadDir);
			setTextHighlight(honorLimitsCheck, changes.honorSessionLimits);
			setTextHighlight(queuePositionEdit, changes.queuePosition);
			setTextHighlight(peerLimitEdit, changes.peerLimit);
			setTextHighlight(downloadLimitActiveCheck, changes.isDownloadLimitActive);
			setTextHighlight(downloadLimitEdit, changes.downloadLimitInKbPerSec);
			setTextHighlight(uploadLimitActiveCheck, changes.isUploadLimitActive);
			setTextHighlight(uploadLimitEdit, changes.uploadLimitInKbPerSec);

			setSpinnerHighlight(prioritySpinner, changes.brandwidthPriority);
			setSpinnerHighlight(ratioModeSpinner, changes.seedRatioMode);
			setTextHighlight(ratioLimitEdit, changes.seedRatioLimit);
			setSpinnerHighlight(idleModeSpinner, changes.seedIdleMode);
			setTextHighlight(idleLimitEdit, changes.seedIdleLimitInMinutes);
		}
	}

	private void setTextHighlight(TextView textView, Object value) {
		textView.setTextColor(value == null ? getResources().getColorStateList(R.color.text_primary) : getResources()
				.getColorStateList(R.color.value_changed));

	}

	private void setSpinnerHighlight(Spinner spinner, Object value) {
		HighlightingSpinnerAdapter adapter = (HighlightingSpinnerAdapter) spinner.getAdapter();
		adapter.setHighlighted(value != null);
	}

	/**
	 * setText fires the TextListener, so skipping equal values avoids recording them again and
	 * rewriting text the user is typing.
	 */
	private void setEditValue(EditText v, Object value, Object defaultValue, boolean forceUpdate) {
		String val = value != null ? String.valueOf(value) : String.valueOf(defaultValue);
		String currentText = v.getText().toString();
		if (defaultValue instanceof Number) {
			// Numbers are compared by parsed value. With a ratio limit of 2.0 and the edit showing
			// "2", both parse to 2.0, so the text is left alone. Empty text counts as 0.
			if (forceUpdate || parseDouble(val) != parseDouble(currentText)) {
				v.setText(val);
			}
		} else {
			if (forceUpdate || !currentText.equals(val)) {
				v.setText(val);
			}
		}
	}

	private void setCheckValue(CheckBox v, Boolean value, Boolean defaultValue) {
		// A pending change takes precedence over the torrent's value.
		v.setChecked(value == null ? defaultValue : value);
	}

	/**
	 * Empty or unparseable text yields 0; a parse failure is only logged.
	 */
	private int parseInt(String s) {
		int result = 0;
		if (!s.isEmpty()) {
			try {
				result = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				Logger.verbose("Failed to parse as number", e);
			}
		}
		return result;
	}

	/**
	 * Follows the same rules as parseInt for decimals: "1.5" gives 1.5, while "" or unparseable
	 * text gives 0.
	 */
	private double parseDouble(String s) {
		double result = 0;
		if (!s.isEmpty()) {
			try {
				result = Double.valueOf(s);
			} catch (NumberFormatException e) {
				Logger.verbose("Failed to parse as number", e);
			}
		}
		return result;
	}

	@Override
	public void bindDetails(TorrentDetails details, TorrentChanges torrentChanges,
			TorrentLocationChanges locationChanges, HashSet<TorrentFileChanges> fileChanges) {
		// Stored before initData, since populateFields and the location picker read it.
		this.details = details;
		this.changes = torrentChanges;
		this.locationChanges = locationChanges;
		initData();
	}

	@Override
	public void prepareSave() {
		super.prepareSave();
		// Normalized before the forced repopulation, so the edit shows the path that will be
		// saved.
		locationChanges.downloadDir = TorrentUtils.getInstance().normalizePath(locationChanges.downloadDir);
		populateFields(true);
	}

	/**
	 * Drops the first selection event, which a spinner can report without any user action; later
	 * events record the position and refresh the highlights.
	 */
	abstract class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
		/* The first selection event is ignored */
		private boolean skipInitial = true;

		public abstract void onPositionSelected(int position);

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (skipInitial) {
				skipInitial = false;
			} else {
				onPositionSelected(position);
				refreshFields();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	abstract class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		public abstract void onChecked(boolean isChecked);

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onChecked(isChecked);
			refreshFields();
		}
	}

	abstract class TextListener implements TextWatcher {
		public abstract void onTextValue(String value);

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Acts only after the text has changed, and passes the whole text rather than the edited
		 * range.
		 */
		@Override
		public final void afterTextChanged(Editable s) {
			onTextValue(s.toString());
			refreshFields();
		}
	}
}
