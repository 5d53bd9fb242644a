/*
 * Dialog that offers three actions: rate the app in the market, buy the pro version through
 * PurchaseManager, or email the developer. The rate button is hidden once PurchaseManager reports
 * the app as rated. Each action dismisses the dialog only when it actually started; if no app can
 * handle the intent, the failure is logged and the dialog stays open.
 */
package com.meltelix.torrnado.ui.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.PurchaseManager;

public class NagDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_nag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here, not in onCreateView, because the fragment's dialog exists by the
        // time the view is created.
        getDialog().setTitle(R.string.nag_dialog_title);

        bindButtons(view);
    }

    private void bindButtons(View view) {
        Button rateButton = (Button) view.findViewById(R.id.rateAppButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarketToRate();
            }
        });

        view.findViewById(R.id.buyProButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed right after starting the purchase, without waiting for its outcome.
                PurchaseManager.forActivity(getActivity()).startPurchase(getActivity());
                dismiss();
            }
        });

        view.findViewById(R.id.writeToDeveloperButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDeveloperEmail();
            }
        });

        // Once rated, the rate option is removed entirely (GONE), so the other buttons close the
        // gap.
        if (PurchaseManager.forActivity(getActivity()).isAppRated()) {
            rateButton.setVisibility(View.GONE);
        }
    }

    private void sendDeveloperEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient
        // goes in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});

        try {
            startActivity(intent);
            dismiss();
        } catch (ActivityNotFoundException e) {
            Logger.debug("Email app not found to contact developer", e);
        }
    }

    private void openMarketToRate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + AppObj.context.getPackageName()));
        try {
            startActivity(intent);
            // The app is marked rated only after the market activity launched, so a missing market
            // app leaves the flag unchanged.
            PurchaseManager.forActivity(getActivity()).markAppRated();
            dismiss();
        } catch (ActivityNotFoundException e) {
            Logger.debug("Market app not found to open app for rating", e);
        }
    }
}
