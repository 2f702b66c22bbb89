/*
 * Drives a USB ID-card reader whose vendor and product IDs are fixed at construction. internalOpen
 * registers a permission receiver, looks up the matching attached device, requests USB permission
 * when it is missing and waits up to 10 seconds for the grant, then opens the reader through
 * IDCardReaderFactory. Each doRun call is one polling step: it chains findCard, selectCard,
 * readCardEx and readCardNumber and dispatches one event type to the listeners. The opened flag,
 * set by openReader and cleared by closeReader, gates every card operation. mWaitingLatch is
 * shared by internalOpen, UsbReceiver and unregisterReceiver so that either a grant or a close
 * releases a waiting open.
 */
package com.quanetia.android.biometric.device.idcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The synchronized methods serialize access to reader between the polling step and outside
 * callers; getSamId, internalOpen and internalClose are not synchronized themselves.
 */
public class UsbIDCardReader extends IDCardDevice {
	/** 日志输出与否 */
	private static final boolean DEBUG = false;

	/** 日志TAG */
	private static final String TAG = UsbIDCardReader.class.getSimpleName();

	/** USB接入权限广播ACTION */
	private static final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.device.action.ID_READER_USB_PERMISSION";

	/** 默认VID为1024 */
	private static final int VID = 1024;

	/** 默认PID为50010 */
	private static final int PID = 50010;

	/**
	 * 身份证设备指针
	 */
	private IDCardReader reader = null;

	/**
	 * USB事件管理对象，用于USB设备管理的各种操作，如获取设备列表，申请权限等
	 */
	private UsbManager mUsbManager;

	/**
	 * 用于在申请权限时等待授权结果，授权成功或等待超时后继续打开设备
	 */
	private CountDownLatch mWaitingLatch;

	/**
	 * 表示USB接入权限结果的广播接收器，该广播接收器主要用于接收权限申请结果
	 */
	private UsbReceiver mUsbReceiver;

	/**
	 * USB权限变更请求PendingIntent，用于向系统申请相应USB设备的接入权限
	 */
	private PendingIntent mPermissionIntent = null;

	/** 身份证设备事件 */
	private IDCardEvent idcardEvent;

	/**
	 * 以下是身份证设备打开参数以及是否已打开的标志
	 */
	private final Context context;
	/**
	 * Matched against attached devices in getUsbDevice and passed to the factory under
	 * "param.key.vid".
	 */
	private int vendorId;
	private int productId;
	/**
	 * True only after getStatus reported success in openReader; while false, the card methods
	 * return false or null without touching reader.
	 */
	private boolean opened;

	/**
	 * 以默认参数构造USB身份证对象
	 * 
	 * @param context
	 *            应用程序上下文
	 */
	public UsbIDCardReader(Context context) {
		this.context = context;
		// Defaults are VID 1024 and PID 50010.
		initParams(context, VID, PID);
	}

	/**
	 * 以指定参数构造USB身份证对象
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param vid
	 *            指定USB身份证设备的VID
	 * @param pid
	 *            指定USB身份证设备的PID
	 */
	public UsbIDCardReader(Context context, int vid, int pid) {
		this.context = context;
		initParams(context, vid, pid);
	}

