/*
 * Shows the stored blacklist entries in a vertical RecyclerView and lets an operator of type 2
 * open the add screen. onCreate binds the views and creates the DAO before initRecycleView,
 * because the adapter is built from that DAO's queryAll. When the add screen comes back with
 * RESULT_OK under REQUEST_CODE, the whole table is queried again and handed to the adapter's
 * refresh.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICABlackListAdapter;
import com.quanetia.android.app.ica.db.bean.Blacklist;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.sql.SQLException;
import java.util.ArrayList;

public class ICABlackListActivity extends ZKActivity {

    /**
     * Request code for the add screen; onActivityResult reloads only when this code arrives
     * together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 1;

    private ICABlackListAdapter mAdapter;

    @BindView(R.id.rv_black_list)
    RecyclerView rvBlackList;

    /**
     * Created once in onCreate and used both for the first load and for every reload after an add.
     */
    private BlacklistDao mBlacklistDao;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_black_list);
        ButterKnife.bind(this);
        setToolbarRightBg(R.drawable.ico_add_user);
        mBlacklistDao = new BlacklistDao(this);
        initRecycleView();
    }

    private void initRecycleView() {
        rvBlackList.setLayoutManager(new LinearLayoutManager(this));
        rvBlackList.setHasFixedSize(true);
        rvBlackList.setItemAnimator(new DefaultItemAnimator());
        try {
            // The first load happens synchronously during onCreate, so the list is filled before
            // the screen first appears.
            mAdapter = new ICABlackListAdapter(this, mBlacklistDao.queryAll());
        } catch (SQLException e) {
            e.printStackTrace();
            // An empty list, so that a later refresh has an adapter to fill.
            mAdapter = new ICABlackListAdapter(this, new ArrayList<Blacklist>());
        }
        rvBlackList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick(R.id.rll_toolbar_right)
    public void onClick() {

        // Any operator type other than 2 gets a no-permission toast and no navigation.
        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(ICABlackListActivity.this, ICAAddBlackListActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            try {
                // Re-reads every row instead of appending the new entry, so the list matches the
                // table; if the query throws, the list already shown stays as it was.
                mAdapter.refresh(mBlacklistDao.queryAll());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }
}
