/*
 * Base screen for single-choice options. A subclass sets the title and fills items and selectIndex
 * in setValue; the list is then built from them, and confirm hands the chosen index back to the
 * caller. The order in onCreate matters: setValue must run before initRecycleView, because the
 * adapter is built from items and selectIndex at that moment.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICAParameterSettingAdapter;
import com.quanetia.android.app.ica.model.ICAParameterSettingItemList;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public abstract class ICAParameterSettingOptionActivity extends ZKActivity {

    @BindView(R.id.iv_bg)
    ImageView ivBg;
    @BindView(R.id.tv_option_title)
    TextView optionTitleView;
    @BindView(R.id.rv_face_similarity)
    RecyclerView rvFaceSimilarity;

    /**
     * Both fields must be filled in by the subclass's setValue. selectIndex defaults to 0, so the
     * first option is preselected unless the subclass changes it.
     */
    protected String[] items; // options list
    protected int selectIndex = 0;
    private ICAParameterSettingAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_parameter_setting_option);
        ButterKnife.bind(this);
        setOptionTitle(optionTitleView);
        setValue();
        initRecycleView();
    }

    public abstract void setValue() ;

    public abstract void setOptionTitle(TextView titleView) ;

    private void initRecycleView() {
        rvFaceSimilarity.setLayoutManager(new LinearLayoutManager(this));
        rvFaceSimilarity.setHasFixedSize(true);
        rvFaceSimilarity.setItemAnimator(new DefaultItemAnimator());
        // The adapter tracks the selection as the user taps rows; onClick reads it back from the
        // adapter instead of from selectIndex.
        mAdapter = new ICAParameterSettingAdapter(this, ICAParameterSettingItemList.getParameterSettingCategoryList(items, selectIndex));
        rvFaceSimilarity.setAdapter(mAdapter);
    }

    @OnClick(R.id.ib_option_confirm)
    public void onClick() {
        // Operators other than type 2 get a toast, and the screen stays open without setting any
        // result.
        if (ICASharedPreferenceUtil.getOperatorType() != 2) {
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }

        // The selected index is returned in the result intent's flags
        Intent mIntent = new Intent();
        mIntent.setFlags(mAdapter.getSelectIndex());
        // RESULT_OK is required, because the calling screen ignores every other result code.
        setResult(RESULT_OK, mIntent);
        finish();
    }

}
