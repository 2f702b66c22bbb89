/*
 * Plain mutable record of one file or directory entry: path, size, timestamps, access flags and
 * selection state.
 */
package com.quanetia.android.app.ica.utils.file;

public class FileInfo{
	public long dbId;
	public String fileName;
	public String filePath;
	public long fileSize;
	public long ModifiedDate;
	public int Count;
	public boolean IsDir;
	public boolean isHidden;
	public boolean canRead;
	public boolean canWrite;
	public boolean Selected;
}
