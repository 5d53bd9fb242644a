/*
 * Placeholder screen shown when no account exists: its single button opens AccountsActivity with
 * EXTRA_CREATE_ACCOUNT set to true. Once the host activity is created, it resets the action bar to
 * the launcher name and clears any subtitle left by a previous screen.
 */
package com.meltelix.torrnado.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.ui.account.AccountsActivity;

public class NoAccountsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_accounts, container, false);
        view.findViewById(R.id.no_accounts_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AccountsActivity.class)
                        .putExtra("EXTRA_CREATE_ACCOUNT", true));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity with a support action bar; onActivityCreated
        // runs after the activity's action bar is set up.
        final ActionBar actionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.app_launcher_name);
        actionBar.setSubtitle(null);
    }
}