	/**
	 * 打开参数初始化
	 */
	private void initParams(Context context, int vid, int pid) {
		this.vendorId = vid;
		this.productId = pid;
		// Obtained once; used both for listing devices and for checking and requesting permission.
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * 打开读卡器设备
	 */
	public synchronized boolean openReader() {
		LogHelper.setLevel(Log.WARN);

		// An int is passed by value, so the reader calls below cannot change ret; it stays 0 here.
		int ret = 0;
		Map<String, Object> idrparams = new HashMap<String, Object>();
		idrparams.put("param.key.vid", vendorId);
		idrparams.put("param.key.pid", productId);
		// A new reader is created on every openReader call, configured with this instance's vid
		// and pid.
		reader = IDCardReaderFactory.createIDCardReader(context, TransportType.USB, idrparams);
		try {
			reader.open(ret);
			// The result comes from getStatus, not from open returning without an exception.
			opened = reader.getStatus(ret);
			if (opened) {
				Log.d(TAG, "连接设备成功");
			} else {
				Log.d(TAG, "连接设备失败");
			}
		} catch (IDCardReaderException e) {
			LogHelper.d("连接设备失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
			opened = false;
		}

		return opened;
	}

	/**
	 * 寻卡操作
	 *
	 * @return 返回寻卡是否成功，true表示成功，false表示失败
	 */
	public synchronized boolean findCard() {
		boolean result = false;
		int ret = 0;

		try {
			// Returns false without calling the reader when it is not open; true means findCard
			// returned without throwing, its return value is not used.
			if (opened) {
				reader.findCard(ret);
				result = true;
			}
		} catch (IDCardReaderException e) {
			LogHelper.d("寻卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
			result = false;
		}

		return result;

	}

	/**
	 * 选卡操作
	 *
	 * @return 返回选卡是否成功，true表示成功，false表示失败
	 */
	public synchronized boolean selectCard() {
		boolean result = false;
		int ret = 0;
		try {
			// Same rule as findCard: success means no exception was thrown while the reader was
			// open.
			if (opened) {
				reader.selectCard(ret);
				result = true;
			}
		} catch (IDCardReaderException e) {
			LogHelper.d("选卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
			result = false;
		}
		return result;
	}

	/**
	 * 验证读卡
	 *
	 * @param metadata
	 * @return 读卡结果
	 */
	public synchronized boolean readCard(IDCardMetadata metadata) {
		boolean result = false;
		int ret = 0;

		try {
			if (opened) {
				IDCardInfo idCardInfo = new IDCardInfo();
				// Metadata is filled only when the read reports success; otherwise it is left
				// unchanged and false is returned.
				boolean success = reader.readCard(ret, 1, idCardInfo);
				if (success) {
					metadata.setName(idCardInfo.getName());
					metadata.setAddress(idCardInfo.getAddress());
					metadata.setAuthority(idCardInfo.getDepart());
					metadata.setBirth(idCardInfo.getBirth());
					metadata.setFpData(idCardInfo.getFpdata());
					metadata.setFpLength(idCardInfo.getFplength());
					metadata.setGender(idCardInfo.getSex());
					metadata.setId(idCardInfo.getId());
					metadata.setNation(idCardInfo.getNation());
					metadata.setPhotoData(idCardInfo.getPhoto());
					metadata.setPhotoLength(idCardInfo.getPhotolength());
					metadata.setValidityTime(idCardInfo.getValidityTime());
				}
				result = success;
			}
		} catch (IDCardReaderException e) {
			LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 验证读卡
	 *
	 * @param metadata
	 * @return 读卡结果
	 */
	public synchronized boolean readCardEx(IDCardMetadata metadata) {
		boolean result = false;
		int ret = 0;

		try {
			if (opened) {
				// The return value selects the card kind: 1 maps ID-card fields, 2 maps
				// permanent-residence-permit fields, any other value leaves result false.
				ret = reader.readCardEx(ret, 1);
				if (ret == 1) {//身份证数据
					IDCardInfo idCardInfo = reader.getLastIDCardInfo();
					// A null cached record gives false even though the reader reported an ID card.
					if (idCardInfo != null) {
						metadata.setName(idCardInfo.getName());
						metadata.setAddress(idCardInfo.getAddress());
						metadata.setAuthority(idCardInfo.getDepart());
						metadata.setBirth(idCardInfo.getBirth());
						metadata.setFpData(idCardInfo.getFpdata());
						metadata.setFpLength(idCardInfo.getFplength());
						metadata.setGender(idCardInfo.getSex());
						metadata.setId(idCardInfo.getId());
						metadata.setNation(idCardInfo.getNation());
						metadata.setPhotoData(idCardInfo.getPhoto());
						metadata.setPhotoLength(idCardInfo.getPhotolength());
						metadata.setValidityTime(idCardInfo.getValidityTime());
						result = true;
					}
				} else if (ret == 2) {//外国人永久居留证数据
					IDPRPCardInfo idPrpCardInfo = reader.getLastPRPIDCardInfo();
					if (idPrpCardInfo != null) {
						// For the residence permit the Chinese name goes to name, the English name
						// to otherName and the country to nation.
						metadata.setName(idPrpCardInfo.getCnName());
						metadata.setOtherName(idPrpCardInfo.getEnName());
						metadata.setAuthority(idPrpCardInfo.getDeptCode());
						metadata.setBirth(idPrpCardInfo.getBirth());
						metadata.setFpData(idPrpCardInfo.getFpdata());
						metadata.setFpLength(idPrpCardInfo.getFplength());
						metadata.setGender(idPrpCardInfo.getSex());
						metadata.setId(idPrpCardInfo.getId());
						metadata.setNation(idPrpCardInfo.getCountry());
						metadata.setPhotoData(idPrpCardInfo.getPhoto());
						metadata.setPhotoLength(idPrpCardInfo.getPhotolength());
						metadata.setValidityTime(idPrpCardInfo.getValidityTime());
						metadata.setCountryCode(idPrpCardInfo.getCountryCode());
						metadata.setLicenseType(idPrpCardInfo.getLicType());
						metadata.setLicenseVersion(idPrpCardInfo.getLicVer());
						result = true;
					}
				}
			}
		} catch (IDCardReaderException e) {
			// Exception paths leave result false; metadata may already hold fields set before the
			// failure.
			LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取SAM模块编号
	 * 
	 * @return 返回SAM编号
	 */
	public synchronized String readCardNumber() {
		int ret = 0;
		String samid = null;

		try {
			// Returns null when the reader is not open or when the call throws.
			if (opened) {
				samid = reader.getSAMID(ret);
			}
		} catch (IDCardReaderException e) {
			LogHelper.d("获取SAM模块失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码="
					+ e.getInternalErrorCode());
		}

		return samid;
	}

	/**
	 * 关闭读卡器设备
	 */
	public synchronized void closeReader() {
		// After destroy, opened is false, so the card methods no longer touch the stale reader
		// reference.
		if (reader != null) {
			IDCardReaderFactory.destroy(reader);
		}
		opened = false;
	}

	/**
	 * 照片解码
	 */
	@Override
	public synchronized Bitmap decodePhoto(byte[] photo) {
		Bitmap bmp = null;
		if (photo == null) {
			return null;
		} else {
			// Decoded output buffer sized by WLTService.imgLength; wlt2Bmp returning 1 means
			// success, and the BGR buffer is then converted to a Bitmap. Any failure gives null.
			byte[] IDPhoto = new byte[WLTService.imgLength];
			if (1 == WLTService.wlt2Bmp(photo, IDPhoto)) {
				try {
					bmp = IDPhotoHelper.Bgr2Bitmap(IDPhoto);
				} catch (Exception e) {
					Log.e("ERROR", "cannot open decoded photo file", e);
				}

			} else {
				Log.e("ERROR", "照片解码失败");
			}
		}
		return bmp;
	}

	/**
	 * 照片解码返回BGR
	 */
	@Override
	public synchronized byte[] decodePhotoEx(byte[] photo) {
		byte[] bgr = null;
		if (photo == null) {
			return null;
		} else {
			byte[] IDPhoto = new byte[WLTService.imgLength];
			bgr = IDPhoto;
			// Returns the raw decoded BGR buffer on success and null on decode failure.
			if (1 == WLTService.wlt2Bmp(photo, IDPhoto)) {
				bgr = IDPhoto;
			} else {
				bgr = null;
			}
		}
		return bgr;
	}

	@Override
	public String getSamId() {
		// Caches the SAM ID in the process-wide system property "samid", so the first non-empty
		// value is reused by later calls from any instance; a null read is not cached and the
		// device is asked again next time.
		String samid = System.getProperty("samid");
		if (TextUtils.isEmpty(samid)) {
			samid = readCardNumber();
			if (null != samid)
				System.setProperty("samid", samid);
		}
		return samid;
	}

	/**
	 * 裁剪背景图像
	 * 以源图像中心为基准，按新尺寸居中裁剪；新尺寸大于源图像时居中填入
	 */
	public synchronized void cropImage(byte[] box, byte[] calcBox, int oriW, int oriH, int newW, int newH) {
		// Arrays hold one byte per pixel, row-major. Example: ori 100x80, new 60x40 gives NewY=20,
		// NewX=20, EndY=60, so source rows 20..59 copy 60 bytes from column 20 into rows 0..39.
		// calcBox must hold at least newW*newH bytes.
		int NewY = (oriH - newH) / 2;
		int NewX = (oriW - newW) / 2;
		int k = -1;
		// When the new height exceeds the source, rows run from the negative NewY up to oriH.
		// Example: ori 60x40, new 100x80 gives NewY=-20, NewX=-20, EndY=40.
		int EndY = NewY >= 0 ? newH + NewY : oriH;

		for (int i = NewY; i < EndY; i++) {
			k++;
			// k still advances for rows above the source, so in that example source row 0 lands at
			// k=20 and rows 0..19 of calcBox are left untouched.
			if (i < 0)
				continue;
			// Narrower target copies newW bytes from column NewX; wider target copies the whole
			// oriW-byte row at offset -NewX, e.g. 60 bytes starting at column 20 of a 100-wide
			// row.
			if (NewX >= 0)
				System.arraycopy(box, i * oriW + NewX, calcBox, k * newW, newW);
			else
				System.arraycopy(box, i * oriW, calcBox, k * newW + (-NewX), oriW);
		}
	}

	@Override
	public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException,
			InvalidDeviceConfigException {
		// Registered before requesting permission so the grant broadcast reaches UsbReceiver.
		registerReceiver();
		UsbDevice usbDevice = getUsbDevice();
		Log.i(TAG, "device:" + usbDevice);
		boolean isOpened = false;
		// With no matching device the permission step is skipped and openReader is still
		// attempted.
		if (usbDevice != null && !mUsbManager.hasPermission(usbDevice)) {
			Log.i(TAG, "No permission, do requesting...");
			mUsbManager.requestPermission(usbDevice, mPermissionIntent);
			// Kept here too: internalClose() may clear the field meanwhile.
			CountDownLatch latch = mWaitingLatch = new CountDownLatch(1);
			try {
				// Waits at most 10 seconds; on timeout or interrupt it falls through and tries to
				// open anyway.
				latch.await(10 * 1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Closed while waiting: nothing is opened again.
			if (mWaitingLatch != latch) {
				return false;
			}
		}
		// Reached either with permission already held, after a grant, or after the wait expired.
		isOpened = openReader();

		if (isOpened) {
			// Each successful open gets a fresh event object, reused by doRun on later polls.
			idcardEvent = new IDCardEvent();
		}
		return isOpened;
	}

	@Override
	public boolean internalClose() {
		// Closing the reader first, then unregistering, which also releases any open still waiting
		// on the latch; always returns true.
		closeReader();
		unregisterReceiver();
		return true;
	}

	@Override
	public void free() {
		idcardEvent = null;
		super.free();
	}

	@Override
	public long getWaitInterval() {
		return 50;
	}

	@Override
	public int doRun() {
		// The event may be null after free, so it is recreated before dispatching.
		if (idcardEvent == null) {
			idcardEvent = new IDCardEvent();
		}
		if (findCard()) {
			if (selectCard()) {
				IDCardInfo idCardInfo = new IDCardInfo();
				IDCardMetadata metadata = new IDCardMetadata();
				// readCardEx is used so both ID cards and residence permits are accepted.
				if (readCardEx(metadata)) {
					idcardEvent.setMetadata(metadata);
					String samId = readCardNumber();
					if ((null != samId)) {
						idcardEvent.setSamId(samId);
					}
					dispatchEvent(IDCardEvent.EVENT_READ_IDCARD_SUCCESS, idcardEvent);
				} else {
					// Failure paths clear the SAM ID and metadata so listeners never see data left
					// from an earlier successful read.
					idcardEvent.setSamId(null);
					idcardEvent.setMetadata(null);
					dispatchEvent(IDCardEvent.EVENT_READ_IDCARD_FAILURE, idcardEvent);
				}
			} else {
				idcardEvent.setSamId(null);
				idcardEvent.setMetadata(null);
				dispatchEvent(IDCardEvent.EVENT_IDCARD_NOT_SELECTED, idcardEvent);
			}
		} else {
			idcardEvent.setSamId(null);
			idcardEvent.setMetadata(null);
			dispatchEvent(IDCardEvent.EVENT_IDCARD_NOT_FOUND, idcardEvent);
		}
		// Always returns 0, whatever event was dispatched.
		return 0;
	}

	private void dispatchEvent(int type, IDCardEvent idcardEvent) {
		// A null event is replaced so setType never runs on null.
		if (idcardEvent == null) {
			idcardEvent = new IDCardEvent();
		}
		idcardEvent.setType(type);
		if (mListeners != null) {
			// Iterates under the collection's lock; the for update clause calls onEventDispatched
			// after each next(), so each listener is notified once, in iteration order.
			synchronized (mListeners) {
				BiometricEventListener listener;
				for (Iterator<BiometricEventListener> iterator = mListeners.iterator(); iterator.hasNext(); listener
						.onEventDispatched(idcardEvent)) {
					listener = iterator.next();
				}
			}
		}
	}

	/**
	 * 获取当前对象对应的设备类型
	 * 
	 * @return 返回对象对应的设备类型
	 */
	@Override
	public int getType() {
		return IDCARD_DEVICE_TYPE_USB;
	}

	private UsbDevice getUsbDevice() {
		// Returns the first attached device whose vendor and product IDs both match, or null when
		// none does.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		if (deviceList != null) {
			Iterator<UsbDevice> iterator = deviceList.values().iterator();
			UsbDevice device;
			while (iterator.hasNext()) {
				device = iterator.next();
				if (device.getVendorId() == vendorId && device.getProductId() == productId) {
					return device;
				}
			}
		}

		return null;
	}

	/**
	 * 注册BroadcastReceiver
	 */
	private void registerReceiver() {
		// Runs once until unregistered; the PendingIntent broadcasts ACTION_USB_PERMISSION, which
		// the filter routes to UsbReceiver.
		if (mUsbReceiver == null) {
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			mUsbReceiver = new UsbReceiver();
			context.registerReceiver(mUsbReceiver, filter);
		}
	}

	/**
	 * 注销BroadcastReceiver
	 */
	private void unregisterReceiver() {
		// Counting down and clearing the field first wakes a waiting internalOpen, which then sees
		// a different latch and returns false.
		if (mWaitingLatch != null) {
			mWaitingLatch.countDown();
			mWaitingLatch = null;
		}

		// The PendingIntent is cleared together with the receiver, so a later open builds both
		// again.
		if (mUsbReceiver != null) {
			mPermissionIntent = null;
			if (context != null) {
				context.unregisterReceiver(mUsbReceiver);
			}
			mUsbReceiver = null;
		}
	}

	/**
	 * USB权限申请结果广播{@link BroadcastReceiver}
	 */
	private final class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.i(TAG, "Permission granted");
				// Only a granted result releases the latch; a denial leaves internalOpen waiting
				// until the 10-second timeout.
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (granted && mWaitingLatch != null) {
					mWaitingLatch.countDown();
				}
			}
		}
	}
}
