/*
 * Shows the smart HTTP server's local IP, public IP and port as three rows in a RecyclerView, and
 * lets the port be edited. onCreate builds the rows from the intent's server item, or from the
 * current settings, binds ICACoreService, and starts a background lookup that later fills the
 * public IP row. Tapping the port row opens ICAEditServerPortActivity. Its result updates the row,
 * saves the port setting and asks the bound service to restart the server with the new port.
 * onDestroy cancels a lookup that has not finished and unbinds the service.
 */
package com.quanetia.android.app.ica.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICABackgroundServerAdapter;
import com.quanetia.android.app.ica.adapter.ICASmartHttpServerAdapter;
import com.quanetia.android.app.ica.adapter.OnRecyclerViewItemClickListener;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.NetworkUtils;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ICASmartHttpServerActivity extends ZKActivity implements OnRecyclerViewItemClickListener {

    /**
     * Positions in info follow the order in which onCreate adds the rows: 0 is the local IP, 1 the
     * public IP and 2 the port, so PORT_INDEX and PUBLIC_IP_ADDR_INDEX depend on that order.
     */
    private static final int PORT_INDEX = 2;
    private static final int ACCOUNT_INDEX = 3;
    private static final int PWD_INDEX = 4;
    private static final int PUBLIC_IP_ADDR_INDEX = 1;
    private RecyclerView recyclerView;
    private ICASmartHttpServerAdapter recyclerAdapter;

    /**
     * Kept so that onDestroy can cancel the public IP lookup.
     */
    private Future<?> getPublicIpTask;

    /**
     * Row list shared with the adapter. Each row is a map with "title" and "value" keys, and
     * updates change a row's value in place and then call refreshServerInfo.
     */
    private List<Map<String, Object>> info = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_other_background_server);
        ICABackgroundServerAdapter.BackgroundServerItem item =
                getIntent().getParcelableExtra("serverInfo");
        if (null == item) {
            // Fall back to an item built from the current device settings
            item = new ICABackgroundServerAdapter.BackgroundServerItem(ICABackgroundServerAdapter.BackgroundServerItem.TYPE_SMART_HTTP_SERVER,
                    getString(R.string.ica_smart_http_server),
                    SettingUtils.getLocalIpAddress(this),
                    SettingUtils.getHttpServerPort(this),
                    "admin",
                    "abc123");
        }
        // A list that is reused is cleared, so onCreate always ends with exactly three rows and
        // the index constants stay valid.
        if (null == info) {
            info = new ArrayList<>();
        }
        info.clear();
        Map<String, Object> localIpRow = new HashMap<>();
        localIpRow.put("title", getString(R.string.local_ip_addr));
        localIpRow.put("value", item.address);
        info.add(localIpRow);

        Map<String, Object> publicIpRow = new HashMap<>();
        publicIpRow.put("title", getString(R.string.public_ip_addr));
        // Stays empty until the background lookup returns, and stays empty for good if the lookup
        // yields null.
        publicIpRow.put("value", "");
        info.add(publicIpRow);

        Map<String, Object> portRow = new HashMap<>();
        portRow.put("title", getString(R.string.str_port));
        portRow.put("value", item.port);
        info.add(portRow);

        recyclerView = (RecyclerView) findViewById(R.id.setting_items);
        recyclerAdapter = new ICASmartHttpServerAdapter(this, info);
        recyclerAdapter.setOnRecyclerViewItemClickListener(this);
        recyclerView.setAdapter(recyclerAdapter);
        // serviceProvider is null until onServiceConnected runs, so a port change made before then
        // is saved but no restart is requested.
        bindService(new Intent(this, ICACoreService.class),
                connection, Service.BIND_AUTO_CREATE);

        // The lookup runs on its own thread because it goes to the network. Its result is applied
        // on the UI thread.
        // The executor is shut down at once: its thread ends after this one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getPublicIpTask =  executor.submit(new Runnable() {
            @Override
            public void run() {
                final String publicIpAddr = NetworkUtils.getPublicIpAddress();
                // The row is left alone if the lookup returned null or the activity is already
                // finishing or destroyed.
                if (null != publicIpAddr
                        && !ICASmartHttpServerActivity.this.isFinishing()
                        && !ICASmartHttpServerActivity.this.isDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (info != null) {
                                Map<String, Object> item = info.get(PUBLIC_IP_ADDR_INDEX);
                                item.put("value", publicIpAddr.trim());
                                info.set(PUBLIC_IP_ADDR_INDEX, item);
                                recyclerAdapter.refreshServerInfo(info);
                            }
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    @Override
    public void onItemClick(int position, Object o) {
        switch (position) {
            case PORT_INDEX:
                // Operator type 0 gets only a toast. Any other type opens the editor, and
                // String.valueOf turns the stored port value, whatever its type, into the string
                // extra.
                if (ICASharedPreferenceUtil.getOperatorType() == 0) {
                    Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, ICAEditServerPortActivity.class);
                    intent.putExtra("port", String.valueOf(info.get(PORT_INDEX).get("value")));
                    // Request code 4660 is the one checked in onActivityResult.
                    startActivityForResult(intent, 4660);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4660 && resultCode == RESULT_OK) {
            // The row and the restart use the returned text as it is. If the text is not a number,
            // parseInt throws, the stored setting keeps its old value and the exception is only
            // printed.
            String port = data.getStringExtra("port");
            Map<String, Object> item = info.get(PORT_INDEX);
            item.put("value", port);
            info.set(PORT_INDEX, item);
            recyclerAdapter.refreshServerInfo(info);
            try {
                SettingUtils.setHttpServerPort(this, Integer.parseInt(port));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (serviceProvider != null) {
                serviceProvider.rebootServer(port);
            }
        }
    }

    /**
     * Set when the service connects. onServiceDisconnected leaves it unchanged.
     */
    private ICACoreService serviceProvider;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceProvider = ((ICACoreService.IServiceBinder) iBinder).getIService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onDestroy() {
        // cancel(false) only stops a lookup that has not started yet. A lookup that is already
        // running still checks isFinishing and isDestroyed before it posts to the UI.
        if (null != getPublicIpTask && !getPublicIpTask.isDone()) {
            getPublicIpTask.cancel(false);
        }
        super.onDestroy();
        unbindService(connection);
    }
}
