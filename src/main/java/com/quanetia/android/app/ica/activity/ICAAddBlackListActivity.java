/*
 * Form for adding a person to the blacklist or editing an entry already on it. When a "BlackList"
 * extra is present, the fields are filled from that entry's person; otherwise the activity
 * registers with EventBus and fills them from ID card reads. The ID card device is opened in
 * onResume and closed in onPause, so it is held only while the screen is in front. Confirm
 * validates the fields, copies them onto a Person, stores the card photo as a file and the
 * fingerprint as Base64, then updates or inserts the record and returns RESULT_OK on success.
 */
package com.quanetia.android.app.ica.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Blacklist;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.PersonDao;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.SoundHelper;
import com.quanetia.android.app.ica.utils.ValidationUtils;
import com.quanetia.android.biometric.device.idcard.IDCardEvent;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.common.gui.app.ZKActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ICAAddBlackListActivity extends ZKActivity {
    @BindView(R.id.iv_photo)
    ImageView ivPhoto;
    @BindView(R.id.et_user_name)
    EditText etUserName;
    @BindView(R.id.et_sex)
    EditText etSex;
    @BindView(R.id.et_nation)
    TextView etNation;
    @BindView(R.id.et_birthday)
    EditText etBirthday;
    @BindView(R.id.et_id_card)
    EditText evIdCard;
    @BindView(R.id.et_address)
    EditText etAddress;
    @BindView(R.id.et_government)
    EditText etGovernment;
    @BindView(R.id.et_validity_period)
    EditText etValidityPeriod;
    /**
     * The last card read, compared by ID so repeated success events for the same card are ignored;
     * a read failure clears it, so showing that card again counts as new.
     */
    private IDCardMetadata currentIDCardInfo;
    private Blacklist mBlacklist;

    /**
     * Raw card bytes used when confirming; in edit mode no card events are received, so these stay
     * null.
     */
    private byte[] photo;
    private byte[] fingerprint;

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_add_black_list);
        ButterKnife.bind(this);
        mBlacklist = (Blacklist) getIntent().getSerializableExtra("BlackList");
        if (mBlacklist != null) {
            // comes from blacklist management
            Person person = mBlacklist.getPerson();
            updatePersonInfo(person);
        } else {
            // read ID card from card reader
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ICABiometricDeviceLoader.getLoader().openIDCardDevice();
    }

    @Override
    public void onPause() {
        // release ID card device
        ICABiometricDeviceLoader.getLoader().closeIDCardDevice();
        super.onPause();
    }

    @OnClick(R.id.btn_confirm)
    public void onClick() {
        // Checks run in this order: name, ID number, ID format (either the CN or the PR format
        // passes), then gender; the first failure shows a toast and stops.
        if (TextUtils.isEmpty(etUserName.getText())) {
            Toast.makeText(this, R.string.str_name_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(evIdCard.getText())) {
            Toast.makeText(this, R.string.str_id_card_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ValidationUtils.validateIdentityNumberCN(evIdCard.getEditableText().toString())
                && !ValidationUtils.validateIdentityNumberPR(evIdCard.getEditableText().toString())) {
            Toast.makeText(this, R.string.ica_error_invalid_identity_number, Toast.LENGTH_SHORT).show();
            return;
        }
        Person mPerson;
        if (mBlacklist != null) {
            mPerson = mBlacklist.getPerson();
        } else {
            mPerson = new Person();
        }
        mPerson.setName(etUserName.getText().toString());
        mPerson.setIdentityNumber(evIdCard.getText().toString());
        // The text must equal the localized man or woman string exactly; anything else stops with
        // a toast, and nothing is saved even though name and ID are already set on the person
        // object.
        if (!TextUtils.isEmpty(etSex.getText())) {
            if (getString(R.string.str_man).equals(etSex.getText().toString())) {
                mPerson.setGender(Person.GENDER_MALE);
            } else if (getString(R.string.str_woman).equals(etSex.getText().toString())) {
                mPerson.setGender(Person.GENDER_FEMALE);
            } else {
                Toast.makeText(this, R.string.str_sex_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // An empty optional field leaves the person's existing value unchanged.
        if (!TextUtils.isEmpty(etNation.getText())) {
            mPerson.setNation(etNation.getText().toString());
        }
        if (!TextUtils.isEmpty(etBirthday.getText())) {
            mPerson.setBirthDate(etBirthday.getText().toString());
        }
        if (!TextUtils.isEmpty(etAddress.getText())) {
            mPerson.setAddress(etAddress.getText().toString());
        }
        if (!TextUtils.isEmpty(etGovernment.getText())) {
            mPerson.setIdcardAuthority(etGovernment.getText().toString());
        }
        if (!TextUtils.isEmpty(etValidityPeriod.getText())) {
            mPerson.setIdcardValidityTime(etValidityPeriod.getText().toString());
        }
        if (ValidationUtils.validateIdentityNumberPR(evIdCard.getEditableText().toString())) {
            // ADD CODE FOR FOREIGN PERSONS
            mPerson.setLicenseType("01");
        }

        // The photo is decoded by the ID card device and written to a path built from the identity
        // number. If decoding returns null, no photo is set. The bitmap is recycled once it has
        // been written.
        if (photo != null) {
            String avatarPath = ICAFileIOUtils.buildPersonAvatarPath(mPerson.getIdentityNumber());
            Bitmap photoBitmap = ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhoto(photo);
            if (photoBitmap != null) {
                ICAFileIOUtils.writeBitmap(avatarPath, photoBitmap);
                mPerson.setPhoto(avatarPath);
                photoBitmap.recycle();
            }
        }
        // If Base64 encoding runs out of memory, the fingerprint stays unset but the save still
        // goes ahead.
        if (fingerprint != null) {
            try {
                mPerson.setFingerprint(Base64.encodeToString(fingerprint, Base64.DEFAULT));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        BlacklistDao mBlacklistDao = new BlacklistDao(this);
        boolean result;
        try {
            // An edited entry is already listed: its person is saved in place.
            result = mBlacklist != null ? new PersonDao(this).update(mPerson) == 1 : mBlacklistDao.insert(this, mPerson);
        } catch (SQLException e) {
            result = false;
        }
        if (result) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * EventBus calls this on the posting thread by default, so all UI work below goes through
     * runOnUiThread.
     */
    @Subscribe
    public void onEvent(IDCardEvent idCardEvent) {
        switch (idCardEvent.getType()) {
            case IDCardEvent.EVENT_READ_IDCARD_SUCCESS:
                final IDCardMetadata idCardInfo = idCardEvent.getMetadata();
                // A read without metadata has nothing to show.
                if (idCardInfo != null && (currentIDCardInfo == null || !currentIDCardInfo.getId().equals(idCardInfo.getId()))) {
                    SoundHelper.playSound(this, R.raw.beep2);
                } else {
                    break;
                }
                currentIDCardInfo = idCardInfo;
                final Person person = Person.createNew(currentIDCardInfo);
                if (currentIDCardInfo.getPhotoLength() > 0) {
                    // Copies exactly the declared length, so a photo length of 1024 copies the
                    // first 1024 bytes; a length of 0 leaves the array from an earlier card in
                    // place.
                    photo = new byte[currentIDCardInfo.getPhotoLength()];
                    System.arraycopy(currentIDCardInfo.getPhotoData(), 0, photo, 0, photo.length);
                }
                if (currentIDCardInfo.getFpLength() > 0) {
                    fingerprint = new byte[currentIDCardInfo.getFpLength()];
                    System.arraycopy(currentIDCardInfo.getFpData(), 0, fingerprint, 0, fingerprint.length);
                }
                // update UI in the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePersonInfo(person);
                        // The card read here, as a removal may have cleared currentIDCardInfo since.
                        if (idCardInfo.getPhotoLength() > 0 && ivPhoto != null) {
                            // update avatar if exits
                            ivPhoto.setImageBitmap(ICABiometricDeviceLoader.getLoader().getIDCardDevice().decodePhoto(idCardInfo.getPhotoData()));
                        }
                    }
                });
                break;
            case IDCardEvent.EVENT_READ_IDCARD_FAILURE:
                currentIDCardInfo = null;
                break;
        }
    }

    private void updatePersonInfo(Person person) {
        etUserName.setText(person.getName());
        // Any gender other than male is shown as woman.
        etSex.setText(person.getGender() == Person.GENDER_MALE ? R.string.str_man : R.string.str_woman);
        etNation.setText(person.getNation());
        etBirthday.setText(person.getBirthDate());
        etAddress.setText(person.getAddress());
        etGovernment.setText(person.getIdcardAuthority());
        etValidityPeriod.setText(person.getIdcardValidityTime());
        evIdCard.setText(person.getIdentityNumber());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentIDCardInfo = null;
        EventBus.getDefault().unregister(this);
        photo = null;
        fingerprint = null;
    }
}
