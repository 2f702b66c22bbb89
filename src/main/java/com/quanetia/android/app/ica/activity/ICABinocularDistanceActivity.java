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

/**
 * Edits one number whose bounds depend on the FLAG extra: 2 → 18..480, 102 → 0..10, 103 → decimal
 * 0.3..1.2, 5 → 18..36. The value is returned in the RANGE extra.
 */
public class ICABinocularDistanceActivity extends ZKActivity{

	@BindView(R.id.et_range)
	EditText etRange;
	public static final String FLAG = "flag";
	public static final String RANGE = "range";
	private int fromFlag;

	private static final int MIN_MARK = 18;
	private static final int MAX_MARK = 480;

	private static final int MIN_MARK2 = 0;
	private static final int MAX_MARK2 = 10;

	private static final float MIN_MARK3 = 0.3f;
	private static final float MAX_MARK3 = 1.2f;

	private static final int MIN_MARK4 = 18;
	private static final int MAX_MARK4 = 36;

	/**
	 * These are static, so they keep values set by an earlier instance; setValue assigns them only
	 * for flags 2, 102 and 5.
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
			// Clamps only when the edit starts past the digit count of rangEnd. For example, with
			// rangEnd 480 the edit must start after index 3.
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
			// Only the upper bound is enforced while typing, so a partial "1" on the way to "18"
			// is not forced up. Unparsable text leaves num at 0, and nothing changes.
			if(s == null || s.equals("") || rangStart == -1 || rangEnd == -1) return;
			int num = 0;
			try {
				num = Integer.parseInt(s.toString());
			}catch (NumberFormatException e){

			}
			if(num > rangEnd){
				etRange.setText(String.valueOf(rangEnd));
			}
		}
	};

	private TextWatcher floatTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// 0 is ignored so that typing "0." is not forced up to 0.3 before the user finishes.
			if(start > 1){
				float num = Float.parseFloat(s.toString());
				String a;
				if(num == 0) return;
				if(num > MAX_MARK3){
					a = String.valueOf(MAX_MARK3);
					etRange.setText(a);
				}else if(num < MIN_MARK3){
					a = String.valueOf(MIN_MARK3);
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
			if(num > MAX_MARK3){
				etRange.setText(String.valueOf(MAX_MARK3));
			}
		}
	};

	private void setListener(){
		// 103 is the only flag that takes a decimal value.
		if(fromFlag == 103){
			etRange.addTextChangedListener(floatTextWatcher);
		}else{
			etRange.addTextChangedListener(integerTextWatcher);
		}
	}

	private void setValue(){
		fromFlag = getIntent().getIntExtra(FLAG, -1);
		// The integer RANGE extra is shown only when it is not -1; for flag 103 the float extra is
		// read below.
		if(getIntent().getIntExtra(RANGE, -1) != -1)
			etRange.setText(getIntent().getIntExtra(RANGE, -1) + "");
		if(fromFlag == 2){
			rangStart = MIN_MARK;
			rangEnd = MAX_MARK;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if(fromFlag == 102){
			etRange.setHint(R.string.str_input_driving_length);
			rangStart = MIN_MARK2;
			rangEnd = MAX_MARK2;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if(fromFlag == 103){
			etRange.setHint(R.string.str_input_range_detection);
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if(getIntent().getFloatExtra(RANGE, -1) != -1)
				etRange.setText(getIntent().getFloatExtra(RANGE, -1) + "");
		}else if(fromFlag == 5){
			etRange.setHint(R.string.str_photo_eye_distance_range);
			rangStart = MIN_MARK4;
			rangEnd = MAX_MARK4;
			etRange.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		etRange.selectAll();
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(fromFlag == 102){
			onTitleChanged(getString(R.string.ica_parameter_setting_driving_length), 0);
		}else if(fromFlag == 103){
			onTitleChanged(getString(R.string.ica_parameter_setting_range_detection), 0);
		}else if(fromFlag == 5){
			onTitleChanged(getString(R.string.ica_parameter_setting_idcard_photo_eye_distance), 0);
		}
	}

	@OnClick(R.id.tv_save)
	public void onClick(){
		// With empty text nothing is saved and the screen stays open.
		if(!TextUtils.isEmpty(etRange.getText())){
			if(fromFlag == 102){
				// On save only lower bounds are checked; upper bounds rely on the text watchers. A
				// rejected value is cleared after a toast.
				if(Integer.valueOf(etRange.getText().toString()) < 0){
					Toast.makeText(this, R.string.str_input_driving_length, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == 2) {
				if (Integer.valueOf(etRange.getText().toString()) < MIN_MARK) {
					Toast.makeText(this, R.string.str_binocular_distance_range, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == 103){
				// "." alone is no number: it is rejected as a value below the range.
				if(".".equals(etRange.getText().toString()) || Float.valueOf(etRange.getText().toString()) < MIN_MARK3){
					Toast.makeText(this, R.string.str_input_range_detection, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			if(fromFlag == 5){
				if(Integer.valueOf(etRange.getText().toString()) < MIN_MARK4){
					Toast.makeText(this, R.string.str_photo_eye_distance_range, Toast.LENGTH_SHORT).show();
					etRange.setText("");
					return;
				}
			}
			Intent mIntent = new Intent();
			// RANGE is returned as a Float for flag 103 and as an Integer otherwise, so the caller
			// must read it with the matching type.
			if(fromFlag == 103){
				mIntent.putExtra(RANGE, Float.valueOf(etRange.getText().toString()));
			}else{
				mIntent.putExtra(RANGE, Integer.valueOf(etRange.getText().toString()));
			}
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}
}
