/*
 * Manages the operator with role 1, shown in the sl_user_super swipe row. The row is visible only
 * while OperatorDao reports that role, and the toolbar add icon only while it does not. Adding
 * opens registration with identity 1; on success the row is shown and the add button is hidden.
 * Deleting asks for confirmation, removes the role and reverses both changes. Only operator type 2
 * may add or delete. A swipe listener and a global layout listener together keep the row open
 * across layout passes.
 */
package com.quanetia.android.app.ica.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.google.zxing.activity.CaptureActivity;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAUserManagementActivity extends ZKActivity {

    @BindView(R.id.sl_user_super)
    SwipeLayout slUserSuper;

    private OperatorDao mOperatorDao;
    public static final int REQUEST_CODE = 100;
    /**
     * True once the user starts opening the swipe row and false once it starts closing. The layout
     * listener reads it to reopen the row after each relayout.
     */
    private boolean isOpenSwipeLayout;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_user_management);
        ButterKnife.bind(this);
        mOperatorDao = new OperatorDao(this);
        // Both visibility choices come from the same role-1 query, so the add icon and the row are
        // shown in opposite cases.
        if (!mOperatorDao.queryRoleExist(1)) {
            setToolbarRightBg(R.drawable.ico_add_user);
        }
        slUserSuper.addSwipeListener(simpleSwipeListener);
        slUserSuper.getViewTreeObserver().addOnGlobalLayoutListener(swipeGlobalLayoutListener);
        slUserSuper.setVisibility(mOperatorDao.queryRoleExist(1) ? View.VISIBLE : View.GONE);
    }


    @OnClick({R.id.lly_toolbar_right, R.id.tv_superuser_del})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lly_toolbar_right:
                // Operator type 2 is required both to add and to delete. Any other type gets a
                // toast and nothing changes.
                if (ICASharedPreferenceUtil.getOperatorType() != 2) {
                    Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent mIntent = new Intent(ICAUserManagementActivity.this, ICARegisterActivity.class);
                mIntent.putExtra("fromUserMgr", true);
                mIntent.putExtra("identity", 1);
                // The registration result returns to onActivityResult under REQUEST_CODE.
                startActivityForResult(mIntent, REQUEST_CODE);

                startActivity(new Intent(this, CaptureActivity.class));
                break;
            case R.id.tv_superuser_del:
                if (ICASharedPreferenceUtil.getOperatorType() != 2) {
                    Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                ZKCustomDialogUtils.cancelTry();
                ICAAlertDialog.Builder alertDialog = new ICAAlertDialog.Builder(ICAUserManagementActivity.this);
                alertDialog.setTitle(getString(R.string.str_user_del_title));
                alertDialog.setMessage(getString(R.string.str_user_del_content));
                // Only the positive button changes data: it deletes role 1, hides the row and
                // restores the add icon. The negative button just closes the dialog.
                alertDialog.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOperatorDao.deleteRole(1);
                        slUserSuper.setVisibility(View.GONE);
                        setToolbarRightBg(R.drawable.ico_add_user);
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // Cleared so that the layout listener does not force the newly shown row open.
            isOpenSwipeLayout = false;
            slUserSuper.setVisibility(View.VISIBLE);
            setToolbarRightBgGone();
        }
    }

    private SimpleSwipeListener simpleSwipeListener = new SimpleSwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            isOpenSwipeLayout = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            isOpenSwipeLayout = false;
        }
    };

    // Keeps the swipe layout open across layout passes
    private ViewTreeObserver.OnGlobalLayoutListener swipeGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isOpenSwipeLayout) {
                // open(false) opens the row without animation, so repeated layout passes do not
                // replay the swipe.
                slUserSuper.open(false);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Both listeners are removed before super.onDestroy, so the view tree observer stops
        // calling into this activity.
        slUserSuper.removeSwipeListener(simpleSwipeListener);
        slUserSuper.getViewTreeObserver().removeOnGlobalLayoutListener(swipeGlobalLayoutListener);
        super.onDestroy();
    }
}
