/*
 * Edits one numeric parameter chosen by the FLAG extra (binocular distance, driving length, range
 * detection or photo-eye distance) and returns it under RANGE. setValue reads the flag and the
 * initial value and sets the input type, hint and static bounds. setListener then attaches the
 * float watcher for range detection and the integer watcher for the others. While the user types,
 * the watchers pull values above the maximum back down; on save, values below the minimum are
 * rejected before the result is returned.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICABinocularDistanceActivity extends ZKActivity{

	@BindView(R.id.et_range)
	EditText etRange;
	/**
	 * These extra keys serve both for the incoming request and for the returned result.
	 */
	public static final String FLAG = "flag";
	public static final String RANGE = "range";
	private int fromFlag;

	private static final int MIN_BINOCULAR_DISTANCE = 18;
	private static final int MAX_BINOCULAR_DISTANCE = 480;

	private static final int MIN_DRIVING_LENGTH = 0;
	private static final int MAX_DRIVING_LENGTH = 10;

	private static final float MIN_RANGE_DETECTION = 0.3f;
	private static final float MAX_RANGE_DETECTION = 1.2f;

	private static final int MIN_PHOTO_EYE_DISTANCE = 18;
	private static final int MAX_PHOTO_EYE_DISTANCE = 36;

	/**
	 * These are static, so all instances share them. Range detection and an unknown flag leave
	 * them at the previous screen's values, or at 0, and this class never sets them to -1.
	 */
	private static int rangStart;
	private static int rangEnd;

	@Override
	public void onCreate(Bundle savedInsanceState){
		super.onCreate(savedInsanceState);
		setContentView(R.layout.ica_activity_binocular_distance);
		ButterKnife.bind(this);
		setToolbarRightText(R.string.str_save);
		setValue();
		setListener();
	}

	private TextWatcher integerTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Acts only when the edit starts past the digit count of rangEnd, which means the old
			// text is already longer than the maximum; with rangEnd 480 that is an edit at
			// position 4 or later. The old text is then clamped into rangStart..rangEnd, and
			// setText re-enters these watchers.
			if(start > String.valueOf(rangEnd).length() && rangStart != -1  && rangEnd != -1){
				int num = Integer.parseInt(s.toString());
				String a;
				if(num > rangEnd){
					a = String.valueOf(rangEnd);
					etRange.setText(a);
				}else if(num < rangStart){
					a = String.valueOf(rangStart);
					etRange.setText(a);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s == null || s.equals("") || rangStart == -1 || rangEnd == -1) return;
			int num = 0;
			try {
				num = Integer.parseInt(s.toString());
			}catch (NumberFormatException e){

			}
			// Only the upper bound is enforced while typing, so partial input below the minimum,
			// such as 2 on the way to 20, is left alone. With rangEnd 36, typing 40 becomes 36.
			// Text that fails to parse leaves num at 0 and is not changed.
			if(num > rangEnd){
				etRange.setText(String.valueOf(rangEnd));
			}
		}
	};

	private TextWatcher floatTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Acts once the edit position is past the second character. An old value of 0 is left
			// alone; any other value is clamped into 0.3..1.2.
			if(start > 1){
				float num = Float.parseFloat(s.toString());
				String a;
				if(num == 0) return;
				if(num > MAX_RANGE_DETECTION){
					a = String.valueOf(MAX_RANGE_DETECTION);
					etRange.setText(a);
				}else if(num < MIN_RANGE_DETECTION){
					a = String.valueOf(MIN_RANGE_DETECTION);
					etRange.setText(a);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s == null || s.equals("")) return;
			float num = 0;
			try {
				num = Float.parseFloat(s.toString());
			}catch (NumberFormatException e){

			}
			// Typing 2 gives 2.0, which is above 1.2, so the text becomes 1.2. Values below 0.3
			// are left for the save check.
			if(num > MAX_RANGE_DETECTION){
				etRange.setText(String.valueOf(MAX_RANGE_DETECTION));
			}
		}
	};

	/**
	 * Reads fromFlag, so onCreate calls setValue before this.
	 */
	private void setListener(){
		if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_RANGE_DETECTION){
			etRange.addTextChangedListener(floatTextWatcher);
		}else{
			etRange.addTextChangedListener(integerTextWatcher);
		}
	}

	private void setValue(){
		fromFlag = getIntent().getIntExtra(FLAG, -1);
		// For range detection the caller sends a float, so getIntExtra returns the default -1, and
		// the float branch below fills the field instead.
		if(getIntent().getIntExtra(RANGE, -1) != -1)
			etRange.setText(getIntent().getIntExtra(RANGE, -1) + "");
		if(fromFlag == ICAParameterSettingActivity.PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE){
			rangStart = MIN_BINOCULAR_DISTANCE;
			rangEnd = MAX_BINOCULAR_DISTANCE;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_DRIVING_LENGTH){
			etRange.setHint(R.string.str_input_driving_length);
			rangStart = MIN_DRIVING_LENGTH;
			rangEnd = MAX_DRIVING_LENGTH;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_RANGE_DETECTION){
			etRange.setHint(R.string.str_input_range_detection);
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if(getIntent().getFloatExtra(RANGE, -1) != -1)
				etRange.setText(getIntent().getFloatExtra(RANGE, -1) + "");
		}else if(fromFlag == ICAParameterSettingActivity.PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE){
			etRange.setHint(R.string.str_photo_eye_distance_range);
			rangStart = MIN_PHOTO_EYE_DISTANCE;
			rangEnd = MAX_PHOTO_EYE_DISTANCE;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// Selecting the prefilled text makes the first keystroke replace it.
		etRange.selectAll();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Binocular distance gets no title change here.
		if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_DRIVING_LENGTH){
			onTitleChanged(getString(R.string.ica_parameter_setting_driving_length), 0);
		}else if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_RANGE_DETECTION){
			onTitleChanged(getString(R.string.ica_parameter_setting_range_detection), 0);
		}else if(fromFlag == ICAParameterSettingActivity.PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE){
			onTitleChanged(getString(R.string.ica_parameter_setting_idcard_photo_eye_distance), 0);
		}
	}

	@OnClick(R.id.tv_save)
	public void onClick(){
		// Empty text does nothing, and the screen stays open. Each flag's check rejects a value
		// below its minimum, clears the field and shows the range hint; for example, a binocular
		// distance of 12 is below 18 and is refused.
		if(!TextUtils.isEmpty(etRange.getText())){
			if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_DRIVING_LENGTH){
				if(Integer.valueOf(etRange.getText().toString()) < 0){
					Toast.makeText(this, R.string.str_input_driving_length, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == ICAParameterSettingActivity.PARAMETER_SETTING_ITEM_BINOCULAR_DISTANCE) {
				if (Integer.valueOf(etRange.getText().toString()) < MIN_BINOCULAR_DISTANCE) {
					Toast.makeText(this, R.string.str_binocular_distance_range, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_RANGE_DETECTION){
				// "." alone is no number: it is rejected as a value below the range.
				if(".".equals(etRange.getText().toString()) || Float.valueOf(etRange.getText().toString()) < MIN_RANGE_DETECTION){
					Toast.makeText(this, R.string.str_input_range_detection, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == ICAParameterSettingActivity.PARAMETER_SETTING_ITEM_PHOTO_EYE_DISTANCE){
				if(Integer.valueOf(etRange.getText().toString()) < MIN_PHOTO_EYE_DISTANCE){
					Toast.makeText(this, R.string.str_photo_eye_distance_range, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			// Range detection returns a Float extra and every other flag an Integer, so the caller
			// has to read RANGE with the matching type.
			Intent mIntent = new Intent();
			if(fromFlag == ICADeviceManagementActivity.PARAMETER_SETTING_ITEM_RANGE_DETECTION){
				mIntent.putExtra(RANGE, Float.valueOf(etRange.getText().toString()));
			}else{
				mIntent.putExtra(RANGE, Integer.valueOf(etRange.getText().toString()));
			}
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}
}
