/*
 * Shows the stored details of one recorded event, found by the id passed in the launching intent.
 * The activity loads the event and the person attached to it, and fills the bound text views with
 * that person's card fields. It loads the event picture into the photo view when one is recorded.
 * The event's bar-code string is split into a list, whose size is shown as a count and whose
 * entries are listed in a vertical RecyclerView. With no id in the intent, the activity closes
 * before any lookup.
 */
package com.quanetia.android.app.ica.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICABarCodeAdapter;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.util.List;

public class ICAEventDetailActivity extends ZKActivity {

    /**
     * Intent extra key for the event id, read as a long; callers must put a long under this key.
     */
    public static final String EVENT_ID="event_id";

    @BindView(R.id.iv_photo)
    ImageView ivPhoto;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.tv_sex)
    TextView tvSex;
    @BindView(R.id.tv_nation)
    TextView tvNation;
    @BindView(R.id.tv_birthday)
    TextView tvBirthday;
    @BindView(R.id.tv_address)
    TextView tvAddress;
    @BindView(R.id.tv_id_card)
    TextView tvIdCard;
    @BindView(R.id.tv_government)
    TextView tvGovernment;
    @BindView(R.id.tv_validity_period)
    TextView tvValidityPeriod;
    @BindView(R.id.tv_barcode_size)
    TextView tvBarCodeSize;
    @BindView(R.id.rv_bar_code)
    RecyclerView rvBarCode;

    private Events mEvents;
    private EventsDao mEventsDao;
    private ICABarCodeAdapter mCodeAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_event_detail);
        ButterKnife.bind(this);
        // Runs after ButterKnife.bind, because it writes into the bound views.
        setValue();
    }

    private void setValue()
    {
        mEventsDao=new EventsDao(this);
        // -1 is the "missing" default, so an intent without the extra is routed to finish().
        long eventId=getIntent().getLongExtra(EVENT_ID,-1);
        // finish() does not stop this method, so the lookup sits in the else branch to keep it
        // from running without a valid id.
        if(eventId==-1){
            finish();
        }else{
            mEvents=mEventsDao.filterByEventId(eventId);
            tvUserName.setText(mEvents.getPerson().getName());
            // Picks a string resource id, not text: any gender value other than GENDER_MALE shows
            // the woman label.
            tvSex.setText(mEvents.getPerson().getGender()==Person.GENDER_MALE?R.string.str_man:R.string.str_woman);
            tvNation.setText(mEvents.getPerson().getNation());
            tvBirthday.setText(mEvents.getPerson().getBirthDate());
            tvAddress.setText(mEvents.getPerson().getAddress());
            tvIdCard.setText(mEvents.getPerson().getIdentityNumber());
            tvGovernment.setText(mEvents.getPerson().getIdcardAuthority());
            // With no picture path the photo view keeps whatever the layout gives it.
            if(mEvents.getPicture()!=null){
                // The picture field holds a file reference; its bytes are read here and handed to
                // Glide, which decodes them into the view.
                byte[] bytes= ICAFileIOUtils.readImageBytes(mEvents.getPicture());
                Glide.with(this).load(bytes).into(ivPhoto);
            }
            List<String> barCode=ICACommonUtil.splitToList(mEvents.getBarCode(),",");
            tvValidityPeriod.setText(mEvents.getPerson().getIdcardValidityTime());
            // Concatenated to a String because TextView.setText(int) would treat a bare int as a
            // resource id; three codes show "3".
            tvBarCodeSize.setText("" + barCode.size());
            initRecycleView(barCode);
        }
    }

    private void initRecycleView(List<String> barCode) {
        rvBarCode.setLayoutManager(new LinearLayoutManager(this));
        // The list size does not change after the adapter is set, so a fixed size is allowed.
        rvBarCode.setHasFixedSize(true);
        rvBarCode.setItemAnimator(new DefaultItemAnimator());
        mCodeAdapter = new ICABarCodeAdapter(this, barCode);
        rvBarCode.setAdapter(mCodeAdapter);
    }
}
