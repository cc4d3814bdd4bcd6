package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.dorridor.gysdk.interf.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader {
	public static ImageLoader instance;

	/**
	 * Decodes the file at str scaled toward f wide by f2 high. The first pass reads only the
	 * bounds; the second pass decodes the pixels. Of the width and height ratios it uses the
	 * smaller one, so both sides stay at least the target size. Example: 4000x3000 with f=f2=1000
	 * gives 3000/1000 = 3. The decoder rounds this down to a power of two, here 2.
	 */
	public static Bitmap decodeSampledBitmap(Context context, String str, Float f, Float f2) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(str, options);
		int i = 0;
		float f3 = (float) options.outHeight;
		float f4 = (float) options.outWidth;
		if (f != null && f2 != null) {
			if (f3 / f4 >= f2.floatValue() / f.floatValue()) {
				i = (int) (f4 / f.floatValue());
			} else {
				i = (int) (f3 / f2.floatValue());
			}
		} else if (f != null || f2 != null) {
			if (f != null) {
				i = (int) (f4 / f.floatValue());
			} else {
				i = (int) (f3 / f2.floatValue());
			}
		} else {
			// With no target size, the screen size is used instead.
			float f5 = (float) ScreenMetrics.getInstance().getDisplayMetrics(context).heightPixels;
			float f6 = (float) ScreenMetrics.getInstance().getDisplayMetrics(context).widthPixels;
			if (f3 / f4 >= f5 / f6) {
				i = (int) (f3 / f5);
			} else {
				i = (int) (f4 / f6);
			}
		}
		// A ratio below 1, from a source smaller than the target or from bounds that could not be
		// read, falls back to 1, which means full size.
		if (i < 1) {
			i = 1;
		}
		options.inSampleSize = i;
		options.inJustDecodeBounds = false;
		// RGB_565 uses half the memory of ARGB_8888 but drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeFile(str, options);
	}

	/**
	 * Writes a resized, rotated and size-limited copy of str2 under str/EXAMPLESDK/TEMPS/. Returns
	 * null when str2 cannot be decoded.
	 */
	public static java.io.File compressToFile(String str, String str2) throws IOException {
		try {
			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(str2, options);
			options.inJustDecodeBounds = false;
			int i = 1;
			// Only the integer part of width/1080 is used. Example: 2500 px wide gives a factor of
			// 2.
			if (((float) options.outWidth) > 1080.0f) {
				i = (int) (((float) options.outWidth) / 1080.0f);
			}
			if (i <= 0) {
				i = 1;
			}
			options.inSampleSize = i;
			File result = null;
			Bitmap decodeFile = BitmapFactory.decodeFile(str2, options);
			if (decodeFile != null) {
				try {
					int attributeInt = new ExifInterface(str2).getAttributeInt("Orientation", 1);
					// Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Any other value
					// means no rotation.
					int i2 = attributeInt != 3 ? attributeInt != 6 ? attributeInt != 8 ? 0 : 270 : 90 : 180;
					if (i2 != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate((float) i2);
						decodeFile = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap = decodeFile;
			} else {
				bitmap = null;
			}
			if (bitmap != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// A .png source, in any case, is encoded as PNG; any other source as JPEG.
				String lower = str2.toLowerCase(Locale.ROOT);
				if (lower.endsWith(".png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
				}
				long length = ((long) byteArrayOutputStream.toByteArray().length) / 1024;
				int i3 = 100;
				// Above 200 KB, the image is re-encoded as JPEG, dropping quality by 5 each time,
				// until it is at most a quarter of the first size. Example: 800 KB targets 200 KB.
				if (length > 200) {
					long longValue = new BigDecimal((double) length).multiply(new BigDecimal(0.25d)).longValue();
					while (((long) byteArrayOutputStream.toByteArray().length) / 1024 > longValue) {
						i3 -= 5;
						byteArrayOutputStream.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, i3, byteArrayOutputStream);
					}
				}
				File file = new File(str + "/EXAMPLESDK/TEMPS/");
				if (!file.exists()) {
					file.mkdirs();
				}
				String valueOf = String.valueOf(System.currentTimeMillis());
				// The name comes from the current time in milliseconds. The extension follows the
				// encoding: .png only for a PNG that was not re-encoded as JPEG, else .jpeg or .jpg.
				String str3 = lower.endsWith(".png") ? (length > 200 ? valueOf + ".jpg" : valueOf + ".png") : lower.endsWith(".jpeg") ? valueOf + ".jpeg" : valueOf + ".jpg";
				result = new File(file.getPath(), str3);
				FileOutputStream fileOutputStream = new FileOutputStream(result);
				try {
					fileOutputStream.write(byteArrayOutputStream.toByteArray());
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}
				try {
					fileOutputStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				if (!(bitmap == null || bitmap.isRecycled())) {
					bitmap.recycle();
				}
			}
			return result;
		} catch (Throwable th) {
			// Rethrows checked exceptions as they are, without wrapping them.
			throw sneakyThrow(th);
		}
	}

	/**
	 * Each call gets its own one-thread executor, and the task shuts it down when it finishes.
	 */
	public final void loadImage(Context context, String str, Consumer<Bitmap> consumer) {
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new LoadImageThreadFactory());
		threadPoolExecutor.execute(() -> loadAndDeliver(context, null, null, str, consumer, threadPoolExecutor));
	}

	/**
	 * f and f2 are the target width and height. With only one given, it is used for both sides.
	 * With neither, half the screen is used.
	 */
	public final void loadAndDeliver(Context context, Float f, Float f2, String str, Consumer consumer, ThreadPoolExecutor threadPoolExecutor) {
		RequestManager with = Glide.with(context);
		try {
			boolean z;
			int intValue;
			int intValue2;
			// Older Glide versions have no RequestManager.downloadOnly(), so pick the API by reflection
			Class<?> cls = Class.forName("com.bumptech.glide.RequestManager");
			Method[] methods = cls.getMethods();
			int length = methods.length;
			int i = 0;
			while (true) {
				if (i >= length) {
					z = false;
					break;
				}
				else if ("downloadOnly".equals(methods[i].getName())) {
					z = true;
					break;
				}
				else {
					i++;
				}
			}
			if (f == null || f2 == null) {
				if (f != null || f2 != null) {
					if (f != null) {
						intValue2 = f.intValue();
						intValue = f.intValue();
					}
					else {
						intValue2 = f2.intValue();
						intValue = f2.intValue();
					}
				}
				else {
					intValue2 = ScreenMetrics.getInstance().getDisplayMetrics(context).widthPixels / 2;
					intValue = ScreenMetrics.getInstance().getDisplayMetrics(context).heightPixels / 2;
				}
			}
			else {
				intValue2 = f.intValue();
				intValue = f2.intValue();
			}
			FutureTarget futureTarget;
			FutureTarget futureTarget2;
			// Both branches yield a FutureTarget for the downloaded File at the given size.
			if (z) {
				Object invoke = cls.getMethod("downloadOnly").invoke(with);
				Class<?> cls2 = Class.forName("com.bumptech.glide.RequestBuilder");
				cls2.getMethod("load", String.class).invoke(invoke, str);
				futureTarget = (FutureTarget) cls2.getMethod("submit", Integer.TYPE, Integer.TYPE).invoke(invoke, Integer.valueOf(intValue2), Integer.valueOf(intValue));
			}
			else {
				Object invoke2 = cls.getMethod("load", String.class).invoke(with, str);
				Class<?> cls3 = Class.forName("com.bumptech.glide.DrawableTypeRequest");
				futureTarget = (FutureTarget) cls3.getMethod("downloadOnly", Integer.TYPE, Integer.TYPE).invoke(invoke2, Integer.valueOf(intValue2), Integer.valueOf(intValue));
			}
			futureTarget2 = futureTarget;
			if (futureTarget2 != null) {
				// get() blocks this worker thread until the download ends. context must be an
				// Activity so the bitmap can be delivered on the UI thread.
				try {
					((Activity) context).runOnUiThread(new BitmapConsumerRunnable(consumer, decodeSampledBitmap(context, ((java.io.File) futureTarget2.get()).getAbsolutePath(), f, f2)));
				}
				catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			// The executor is shut down on every path so its thread can end.
			if (!threadPoolExecutor.isShutdown()) {
				threadPoolExecutor.shutdown();
			}
		}
		catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
			if (!threadPoolExecutor.isShutdown()) {
				threadPoolExecutor.shutdown();
			}
			throw new RuntimeException(e);
		}
		catch (Throwable th) {
			if (!threadPoolExecutor.isShutdown()) {
				threadPoolExecutor.shutdown();
			}
			throw th;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
