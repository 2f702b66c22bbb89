/*
 * Lists the CA or other server's URL, port and account as three rows read from SettingUtils.
 * Tapping a row opens the matching editor activity for a result, unless the operator type is 0. A
 * successful result updates that row's map, refreshes the adapter and saves the new value back
 * through SettingUtils.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICASmartHttpServerAdapter;
import com.quanetia.android.app.ica.adapter.OnRecyclerViewItemClickListener;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICAOtherBackgroundServerActivity extends ZKActivity implements OnRecyclerViewItemClickListener {

    /**
     * There is one request code per editable row, and onActivityResult checks it against the
     * result code.
     */
    private static final int REQUEST_CODE_EDIT_URL = 100;
    private static final int REQUEST_CODE_EDIT_PORT = 101;
    private static final int REQUEST_CODE_EDIT_ACCOUNT = 102;

    /**
     * These indices match the order in which onCreate adds rows to info.
     */
    private static final int URL_INDEX = 0;
    private static final int PORT_INDEX = 1;
    private static final int ACCOUNT_INDEX = 2;

    private ICASmartHttpServerAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    /**
     * Each row is a map with a "title" label and a "value" holding the current setting.
     */
    private List<Map<String, Object>> info = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_other_background_server);

        // The screen title depends on whether CA mode is enabled in the device config.
        if( DeviceConfig.isCAEnabled() ){
            setTitle(R.string.str_ca_server);
        } else {
            setTitle(R.string.str_other_server);
        }

        if( null == info ){
            info = new ArrayList<Map<String, Object>>();
        }
        // Clearing keeps onCreate from adding duplicate rows if the list already holds entries.
        info.clear();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", getString(R.string.str_url));
        map.put("value", SettingUtils.getCaServerUrl(this));
        info.add(map);

        map = new HashMap<String, Object>();
        map.put("title", getString(R.string.str_port));
        map.put("value", SettingUtils.getCaServerPort(this));
        info.add(map);

        map = new HashMap<String, Object>();
        map.put("title", getString(R.string.str_account));
        map.put("value", SettingUtils.getCaAccount(this));
        info.add(map);

        recyclerView = (RecyclerView) findViewById(R.id.setting_items);
        recyclerAdapter = new ICASmartHttpServerAdapter(this, info);
        recyclerAdapter.setOnRecyclerViewItemClickListener(this);
        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void onItemClick(int position, Object obj) {
        // Operator type 0 may not edit anything.
        if (ICASharedPreferenceUtil.getOperatorType() == 0) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else if (position == URL_INDEX) {
            Intent intent = new Intent(this, ICAEditServerUrlActivity.class);
            // String.valueOf passes the value as text; a null value becomes "null".
            intent.putExtra("url", String.valueOf(info.get(URL_INDEX).get("value")));
            startActivityForResult(intent, REQUEST_CODE_EDIT_URL);
        } else if (position == PORT_INDEX) {
            Intent intent = new Intent(this, ICAEditServerPortActivity.class);
            intent.putExtra("port", String.valueOf(info.get(PORT_INDEX).get("value")));
            startActivityForResult(intent, REQUEST_CODE_EDIT_PORT);
        } else if (position == ACCOUNT_INDEX) {
            Intent intent = new Intent(this, ICAEditAccountActivity.class);
            intent.putExtra("account", String.valueOf(info.get(ACCOUNT_INDEX).get("value")));
            startActivityForResult(intent, REQUEST_CODE_EDIT_ACCOUNT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor leaves both the row and the stored
        // setting unchanged.
        if (requestCode == REQUEST_CODE_EDIT_URL && resultCode == RESULT_OK) {
            String url = data.getStringExtra("url");

            Map<String, Object> map = info.get(URL_INDEX);
            map.put("value", url);
            info.set(URL_INDEX, map);
            recyclerAdapter.refreshServerInfo(info);
            SettingUtils.setCaServerUrl(this, url);
        } else if (requestCode == REQUEST_CODE_EDIT_PORT && resultCode == RESULT_OK) {
            String port = data.getStringExtra("port");

            Map<String, Object> map = info.get(PORT_INDEX);
            map.put("value", port);
            info.set(PORT_INDEX, map);
            recyclerAdapter.refreshServerInfo(info);
            // The row always shows the returned text, but it is saved only if it parses as an int.
            // For example, "8080" is stored, while "80a" is displayed and only prints a stack
            // trace.
            try {
                SettingUtils.setCaServerPort(this, Integer.parseInt(port));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_EDIT_ACCOUNT && resultCode == RESULT_OK) {
            String account = data.getStringExtra("account");

            Map<String, Object> map = info.get(ACCOUNT_INDEX);
            map.put("value", account);
            info.set(ACCOUNT_INDEX, map);
            recyclerAdapter.refreshServerInfo(info);
            SettingUtils.setCaAccount(this, account);
        }
    }
}
