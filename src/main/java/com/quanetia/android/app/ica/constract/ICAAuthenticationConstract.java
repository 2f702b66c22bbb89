/*
 * Declares the two sides of an identity-card authentication screen, which are meant to hold
 * references to each other. The View side draws the camera preview and face bounds, and shows card
 * details, scores, messages, loading and result panes. The Presenter side starts and stops the
 * biometric devices and keeps the current session state: authentication info, fingerprint and
 * photo templates, the preview frame and the fingerprint identify status. View is typed to its
 * Presenter through BaseView.
 */
package com.quanetia.android.app.ica.constract;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.StringRes;

import com.quanetia.android.app.ica.model.ICAAuthenticationInfo;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.common.gui.presenter.BasePresenter;
import com.quanetia.android.common.gui.presenter.BaseView;

public interface ICAAuthenticationConstract {
	/**
	 * Status codes are plain ints, not an enum, so nothing stops two codes sharing a value.
	 */
	interface View extends BaseView<Presenter> {
		/**
		 * The codes run without gaps from 0x00 to 0x12 (0 to 18), so a new status should take
		 * 0x13.
		 */
		int STATUS_UNKNOWN = 0x00;
		int STATUS_PUT_IDCARD = 0x01;
		int STATUS_IDENTIFY_FACE = 0x02;
		int STATUS_IDENTIFY_FACE2 = 0x03;
		int STATUS_IDENTIFY_FINGERPRINT = 0x04;
		int STATUS_IDENTIFY_FINGERPRINT2 = 0x05;
		int STATUS_IDENTIFY_FINGERPRINT_FAILURE = 0x06;
		int STATUS_IDCARD_NOT_FOUND = 0x07;
		/**
		 * This value is written in decimal, but 8 equals 0x08, so there is no gap between 0x07 and
		 * 0x09.
		 */
		int STATUS_IDCARD_NOT_DETECTED = 8;
		int STATUS_READ_IDCARD_FAILURE = 0x09;
		int STATUS_IDENTIFY_FAILURE = 0x0A;
		int STATUS_IDENTIFY_SUCCESS = 0x0B;
		int STATUS_FACE_NOT_DETECTED = 0x0C;
		int STATUS_IS_BLACKLIST_USER = 0x0D;
		int STATUS_IDCARD_READ = 0x0E;
		int STATUS_CA_PROCEEDING = 0x0F;
		int STATUS_CA_FAILURE = 0x10;
		int STATUS_CA_SUCCESS = 0x11;
		int STATUS_CA_ERROR = 0x12;

		/**
		 * 绘制人脸框
		 */
		void drawFaceBound(Point[] facePoints);

		/**
		 * 清除人脸框
		 */
		void clearFaceBound();

		/**
		 * 更新预览
		 */
		boolean updatePreviewSurface(byte[] image, int width, int height, int cameraPosition);

		/**
		 * 显示比对结果面板
		 */
		void showIdentifyResultPane();

		/**
		 * 隐藏比对结果面板
		 */
		void hideIdentifyResultPane();

		/**
		 * 返回比对结果面板是否显示
		 */
		boolean isIdentifyResultPaneShown();

		void clearScoreView();

		/**
		 * 更新证件
		 */
		void updateIDCardView(IDCardMetadata idCardInfo, Bitmap cardPhoto);

		/**
		 * 更新分数显示
		 */
		void updateScoreView(int score, int threshold);

		/**
		 * 显示提示信息
		 */
		void showMessage(@StringRes int msgId);

		/**
		 * 显示加载等待界面
		 */
		void showLoadingView();

		/**
		 * 关闭加载等待界面
		 */
		void hideLoadingView();

		/**
		 * 返回用户交互状态
		 */
		boolean userInteractive();

		/**
		 * 返回当前Activity对象
		 */
		Activity getEmbeddedActivity();

		boolean isUserVisible();

		void showCaErrorMsg(String errorMsg);

		void showInsertEventFailureMsg();

		void startSimulateClickView();

		void stopSimulateClickView();

		void startBarCodeActivity();

	}
	/**
	 * Most of the state here comes as getter and setter pairs on the current session, and
	 * resetCurrentAuthenticationInfo clears the comparison data.
	 */
	interface Presenter  extends BasePresenter {

		/**
		 * 启动识别设备
		 */
		void startBiometricDevice();

		/**
		 * 停止识别设备
		 */
		void stopBiometricDevice();

		/**
		 * 返回当前身份证数据是否不为空
		 */
		boolean checkCurrentIDCardDataNotNull();

		/**
		 * 返回当前比对信息
		 */
		ICAAuthenticationInfo getCurrentAuthenticationInfo();

		/**
		 * 设置当前比对信息
		 */
		void setCurrentAuthenticationInfo(ICAAuthenticationInfo authenticationInfo);

		/**
		 * 获取当前指纹模板
		 */
		byte[] getCurrentFingerprintTemplate();

		/**
		 * 设置当前指纹模板
		 */
		void setCurrentFingerprintTemplate(byte[] fingerprintTemplate);

		int getFingerprintIdentifyStatus();

		void setFingerprintIdentifyStatus(int fingerprintIdentifyStatus);

		void initVerificationMode();

		/**
		 * 重置比对数据
		 */
		void resetCurrentAuthenticationInfo();

		void onPreviewFrameProcessed();

		byte[] getCurrentPreviewFrame();

		byte[] getCurrentPhotoTemplate();

		void setCurrentPhotoTemplate(byte[] photoTemplate);

		void initVisibleLightBrightness();

		void initDebugMode();

		void initFaceDetectDistanceThreshold();

		void initFaceSimilarity();

		/**
		 * The argument is a bar code, the same value the bar_code column of Events stores, and the
		 * boolean return reports success.
		 */
		boolean saveEvent(String bar_code);

		void afterCaProceeded(boolean ifSaveEvent);

		void onConfigurationChanged();

	}
}
