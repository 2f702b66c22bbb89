/*
 * Extension filter that accepts an extension only when none of the wrapped filters contains it,
 * the complement of their union; an empty array accepts every extension.
 */
package com.quanetia.android.app.ica.utils.file;

import java.util.Arrays;
import java.util.HashSet;

public class FilenameOtherExtFilter extends FilenameExtFilter {

	private HashSet<FilenameExtFilter> mExts = new HashSet<>();

	public FilenameOtherExtFilter(FilenameExtFilter[] exts) {
		super(null);
		mExts.addAll(Arrays.asList(exts));
	}

	@Override
	public boolean contains(String ext) {
		for (FilenameExtFilter f : mExts) {
			// One match in any wrapped filter is enough to reject.
			if (f.contains(ext))
				return false;
		}
		return true;
	}

}
