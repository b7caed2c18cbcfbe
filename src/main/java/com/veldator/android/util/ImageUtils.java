package com.veldator.android.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageUtils {
	
	/**
	 * True when the image is wider than high as it is shown, that is after the EXIF orientation
	 * is applied: a 4000x3000 photo tagged "rotate 90" counts as portrait. Only the bounds are
	 * decoded. An unreadable file, or a square one, is not landscape.
	 */
	public static boolean isLandscape(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (isQuarterTurned(file)) {
			return height > width;
		}
		return width > height;
	}
	
	/**
	 * Orientations that swap width and height. A file without EXIF, or one that cannot be read,
	 * counts as not turned.
	 */
	private static boolean isQuarterTurned(File file) {
		try {
			int orientation = new ExifInterface(file.getAbsolutePath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					return true;
				default:
					return false;
			}
		} catch (IOException e) {
			return false;
		}
	}
}
