/*
 * Lists the stored accounts by name and server address. Tapping a row opens its edit form, and the
 * Add menu item opens a blank one. The accounts are reloaded from AccountManager on every
 * onResume, so the list reflects saves and deletes made in the detail form. onResume then shows
 * the list or the empty-state panel, or the error panel on SQLException; all three start hidden in
 * onCreateView. Detail forms replace this fragment in the shared container and are put on the back
 * stack, which is how AccountDetailsFragment returns here.
 */
package com.meltelix.torrnado.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.a.SelectableAdapter;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.ui.helper.ErrorHandler;

import java.sql.SQLException;
import java.util.List;

public class AccountListFragment extends Fragment {

    private ListView accountListView;
    private ViewGroup errorContainer;
    private View noItemsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);

        accountListView = view.findViewById(R.id.listView);
        errorContainer = view.findViewById(R.id.errorContainer);
        noItemsContainer = view.findViewById(R.id.noItemsContainer);

        // All three start hidden; onResume decides which one to show once the accounts have been
        // loaded.
        accountListView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        noItemsContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide keyboard if still shown
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        try {
            final List<Account> accounts = AccountManager.getInstance().getAccounts();
            if (accounts.size() > 0) {
                accountListView.setVisibility(View.VISIBLE);
                // Each row shows the account's name and its server address.
                accountListView.setAdapter(new SelectableAdapter<Account>(getActivity(), this, accounts, R.layout.item_account) {
                    @Override
                    protected void bindView(View view, Account account, int position) {
                        ((TextView)view.findViewById(R.id.item_account_name_textView)).setText(account.name);
                        ((TextView)view.findViewById(R.id.item_account_address_textView)).setText(account.server);

                    }
                });
                accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // accounts is final so this listener can index it, and the clicked
                        // position maps directly into the list given to the adapter. The
                        // transaction goes on the back stack, so the detail form comes back here
                        // by popping it.
                        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.account_fragment_container, new AccountDetailsFragment(accounts.get(position))).commit();
                    }
                });
            } else {
                noItemsContainer.setVisibility(View.VISIBLE);
            }
        }
        catch (SQLException e) {
            // Only the error panel is made visible here; the list and the empty-state panel keep
            // whatever visibility they already had.
            errorContainer.setVisibility(View.VISIBLE);
            ErrorHandler.handleException(getActivity(), e, errorContainer);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_add:
                // The no-argument constructor opens the form in create mode, on the back stack
                // just like the edit case.
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.account_fragment_container, new AccountDetailsFragment()).commit();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

}
