package com.tencent.tmgp.ttwq;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * Re-encodes the image at path as JPEG, lowering the quality step by step until it is at most
	 * maxKB kilobytes (or the lowest step is reached), and writes it back to path. Returns false
	 * when the file is missing or not an image.
	 */
	public static boolean compressAndSaveImage(String path, int maxKB) throws IOException {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return false;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > maxKB * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		try (FileOutputStream file = new FileOutputStream(path)) {
			out.writeTo(file);
		}
		return true;
	}

	/**
	 * Scales the image at path to width x height and writes it back as JPEG at that quality.
	 */
	public static void scaleAndSaveImage(String path, int width, int height, int quality) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new IOException("not an image: " + path);
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		try (FileOutputStream file = new FileOutputStream(path)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, file);
		}
	}

	/**
	 * The file path behind a Uri: a file Uri's own path, a content Uri's MediaStore DATA column,
	 * else null.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (index > -1) {
					path = cursor.getString(index);
				}
			}
			cursor.close();
		}
		return path;
	}
}
