/*
 * Binds each server setting to a list row showing its name and value, and tints the rows the
 * adapter holds as selected. ServerSettingsActivity uses that selection to mark settings changed
 * since the last load.
 */
package com.meltelix.torrnado.ui.serversettings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.b.a.a.SelectableAdapter;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.ServerSetting;

import java.util.List;

public class ServerSettingAdapter extends SelectableAdapter<ServerSetting> {

    public ServerSettingAdapter(Context context, Fragment fragment, List<ServerSetting> settings) {
        super(context, fragment, settings, R.layout.item_server_setting);
    }

    @Override
    protected void bindView(View view, ServerSetting serverSetting, int position) {
        TextView name = view.findViewById(R.id.serverSettingNameTextView);
        TextView value = view.findViewById(R.id.serverSettingValueTextView);

        // A setting without a key renders as an empty row.
        if (serverSetting.key != null) {
            name.setText(serverSetting.name);
            // displayValue, which EditSettingDialog sets for booleans, wins over the raw value;
            // otherwise the value is shown through String.valueOf.
            if (serverSetting.displayValue != null){
                value.setText(String.valueOf(serverSetting.displayValue));
            } else {
                value.setText(String.valueOf(serverSetting.value));
            }
        } else {
            name.setText("");
            value.setText("");
        }

        // Highlight changed settings
        View mainContainer = view.findViewById(R.id.mainContainer);
        // Both branches set the background, so a row never keeps a colour from an earlier bind.
        if (isItemSelected(serverSetting)) {
            mainContainer.setBackgroundColor(AppObj.context.getResources().getColor(R.color.item_selected));
        } else {
            mainContainer.setBackgroundColor(AppObj.context.getResources().getColor(android.R.color.transparent));
        }
    }
}
