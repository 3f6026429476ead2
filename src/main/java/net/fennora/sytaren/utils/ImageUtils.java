/*
 * Helpers that convert between Bitmap, Drawable and byte arrays, shrink a bitmap by stepping down
 * JPEG quality, open HTTP streams with optional request headers and decode images from them, and
 * scale bitmaps. Most converters return null for null input. The compressing methods recycle the
 * bitmap they are given, and the URL methods turn I/O failures into RuntimeException.
 */
package net.fennora.sytaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * 图片工具类
 *
 */
public class ImageUtils {

	/**
	 * Throwing here blocks instances even when the private constructor is reached by reflection.
	 */
	private ImageUtils() {
		throw new AssertionError();
	}

	/**
	 * Used by setURLConnection to skip header handling when no map or an empty map is given.
	 */
	public static <K, V> boolean isEmpty(Map<K, V> map) {
		return map == null || map.size() == 0;
	}
	
	/**
	 * bitmap convert to bytes Compress format PNG, 100
	 *
	 */
	public static byte[] bitmapToByte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}

	/**
	 * bitmap 转 JPEG bytes, recycles the bitmap
	 *
	 */
	public static byte[] bitmapToJPEGByte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// compressBitmap returns null when the bitmap is not above 200 by getBitmapSize, and then
		// a quality-100 JPEG is made instead. Both paths recycle the bitmap, so the caller must
		// not use it afterwards.
		byte[] bytes = compressBitmap(bitmap, 200.0F);
		if (bytes == null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			bitmap.recycle();
			L.e("Bitmap", "ImageUtils bitmapToJPEGByte recycle " + bitmap);
			return output.toByteArray();
		}
		return bytes;
	}

	/**
	 * bitmap 转drawable
	 *
	 */
	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * byte 转bitmap
	 *
	 */
	public static Bitmap byteToBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * byte  转drawable
	 *
	 */
	public static Drawable byteToDrawable(byte[] bytes) {
		return bitmapToDrawable(byteToBitmap(bytes));
	}
	/**
	 * 使用压缩质量进行压缩图片
	 */
	public static byte[] compressBitmap(Bitmap bitmap, float maxKB) {
		// Returns null for a null bitmap or one that is already small enough, and leaves that
		// bitmap unrecycled; every other path recycles it.
		if(bitmap == null) return null;
		float bitmapSize = getBitmapSize(bitmap);
		if (bitmapSize <= maxKB) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality steps down by 5 from 100 (100, 95, 90 …) until the JPEG fits maxKB. If quality 5
		// is still too large, the quality 5 result is returned.
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (true) {
			// Size of the current JPEG in KB, e.g. 307200 bytes gives 300 KB, which for maxKB 200
			// triggers another step down.
			float kb = baos.toByteArray().length / 1024.0F;
			if (kb > maxKB && quality > 5) {
				quality -= 5;
			} else {
				break;
			}
			baos.reset();
			if (quality <= 0) break;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		bitmap.recycle();
        L.e("Bitmap", "ImageUtils compressBitmap recycle "+bitmap);
		return baos.toByteArray();
	}

	/**
	 * drawable 转bitmap
	 *
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// The cast throws ClassCastException for any Drawable that is not a BitmapDrawable.
		BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
		return bitmapDrawable.getBitmap();
	}

	/**
	 * drawable  convert to bytes
	 *
	 */
	public static byte[] drawableToByte(Drawable drawable) {
		return bitmapToByte(drawableToBitmap(drawable));
	}

	/**
	 * get bitmap from url
	 *
	 */
	public static Bitmap getBitmapFromUrl(String urlString, int readTimeout) {
		return getBitmapFromUrl(urlString, readTimeout, null);
	}

	/**
	 * get bitmap from url
	 *
	 */
	public static Bitmap getBitmapFromUrl(String urlString, int readTimeout, Map<String, String> map) {
		InputStream is = getInputStreamFromUrl(urlString, readTimeout, map);
		// decodeStream returns null when the response is not a decodable image; an exception while
		// closing the stream is rethrown unchecked.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
		return bitmap;
	}

	/**
	 * get bitmap size in memory
	 *
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		// Pre HC-MR1
		if (Build.VERSION.SDK_INT < 12) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}

		// HC-MR1
		if (Build.VERSION.SDK_INT < 19) {
			return bitmap.getByteCount();
		}

		// After KitKat
		return bitmap.getAllocationByteCount();
	}

	/**
	 * get drawable from url
	 *
	 */
	public static Drawable getDrawableFromUrl(String urlString, int readTimeout) {
		return getDrawableFromUrl(urlString, readTimeout, null);
	}

	/**
	 * get drawable from url
	 *
	 */
	public static Drawable getDrawableFromUrl(String urlString, int readTimeout, Map<String, String> map) {
		InputStream is = getInputStreamFromUrl(urlString, readTimeout, map);
		// The stream is read fully before it is closed below; "src" is only the source name given
		// to the drawable.
		Drawable drawable = Drawable.createFromStream(is, "src");
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
		return drawable;
	}

	/**
	 * get inputstream from url
	 *
	 */
	public static InputStream getInputStreamFromUrl(String urlString, int readTimeout) {
		return getInputStreamFromUrl(urlString, readTimeout, null);
	}

	/**
	 * get inputstream from url
	 *
	 */
	public static InputStream getInputStreamFromUrl(String urlString, int readTimeout, Map<String, String> map) {
		// Headers are applied before getInputStream because request properties cannot be set once
		// the connection is open. A timeout of zero or less keeps the connection's default. The
		// caller must close the returned stream.
		InputStream is = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			setURLConnection(map, urlConn);
			if (readTimeout > 0) {
				urlConn.setReadTimeout(readTimeout);
			}
			is = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			throw new RuntimeException("MalformedURLException occurred. ", e);
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
		return is;
	}

	/**
	 * scale image
	 *
	 */
	public static Bitmap scaleImage(Bitmap bitmap, float scaleWidth, float scaleHeight) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// filter=true smooths the result, e.g. factors 0.5, 0.5 on a 200x100 bitmap give 100x50.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * scale image
	 *
	 */
	public static Bitmap scaleImageTo(Bitmap bitmap, int newWidth, int newHeight) {
		// Converts target pixels to factors, e.g. newWidth 100 on a 200-pixel-wide bitmap gives
		// 0.5.
		return scaleImage(bitmap, (float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
	}
	/**
	 * Entries with a null or empty key are skipped; values are passed through unchanged.
	 */
	public static void setURLConnection(Map<String, String> map, HttpURLConnection urlConnection) {
		if (!isEmpty(map) && urlConnection != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key != null && key.length() > 0) {
					urlConnection.setRequestProperty(key, entry.getValue());
				}
			}
		}
	}
}
