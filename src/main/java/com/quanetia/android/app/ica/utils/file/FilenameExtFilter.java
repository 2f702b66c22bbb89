package com.quanetia.android.app.ica.utils.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Locale;

/**
 * Accepts file names whose extension is one of the given ones, ignoring case.
 */
public class FilenameExtFilter implements FilenameFilter {

	private HashSet<String> mExts = new HashSet<>();

	public FilenameExtFilter(String[] exts) {
		if (exts != null) {
			for (String ext : exts) {
				mExts.add(ext.toLowerCase(Locale.US));
			}
		}
	}

	public boolean contains(String ext) {
		return mExts.contains(ext.toLowerCase(Locale.US));
	}

	@Override
	public boolean accept(File dir, String filename) {
		int dot = filename.lastIndexOf('.');
		return dot >= 0 && contains(filename.substring(dot + 1));
	}
}
