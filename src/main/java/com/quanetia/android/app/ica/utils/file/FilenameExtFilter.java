package com.quanetia.android.app.ica.utils.file;

import java.util.HashSet;
import java.util.Locale;

/**
 * A set of file name extensions, compared ignoring case.
 */
public class FilenameExtFilter {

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
}
