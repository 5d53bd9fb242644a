/*
 * Shows a form for creating or editing one server account. onCreateView binds the fields, then
 * either fills them from an Account passed in the arguments bundle (edit mode) or starts a blank
 * Account with the current network name as SSID (create mode). While the user changes the client
 * type, the spinner listener fills in a default API path and port; in edit mode it skips the first
 * selection event. The Save menu item copies the fields back into the held Account, marks invalid
 * fields, stores the account through AccountManager, makes it the active account and leaves the
 * screen. Delete asks for confirmation first, and on SQLException either action shows an error
 * panel in place of the form.
 */
package com.meltelix.torrnado.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.NetworkNameProvider;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.AccountNetworkRule;
import com.meltelix.torrnado.bo.ClientType;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.ErrorHandler;
import com.meltelix.torrnado.ui.main.MainActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountDetailsFragment extends Fragment {

    /**
     * Bundle key under which the one-argument constructor stores the account and onCreateView
     * reads it back; an account under this key is what selects edit mode.
     */
    private final static String ARG_ACCOUNT = "ARG_ACCOUNT";

    private EditText nameEditText;
    private Spinner clientTypeSpinner;
    private EditText addressEditText;
    private EditText portEditText;
    private EditText apiPathEditText;
    private CheckBox allowUntrustedHttpsCheckBox;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText ssidEditText;
    private EditText networkRuleAddressEditText;
    private View contentContainer;
    private ViewGroup errorContainer;

    /**
     * The account being edited or created. saveAccount overwrites its form fields on this same
     * object and never touches its id, so an edited account is stored under the id it came with.
     */
    private Account account;
    /**
     * Client type last applied by the spinner listener. It is null until the first handled
     * selection, and the listener uses it to tell whether the port field still holds the previous
     * type's default.
     */
    private ClientType clientType;
    /**
     * True only when an Account came in the arguments. It makes the spinner listener ignore its
     * first event, so the loaded values are not overwritten with type defaults.
     */
    private boolean editMode;


    /**
     * Leaves the arguments unset, which onCreateView and onCreateOptionsMenu both treat as create
     * mode; the framework also uses this constructor when it re-creates the fragment.
     */
    public AccountDetailsFragment() {
    }

    /**
     * The account goes into the arguments bundle rather than a field, so it is still there when
     * the fragment is re-created; putSerializable requires Account to be Serializable.
     */
    public AccountDetailsFragment(Account account) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ACCOUNT, account);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, the Save and Delete items from onCreateOptionsMenu are not added to
        // the menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_account_details, container, false);
        // The views must be bound before showAccount or fillDefaultSsid write into them.
        bindViews(view);

        // A missing arguments bundle and a null account entry both lead to create mode.
        Account accountArg = null;
        if (getArguments() != null) {
            accountArg = (Account)getArguments().getSerializable(ARG_ACCOUNT);
        }
        if (accountArg != null) {
            account = accountArg;
            editMode = true; // mode when editing existing account. It is used in server client type spinner handling
            showAccount(account);
        } else {
            account = new Account(); // create mode
            fillDefaultSsid();
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide keyboard if still shown
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Pre-fills the network rule SSID with the name NetworkNameProvider reports for the current
     * network, or leaves it empty when no name is reported.
     */
    private void fillDefaultSsid() {
        String ssid = NetworkNameProvider.getInstance().getNetworkName();
        ssidEditText.setText(ssid == null ? "" : ssid);
    }

    /**
     * Looks up every form view. Each text field that validateAccount can mark gets a watcher that
     * clears the mark as soon as the user types. It also fills the client type spinner and
     * installs the listener that applies the per-type defaults.
     */
    private void bindViews(final View view) {
        contentContainer = view.findViewById(R.id.contentContainer);
        errorContainer = view.findViewById(R.id.errorContainer);
        // The error panel starts hidden and is shown only when storing or deleting throws
        // SQLException.
        errorContainer.setVisibility(View.GONE);
        nameEditText = view.findViewById(R.id.account_details_name_editText);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clientTypeSpinner = view.findViewById(R.id.account_details_type_spinner);

        String[] clientTypeNames = getResources().getStringArray(R.array.account_details_client_types);
        List<String> clientTypeNamesAdjusted =  new ArrayList<String>(Arrays.asList(clientTypeNames));
        clientTypeNamesAdjusted.remove(1); // the second client type is not offered
        clientTypeNames = clientTypeNamesAdjusted.toArray(new String[0]);
        // The position chosen in this spinner is later used as an index into ClientType.values(),
        // both by the listener below and by saveAccount.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, clientTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientTypeSpinner.setAdapter(adapter);

        clientTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The flag is kept in the spinner's tag. It stays null until the skipped first
                // event in edit mode sets it to TRUE, after which every event is handled.
                Boolean clientTypeInitialized = (Boolean)parent.getTag();
                if (!editMode || clientTypeInitialized != null) {
                    ClientType newClientType = ClientType.values()[position];
                    // The API path is replaced on every handled type change, even if the user has
                    // edited it.
                    apiPathEditText.setText(newClientType.defaultApiPath);
                    // The port is replaced only when no type has been applied yet or the field
                    // still shows the outgoing type's default. For example, if the outgoing
                    // default is 8080 and the field reads 8080, the new default is written; a
                    // typed 9000 stays. formatOptionalInt turns a null default into "", so an
                    // empty field matches a type that has no default port.
                    if (AccountDetailsFragment.this.clientType == null || portEditText.getText().toString().equals(formatOptionalInt(AccountDetailsFragment.this.clientType.defaultPort))) {
                        portEditText.setText(formatOptionalInt(newClientType.defaultPort));
                    }
                    // This is recorded after the comparison above, because the comparison needs
                    // the outgoing type.
                    AccountDetailsFragment.this.clientType = newClientType;
                } else {
                    // OnItemSelected() is always executed after screen is shown.
                    // To not replace already existing values with default ones, we need a flag for recognizing if it's
                    // automatic event after screen show, or it's real user action.
                    parent.setTag(Boolean.TRUE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addressEditText = view.findViewById(R.id.account_details_address_editText);
        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addressEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        portEditText = view.findViewById(R.id.account_details_port_editText);
        portEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                portEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        apiPathEditText = view.findViewById(R.id.account_details_apipath_editText);
        apiPathEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                apiPathEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        allowUntrustedHttpsCheckBox = view.findViewById(R.id.account_details_allowuntrustedhttps_checkBox);
        usernameEditText = view.findViewById(R.id.account_details_username_editText);
        passwordEditText = view.findViewById(R.id.account_details_password_editText);
        ssidEditText = view.findViewById(R.id.accountDetailsNetworkRuleSsid);
        ssidEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ssidEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        networkRuleAddressEditText = view.findViewById(R.id.accountDetailsNetworkRuleAddress);
        networkRuleAddressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                networkRuleAddressEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Copies the stored account into the fields. The form has a single SSID and address pair, so
     * only the first network rule is shown. With no rules, the SSID falls back to the current
     * network name and the rule address stays empty.
     */
    private void showAccount(Account account) {
        nameEditText.setText(account.name);
        // The client type's id is used as the spinner position, so the code relies on ids lining
        // up with positions in the spinner's list.
        clientTypeSpinner.setSelection(account.clientType.id);
        addressEditText.setText(account.server);
        apiPathEditText.setText(account.serverApiPath);
        portEditText.setText(String.valueOf(account.serverPort));
        allowUntrustedHttpsCheckBox.setChecked(account.allowNotTrustedCertificate);
        usernameEditText.setText(account.userName);
        passwordEditText.setText(account.password);
        if (account.networkRules != null && !account.networkRules.isEmpty()) {
            AccountNetworkRule networkRule = account.networkRules.iterator().next();
            ssidEditText.setText(networkRule.ssId);
            networkRuleAddressEditText.setText(networkRule.address);
        } else {
            fillDefaultSsid();
        }
    }

    /**
     * Formats a possibly null default as field text, with null becoming an empty string. The
     * spinner listener formats both sides of its port comparison this same way.
     */
    private String formatOptionalInt(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_details, menu);

        if (getArguments() == null) { // create mode -> remove "Delete" option
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            deleteItem.setVisible(false);
            deleteItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true reports the item as handled; only items not listed here go to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveAccount();
                break;
            case R.id.menu_delete:
                confirmDelete();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;

    }

    /**
     * Reads every field into the held Account before validating. A failed validation therefore
     * leaves the object holding the entered values, and only an account that passes is stored.
     */
    private void saveAccount() {

        // Name, address and API path are trimmed, so input made only of whitespace counts as empty
        // in validation.
        account.name = nameEditText.getText().toString().trim();
        account.clientType = ClientType.values()[clientTypeSpinner.getSelectedItemPosition()];
        account.server = addressEditText.getText().toString().trim();
        try {
            // Empty or non-numeric text, and numbers too large for an int, all end up as 0, which
            // validateAccount reports as unfilled.
            account.serverPort = Integer.parseInt(portEditText.getText().toString());
        } catch (NumberFormatException e) {
            account.serverPort = 0; // will be validated later
        }
        account.serverApiPath = apiPathEditText.getText().toString().trim();
        account.allowNotTrustedCertificate = allowUntrustedHttpsCheckBox.isChecked();
        account.userName = usernameEditText.getText().toString(); // userName is not trimmed
        account.password = passwordEditText.getText().toString(); // password is not trimmed
        // The rule list is rebuilt on each save, so the account ends up with at most one rule and
        // loses any others it had.
        account.networkRules = new ArrayList<AccountNetworkRule>();
        String ssid = ssidEditText.getText().toString().trim();
        String networkRuleAddress = networkRuleAddressEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(ssid) && !networkRuleAddress.equalsIgnoreCase("http://") && !networkRuleAddress.equalsIgnoreCase("https://") && !TextUtils.isEmpty(networkRuleAddress)) {
            account.networkRules.add(new AccountNetworkRule(ssid, networkRuleAddress));
        }

        // On failure the marked fields stay on screen and nothing is stored.
        if (validateAccount(account)) {
            try {
                AccountManager accountManager = AccountManager.getInstance();
                accountManager.saveAccount(account);

                AppState appState = AppState.getInstance();
                Account activeAccount = appState.getActiveAccount();
                // AppState is re-initialized only when the saved account is not the one already
                // active; saving the active account only sets it again.
                if (activeAccount == null || !activeAccount.id.equals(account.id)) {
                    appState.initialize();
                }
                appState.setActiveAccount(account);

                // Called before leaving this screen, so the call has happened before MainActivity
                // is resumed.
                MainActivity.resetFragmentOnResume();
                CenteredToast.makeCenteredToast(getActivity(), R.string.account_details_account_saved, Toast.LENGTH_SHORT).show();

                // The screen is left only after a successful store. On SQLException the error
                // panel replaces the form and the fragment stays.
                popBackOrFinish();
            }
            catch (SQLException e) {
                errorContainer.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.INVISIBLE);
                ErrorHandler.handleException(getActivity(), e, errorContainer);
            }
        }
    }

    /**
     * Runs every check rather than stopping at the first failure, so each invalid field gets its
     * mark in one pass. It clears the marks on fields that pass and returns false if any check
     * failed.
     */
    private boolean validateAccount(Account account) {
        AccountManager accountManager = AccountManager.getInstance();
        boolean result = true;
        if (account.name.equals("")) {
            nameEditText.setError(getString(R.string.account_details_error_unfilled));
            result = false;
        } else {
            nameEditText.setError(null);
        }

        // serverValid, portValid and apiPathValid together decide whether the whole-address check
        // further down runs.
        boolean serverValid = false;
        if (account.server.equals("")) {
            addressEditText.setError(getString(R.string.account_details_error_unfilled));
            result = false;
        } else if (!accountManager.isValidUrl(account.server)) {
            addressEditText.setError(getString(R.string.account_details_error_invalid));
            result = false;
        } else {
            addressEditText.setError(null);
            serverValid = true;
        }

        boolean portValid = false;
        // 0 is also what saveAccount stores for text it cannot parse. A port above 65535, the
        // largest TCP port number, is reported as invalid.
        if (account.serverPort == 0) {
            portEditText.setError(getString(R.string.account_details_error_unfilled));
            result = false;
        } else if (account.serverPort > 65535) {
            portEditText.setError(getString(R.string.account_details_error_invalid));
            result = false;
        } else {
            portEditText.setError(null);
            portValid = true;
        }

        boolean apiPathValid = false;
        if (account.serverApiPath.equals("") || !serverValid) { // don't check url unless server is valid.
            apiPathEditText.setError(null);
            apiPathValid = true;
        } else if (!accountManager.isValidUrl(account.server + account.serverApiPath)) {
            apiPathEditText.setError(getString(R.string.account_details_error_invalid));
            result = false;
        } else {
            apiPathEditText.setError(null);
            apiPathValid = true;
        }

        // The whole-address check runs only after all three address parts pass. A failure is shown
        // on the address field.
        if (serverValid && portValid && apiPathValid && !accountManager.isValidServerUrl(this.account)) {
            addressEditText.setError(getString(R.string.account_details_error_invalid));
            result = false;
        }

        // The rule address mark is cleared up front because the branch below only ever sets it.
        // With no rule, the field stays unmarked.
        networkRuleAddressEditText.setError(null);
        if (account.networkRules.size() > 0) {
            // saveAccount adds at most one rule, so checking the first one covers the whole list.
            AccountNetworkRule networkRule = account.networkRules.iterator().next();
            if (!accountManager.isValidUrl(networkRule.address)) {
                networkRuleAddressEditText.setError(getString(R.string.account_details_error_invalid));
                result = false;
            }
        }

        return result;
    }

    /**
     * The account is deleted only from the positive button; Cancel just dismisses the dialog.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.account_details_delete_title)
                .setMessage(R.string.account_details_delete_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.account_details_delete_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The reset call comes before the delete is attempted, so it has
                            // already happened even if deleteAccount throws.
                            MainActivity.resetFragmentOnResume();
                            AccountManager.getInstance().deleteAccount(account);
                            popBackOrFinish();
                            CenteredToast.makeCenteredToast(getActivity(), R.string.account_details_delete_completed, Toast.LENGTH_SHORT).show();
                        }
                        catch (SQLException e) {
                            errorContainer.setVisibility(View.VISIBLE);
                            contentContainer.setVisibility(View.INVISIBLE);
                            ErrorHandler.handleException(getActivity(), e, errorContainer);
                        }
                    }
                })
                .show();
    }

    /**
     * Goes back to the list when this form was pushed onto the back stack by AccountListFragment.
     * When AccountsActivity opened the form directly, there is no back stack entry, so the whole
     * activity finishes.
     */
    private void popBackOrFinish() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) { // if there are fragments to go back to -> go back to them
            fm.popBackStack();
        }
        else { // go back to main activity
            getActivity().finish();
        }
    }
}
