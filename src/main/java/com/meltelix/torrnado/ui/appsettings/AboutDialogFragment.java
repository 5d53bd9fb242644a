/*
 * Builds the about dialog with three parts: a contact text whose HTML links can be tapped, the
 * installed version name, and a line reading pro or free. The status is set once while the dialog
 * is built and again whenever the purchase listener gets a result. The listener is created in
 * onCreateDialog, which DialogFragment calls before onCreateView, so it already exists when
 * onCreateView registers it; onDestroyView removes it again. Each time the dialog resumes it calls
 * onBillingConnected on the activity's PurchaseManager.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.torrnado.AppConfig;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.PurchaseManager;

public class AboutDialogFragment extends DialogFragment {
    private TextView statusTextView;
    private PurchaseManager.PurchaseListener proListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView contactTextView = view.findViewById(R.id.contactTextView2);
        statusTextView = view.findViewById(R.id.proTextView);
        // LinkMovementMethod makes taps on the links produced by Html.fromHtml open them; without
        // it the links would render but not respond.
        contactTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contactTextView.setText(Html.fromHtml(getString(R.string.about_contact_2)));
        contactTextView.setClickable(true);

        // Kept as is if the package lookup fails; in a debuggable build it then reads "Failed to
        // get version dev".
        String appVersion = "Failed to get version";
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            com.app.log.Logger.info("Failed to get version name", exception);
        }
        // For example a version name "abc" becomes "abc dev".
        if (AppConfig.debuggable) appVersion += " dev";
        ((TextView) view.findViewById(R.id.versionTextView)).setText(appVersion);

        // A null listener on the positive button still closes the dialog on tap, because
        // AlertDialog dismisses itself after a button press.
        builder.setTitle(R.string.about_title)
                .setView(view)
                .setPositiveButton(R.string.about_close_button, null);

        // Must run after statusTextView is assigned above, since updateProStatus writes to it.
        updateProStatus();
        proListener = new PurchaseManager.PurchaseListener(getActivity(), this) {

            @Override
            public void onResult(Boolean result) {
                updateProStatus();
            }
        };
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        PurchaseManager.forActivity(getActivity()).onBillingConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Added here and removed in onDestroyView(), so the listener lives exactly as long as the dialog's
        // view.
        PurchaseManager.forActivity(getActivity()).addPurchaseListener(proListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        PurchaseManager.forActivity(getActivity()).removePurchaseListener(proListener);
        super.onDestroyView();
    }

    private void updateProStatus() {
        // Boolean.TRUE.equals treats a null result the same as false, so an unknown state shows
        // the free text.
        boolean isPro = Boolean.TRUE.equals(PurchaseManager.isPurchased());
        if (isPro) {
            statusTextView.setText(R.string.about_status_pro);
        } else {
            statusTextView.setText(R.string.about_status_free);
        }
    }
}
