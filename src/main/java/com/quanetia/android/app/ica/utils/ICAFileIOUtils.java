/*
 * Stores and reads JPEG person avatars and event photos, and lists or empties the XML and JSON
 * backup folders, all under four folder paths fixed once by the static block. Callers turn a user
 * id or event id into a path, then read that file into bytes, write image bytes or camera frames
 * to it as quality-50 JPEGs, or delete it. Every image write first checks free space on the data
 * partition. Below 100 MB, it deletes a batch of the oldest event photos before writing. The
 * writers open files without creating folders, so createMediaFolder should run before the first
 * write.
 */
package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ICAFileIOUtils {
	private static final boolean DEBUG = false;

	private static final String TAG = "ICAFileIOUtils";

	/**
	 * These four paths are set by the static block below and read by every path builder, lister
	 * and delete method in this class.
	 */
	public static String PERSON_AVATAR_FOLDER = null;
	public static String EVENT_PHOTO_FOLDER = null;
	public static String EVENT_JSON_FOLDER = null;
	public static String EVENT_XML_FOLDER = null;
	
	static {
		// A process running as the system user writes under the data partition; any other process
		// writes under external storage.
		if (android.os.Process.myUid() == android.os.Process.SYSTEM_UID) {
			PERSON_AVATAR_FOLDER = "/data/zkbioid/person_avatar";
			EVENT_PHOTO_FOLDER = "/data/zkbioid/event_photo";
			EVENT_JSON_FOLDER = "/data/zkbioid/event_json";
			EVENT_XML_FOLDER = "/data/zkbioid/event_xml";
		} else {
			final String SDCARD = Environment.getExternalStorageDirectory().getPath();
			PERSON_AVATAR_FOLDER = SDCARD + "/zkbioid/person_avatar";
			EVENT_PHOTO_FOLDER = SDCARD + "/zkbioid/event_photo";
			EVENT_JSON_FOLDER = SDCARD + "/zkbioid/event_json";
			EVENT_XML_FOLDER = SDCARD + "/zkbioid/event_xml";
		}
	}

	public static final String IMAGE_EXTENSION = ".jpg";

	public static final int COMPRESS_QUALITY = 50;
	
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes. Image writes and isLowMemory compare the free space
	 * from getAvailDataSize against this value.
	 */
	public static final long AVAILABLE_SPACE = 100 * 1024 * 1024; // 100MB
	
	/**
	 * mkdirs also creates any missing parent folders. Folders that already exist are left as they
	 * are.
	 */
	public static void createMediaFolder(Context context) {
		File personAvatarFolder = new File(PERSON_AVATAR_FOLDER);
		if (!personAvatarFolder.exists()) {
			personAvatarFolder.mkdirs();
		}
		File eventPhotoFolder = new File(EVENT_PHOTO_FOLDER);
		if (!eventPhotoFolder.exists()) {
			eventPhotoFolder.mkdirs();
		}
		
		File eventJsonFolder = new File(EVENT_JSON_FOLDER);
		if (!eventJsonFolder.exists()){
			eventJsonFolder.mkdirs();
		}
		
		File eventXmlFolder = new File(EVENT_XML_FOLDER);
		if (!eventXmlFolder.exists()) {
			eventXmlFolder.mkdirs();
		}
	}
	
	/**
	 * 获取可用的存储容量
	 * 
	 * @return 可用字节数
	 */
	public static long getAvailDataSize() {

		// 取得data目录路径
		File path = Environment.getDataDirectory();
		// Example: 30,000 free blocks of 4096 bytes give 122,880,000 bytes, which is at least
		// AVAILABLE_SPACE, so writes proceed without cleanup.
		StatFs stat = new StatFs(path.getAbsolutePath());
		// 获取单个数据块的大小(Byte)
		long blockSize = stat.getBlockSize();
		// 获取所有数据块数
		long totalBlocks = stat.getBlockCount();
		// 空闲的数据块的数量
		long availableBlocks = stat.getAvailableBlocks();

		// 返回字节大小值
		return availableBlocks * blockSize;
	}
	
	/**
	 * Returns null only for a null path. A missing or unreadable file is logged and yields an
	 * empty array, or the bytes read before the error.
	 */
	public static byte[] readImageBytes(String file) {
		if (file == null) {
			return null;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			byte buf[] = new byte[4096];
			int cnt;
			while ((cnt = in.read(buf)) != -1) {
				bout.write(buf, 0, cnt);
				bout.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}  finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bout.toByteArray();
	}
	
	/**
	 * Reads the whole file into one array sized by its length and returns Base64 with line breaks
	 * (DEFAULT). Returns an empty string for a null path or on any error, including running out of
	 * memory.
	 */
	public static String encodeBase64File(String file) {
		if (file == null) {
			return "";
		}
		File ff = new File(file);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(ff);
			byte[] buffer = new byte[(int) ff.length()];
			fis.read(buffer);
			return Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return "";
	}
	
	/**
	 * Streams the file through Base64 in 8 KB chunks instead of loading it whole. Closing the
	 * encoder in the finally block writes its last partial group to the caller's stream.
	 */
	public void encodeBase64File(String file, OutputStream base64OutputStream) {
		if (file != null) {
			InputStream bin = null;
			OutputStream bout = null;
			try {
				File f = new File(file);
				bin = (new BufferedInputStream(new FileInputStream(f)));
				bout = (new Base64OutputStream(base64OutputStream, android.util.Base64.DEFAULT));
				int len = 0;
				byte[] buf = new byte[8192];
				while ((len = bin.read(buf, 0, buf.length)) > 0) {
					bout.write(buf, 0, len);
				}
				bout.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (bin != null) {
						bin.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (bout != null) {
						bout.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * data must be an NV21 frame of width*height*3/2 bytes, for example 460,800 bytes for 640x480.
	 * The whole frame is compressed to JPEG.
	 */
	public static void writeYuvImageBytes(String file, byte[] data, int width, int height) {
		// Writes only if free space is at least 100 MB or the event photo folder exists; in the
		// second case a batch of old photos is deleted first.
		if (getAvailDataSize() >= AVAILABLE_SPACE || deleteOldestPicture()) {
			if (file == null) {
				return;
			}
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
				YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
				image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), COMPRESS_QUALITY, out);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes a grayscale buffer as a JPEG, expanding each byte into an opaque
	 * ARGB pixel.
	 * 
	 * @param fileName target file
	 * @param data one byte per pixel
	 * @param width image width
	 * @param height image height
	 */
	public static void writeGrayImageBytes(String fileName, byte[] data, int width, int height) {
		if (getAvailDataSize() >= AVAILABLE_SPACE || deleteOldestPicture()) {
			if (fileName == null) {
				return;
			}

			if (data == null) {
				return;
			}

			if (data.length < 0) {
				return;
			}

			try {
				// Each gray byte becomes four bytes, so data should hold width*height bytes to
				// fill the bitmap exactly.
				byte[] argbBuffer = new byte[data.length * 4];
				for (int i = 0; i < data.length; i++) {
					argbBuffer[(i * 4)] = data[i];
					argbBuffer[(i * 4 + 1)] = data[i];
					argbBuffer[(i * 4 + 2)] = data[i];
					// -1 is 0xFF, so every pixel is fully opaque. A gray value of 0x80 becomes the
					// bytes 0x80, 0x80, 0x80, 0xFF.
					argbBuffer[(i * 4 + 3)] = -1;
				}
				Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				image.copyPixelsFromBuffer(ByteBuffer.wrap(argbBuffer));

				BufferedOutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(fileName));
					image.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes any format BitmapFactory supports and re-encodes it as a quality-50 JPEG. Bytes that
	 * fail to decode produce no file.
	 */
	public static void writeImageBytes(String file, byte[] data) {
		if (getAvailDataSize() >= AVAILABLE_SPACE || deleteOldestPicture()) {
			if (file == null) {
				return;
			}
			if ((data == null) || (data.length < 0)) {
				return;
			}
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm != null) {
				// writeBitmap runs the same free-space check again before it opens the file. The
				// bitmap is recycled after the write to release its pixels.
				writeBitmap(file, bm);
				bm.recycle();
			}
		}

	}
	
	public static void writeBitmap(String file, Bitmap bmp) {
		if (getAvailDataSize() >= AVAILABLE_SPACE || deleteOldestPicture()) {
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
				bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Deletes a batch of the oldest event photos. Returns true only when the
	 * event photo folder exists.
	 */
	private static boolean deleteOldestPicture() {
		// The event photo folder is the only one trimmed to free space. Avatars and backup files
		// are never deleted here.
		boolean result = false;
		if (EVENT_PHOTO_FOLDER != null) {
			File fileDir = new File(EVENT_PHOTO_FOLDER);
			if (fileDir.exists()) {
				File[] listFiles = fileDir.listFiles();
				if (listFiles != null && listFiles.length > 0) {
					int count = fileDir.listFiles().length;
					List<String> fileList = new ArrayList<String>();
					for (int i = 0; i < count; i++) {
						fileList.add(listFiles[i].getAbsolutePath());
					}
					// Names are the event's time in ms + ".jpg", so the shorter number is the older
					// one, and at the same length the string order is the numeric order.
					Collections.sort(fileList, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
					int fileCount = fileList.size();
					// The batch size depends on how many photos exist. With 75 photos the oldest
					// 50 go, with 40 photos 30 go, with 12 photos 10 go, and with fewer than 10
					// photos none go.
					if (fileCount >= 50) {
						for (int i = 0; i < 50; i++) {
							String path = fileList.get(i);
							deleteFile(path);
						}
					} else if (fileCount >= 30) {
						for (int i = 0; i < 30; i++) {
							String path = fileList.get(i);
							deleteFile(path);
						}
					} else if (fileCount >= 10) {
						for (int i = 0; i < 10; i++) {
							String path = fileList.get(i);
							deleteFile(path);
						}
					}
				}
				// Set even when nothing was deleted, so callers go on to write as long as the
				// folder exists.
				result = true;
			}

		}
		return result;
	}
	
	/**
	 * Returns null when the canonical path leaves the avatar folder, for example for a user id
	 * like "../x". Readers, writers and deleters then get null and do nothing.
	 */
	public static String buildPersonAvatarPath(String userId) {
		String path = PERSON_AVATAR_FOLDER + "/" + userId + IMAGE_EXTENSION;
		if (!isInsideFolder(PERSON_AVATAR_FOLDER, path)) {
			return null;
		}
		return path;
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling folder with the same prefix from matching.
			// For example, a path in "person_avatar2" does not count as inside "person_avatar".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A long id prints only as digits and an optional minus sign, so this path needs no folder
	 * check.
	 */
	public static String buildEventPhotoPath(long eventId) {
		return EVENT_PHOTO_FOLDER + "/" + eventId + IMAGE_EXTENSION;
	}
	
	public static byte[] readPersonAvatar(String userId) {
		String filePath = buildPersonAvatarPath(userId);
		return readImageBytes(filePath);
	}

	public static void writePersonAvatar(String userId, byte[] data) {
		String filePath = buildPersonAvatarPath(userId);
		writeImageBytes(filePath, data);
	}

	public static byte[] readEventPhoto(long eventId) {
		String filePath = buildEventPhotoPath(eventId);
		return readImageBytes(filePath);
	}

	public static void writeEventPhoto(long eventId, byte[] data) {
		String filePath = buildEventPhotoPath(eventId);
		writeImageBytes(filePath, data);
	}
	
	/**
	 * Returns true only if the path named an existing regular file when delete was called. Folders
	 * and missing paths give false.
	 */
	private static boolean deleteFile(String filePath) {
		if (filePath == null) {
			return false;
		} else {
			boolean isDeleted = false;
			File file = new File(filePath);
			if (file.isFile() && file.exists()) {
				file.delete();
				isDeleted = true;
			}
			return isDeleted;
		}

	}
	
	/**
	 * Removes every file and subfolder inside the path but keeps the path itself. An empty folder
	 * returns true.
	 */
	private static boolean deleteDirectory(String path) {
		if (path == null) {
			return false;
		} else {
			boolean deleted = false;
			boolean flag = path.endsWith(File.separator);
			if (!flag) {
				path = path + File.separator;
			}
			File file = new File(path);
			if ((!file.exists()) || (!file.isDirectory())) {
				return false;
			} else {
				deleted = true;
				File[] files = file.listFiles();
				// Stops at the first entry that fails, returns false, and leaves the remaining
				// entries in place.
				for (int i = 0; i < files.length; i++) {
					File dir = files[i];
					if (dir.isFile()) {
						deleted = deleteFile(files[i].getAbsolutePath());
						if (!deleted) {
							break;
						}
					} else {
						deleted = deleteDirectory(files[i].getAbsolutePath());
						if (!deleted) {
							break;
						}
					}
				}
			}
			return deleted;
		}
	}
	
	public static boolean deletePersonAvatar(String userId) {
		String filePath = buildPersonAvatarPath(userId);
		return deleteFile(filePath);
	}

	public static boolean deleteEventPhoto(long eventId) {
		String filePath = buildEventPhotoPath(eventId);
		return deleteFile(filePath);
	}
	
	public static boolean deleteAllPersonAvatar() {
		return deleteDirectory(PERSON_AVATAR_FOLDER);
	}
	
	public static boolean deleteAllEventPhoto() {
		return deleteDirectory(EVENT_PHOTO_FOLDER);
	}
	
	public static boolean deleteAllBackupFiles() {
		boolean ret = deleteDirectory(EVENT_XML_FOLDER);
		// &= evaluates both calls, so the JSON folder is emptied even if emptying the XML folder
		// failed.
		ret &= deleteDirectory(EVENT_JSON_FOLDER);
		return ret;
	}
	
	public static String getPersonAvatarPath(String userid) {
		return ICAFileIOUtils.buildPersonAvatarPath(userid);
	}
	
	/**
	 * Returns null when the XML folder does not exist. Otherwise returns the .xml files
	 * (case-insensitive), newest first.
	 */
	public static List<File> getXmlFile() {
		File f = new File(EVENT_XML_FOLDER);
		List<File> listFile = null;
		if (f.exists()) {
			File[] files = f.listFiles(new FileFilter() {

						@Override
						public boolean accept(File file) {
							return file.getName().toLowerCase().endsWith(".xml");
						}

					});

			// Arrays.asList gives a fixed-size list that can still be sorted in place.
			listFile = Arrays.asList(files);
			Collections.sort(listFile, new FileComparator());
		}
		return listFile;
	}
	
	public static List<File> getJsonFile() {
		File f = new File(EVENT_JSON_FOLDER);
		List<File> listFile = null;
		if (f.exists()) {
			File[] files = f.listFiles(fileFilter);
			listFile = Arrays.asList(files);
			Collections.sort(listFile, new FileComparator());
		}
		return listFile;
	}
	
	/**
	 * Orders files by last-modified time, newest first.
	 */
	public static class FileComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			long modifyTime1 = o1.lastModified();
			long modifyTime2 = o2.lastModified();
			// Returns -1 when o1 is newer, which puts larger lastModified values first.
			return modifyTime1 < modifyTime2 ? 1 : (modifyTime1 == modifyTime2 ? 0 : -1);

		}
	}
	
	/**
	 * Shared by getJsonFile. Matches names ending in .json in any letter case.
	 */
	public static FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.getName().toLowerCase().endsWith(".json");
		}
	};
	
	/**
	* srcFile（源文件） 复制到 destFile（目的文件）
	* srcFile:源文件
	*/
	public static boolean copyFile(String srcFile, String destFile) {
		// Returns false only when the source is missing or an exception occurs. Any existing
		// destination is deleted and recreated before copying.
		boolean result = false;
		int bytesum = 0;
		int byteread = 0;
		try {
			File oldfile = new File(srcFile);
			if (oldfile.exists()) {
				// destFile存在则删除
				File df = new File(destFile);
				if (df.exists()) {
					df.delete();
				}

				if (df.createNewFile()) {
					try (InputStream inStream = new FileInputStream(srcFile);
						 FileOutputStream fs = new FileOutputStream(destFile)) {
						byte[] buffer = new byte[1444];
						while ((byteread = inStream.read(buffer)) != -1) {
							bytesum += byteread;
							fs.write(buffer, 0, byteread);
						}
					}
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True exactly when image writes would need to delete old event photos before writing.
	 */
	public static boolean isLowMemory() {
		if (getAvailDataSize() < AVAILABLE_SPACE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes a single XML backup with the smallest lastModified time. JSON backups are not
	 * affected.
	 */
	public static void deleteOldestBackupFile() {
		List<File> listFile = ICAFileIOUtils.getXmlFile();
		if (listFile != null && !listFile.isEmpty()) {
			File tmpFile = null;
			long minTimeStamp = Long.MAX_VALUE;
			for (File tFile : listFile) {
				long modifyTime = tFile.lastModified();
				// <= means that among files with equal times, the one found last in the
				// newest-first list is chosen.
				if (modifyTime <= minTimeStamp) {
					minTimeStamp = modifyTime;
					tmpFile = tFile;
				}
			}
			if (tmpFile != null) {
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			}
		}
	}
}
