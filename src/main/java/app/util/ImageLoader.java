/*
 * Loads and shrinks images into Bitmaps and writes compressed copies to a cache folder. loadImage
 * gives each request its own one-thread executor. loadAndDeliver runs there: it downloads the
 * image to a file through Glide, blocks until the file is ready, decodes it with
 * decodeSampledBitmap and posts the Bitmap to the consumer on the UI thread. The context must
 * therefore be an Activity. compressToFile works separately: it subsamples, rotates by EXIF,
 * re-encodes and writes the result.
 */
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
	 * Decodes the file at path scaled toward targetWidth wide by targetHeight high. The first pass
	 * reads only the bounds; the second pass decodes the pixels. Of the width and height ratios it
	 * uses the smaller one, so both sides stay at least the target size. Example: 4000x3000 with
	 * targets of 1000 gives 3000/1000 = 3. The decoder rounds this down to a power of two, here 2.
	 */
	public static Bitmap decodeSampledBitmap(Context context, String path, Float targetWidth, Float targetHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 0;
		float height = (float) options.outHeight;
		float width = (float) options.outWidth;
		if (targetWidth != null && targetHeight != null) {
			// The image's height-to-width ratio is compared with the target's; when the image is
			// relatively taller, its width ratio is the smaller of the two.
			if (height / width >= targetHeight.floatValue() / targetWidth.floatValue()) {
				sampleSize = (int) (width / targetWidth.floatValue());
			} else {
				sampleSize = (int) (height / targetHeight.floatValue());
			}
		} else if (targetWidth != null || targetHeight != null) {
			if (targetWidth != null) {
				sampleSize = (int) (width / targetWidth.floatValue());
			} else {
				sampleSize = (int) (height / targetHeight.floatValue());
			}
		} else {
			// With no target the screen is used, and here the larger ratio is chosen. Example:
			// 3000 wide by 4000 high on a 1080 by 1920 screen gives 1.33 < 1.78, so 3000/1080 = 2.
			float screenHeight = (float) ScreenMetrics.getInstance().getDisplayMetrics(context).heightPixels;
			float screenWidth = (float) ScreenMetrics.getInstance().getDisplayMetrics(context).widthPixels;
			if (height / width >= screenHeight / screenWidth) {
				sampleSize = (int) (height / screenHeight);
			} else {
				sampleSize = (int) (width / screenWidth);
			}
		}
		// An image smaller than its target gives a ratio below 1, which the cast turns into 0;
		// inSampleSize needs at least 1.
		if (sampleSize < 1) {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel and keeps no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes a resized, rotated and size-limited copy of sourcePath under cacheDir/EXAMPLESDK/TEMPS/.
	 * Returns null when sourcePath cannot be decoded.
	 */
	public static File compressToFile(String cacheDir, String sourcePath) throws IOException {
		try {
			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourcePath, options);
			options.inJustDecodeBounds = false;
			int sampleSize = 1;
			// Only the width is limited. Example: 4000 px wide gives 3, which the decoder applies
			// as 2.
			if (((float) options.outWidth) > 1080.0f) {
				sampleSize = (int) (((float) options.outWidth) / 1080.0f);
			}
			if (sampleSize <= 0) {
				sampleSize = 1;
			}
			options.inSampleSize = sampleSize;
			File result = null;
			Bitmap decoded = BitmapFactory.decodeFile(sourcePath, options);
			if (decoded != null) {
				try {
					int orientation = new ExifInterface(sourcePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					// EXIF 180, 90 and 270 map to those degrees; every other orientation, flips
					// included, gives 0 and no rotation.
					int degrees = orientation != ExifInterface.ORIENTATION_ROTATE_180
							? orientation != ExifInterface.ORIENTATION_ROTATE_90
							? orientation != ExifInterface.ORIENTATION_ROTATE_270 ? 0 : 270 : 90 : 180;
					if (degrees != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate((float) degrees);
						decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap = decoded;
			} else {
				bitmap = null;
			}
			if (bitmap != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// A .png source, in any case, is encoded as PNG; any other source as JPEG.
				String lower = sourcePath.toLowerCase(Locale.ROOT);
				if (lower.endsWith(".png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
				}
				// Size of the first full-quality encoding, in whole kilobytes.
				long sizeKb = ((long) byteArrayOutputStream.toByteArray().length) / 1024;
				int quality = 100;
				if (sizeKb > 200) {
					// Above 200 KB the target is a quarter of the first size, e.g. 800 KB gives
					// 200 KB. Quality then drops by 5 per pass until the output fits, always as
					// JPEG, so a PNG source is re-encoded.
					long targetKb = new BigDecimal((double) sizeKb).multiply(new BigDecimal(0.25d)).longValue();
					while (((long) byteArrayOutputStream.toByteArray().length) / 1024 > targetKb) {
						quality -= 5;
						byteArrayOutputStream.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
					}
				}
				File dir = new File(cacheDir + "/EXAMPLESDK/TEMPS/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String timestamp = String.valueOf(System.currentTimeMillis());
				// The name comes from the current time in milliseconds. The extension follows the
				// encoding: .png only for a PNG that was not re-encoded as JPEG, else .jpeg or .jpg.
				String fileName = lower.endsWith(".png") ? (sizeKb > 200 ? timestamp + ".jpg" : timestamp + ".png") : lower.endsWith(".jpeg") ? timestamp + ".jpeg" : timestamp + ".jpg";
				result = new File(dir.getPath(), fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(result);
				try {
					fileOutputStream.write(byteArrayOutputStream.toByteArray());
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}
				// The bitmap is freed here, as only the file is returned.
				if (!(bitmap == null || bitmap.isRecycled())) {
					bitmap.recycle();
				}
			}
			return result;
		} catch (Throwable th) {
			// Rethrows any failure unchanged, checked exceptions included, without wrapping it.
			throw sneakyThrow(th);
		}
	}

	/**
	 * Each call builds its own executor, so separate loads run concurrently and the caller's
	 * thread does not wait.
	 */
	public final void loadImage(Context context, String url, Consumer<Bitmap> consumer) {
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new LoadImageThreadFactory());
		threadPoolExecutor.execute(() -> loadAndDeliver(context, null, null, url, consumer, threadPoolExecutor));
	}

	/**
	 * targetWidth and targetHeight give the target size. With only one given, it is used for both
	 * sides. With neither, half the screen is used.
	 */
	public final void loadAndDeliver(Context context, Float targetWidth, Float targetHeight, String url, Consumer consumer, ThreadPoolExecutor threadPoolExecutor) {
		RequestManager requestManager = Glide.with(context);
		try {
			boolean hasDownloadOnly;
			int height;
			int width;
			// Older Glide versions have no RequestManager.downloadOnly(), so pick the API by reflection
			Class<?> requestManagerClass = Class.forName("com.bumptech.glide.RequestManager");
			// Looks for a public method named downloadOnly on RequestManager; the first match ends
			// the search.
			Method[] methods = requestManagerClass.getMethods();
			int length = methods.length;
			int i = 0;
			while (true) {
				if (i >= length) {
					hasDownloadOnly = false;
					break;
				}
				else if ("downloadOnly".equals(methods[i].getName())) {
					hasDownloadOnly = true;
					break;
				}
				else {
					i++;
				}
			}
			if (targetWidth == null || targetHeight == null) {
				if (targetWidth != null || targetHeight != null) {
					if (targetWidth != null) {
						width = targetWidth.intValue();
						height = targetWidth.intValue();
					}
					else {
						width = targetHeight.intValue();
						height = targetHeight.intValue();
					}
				}
				else {
					// Example: a 1080 by 1920 screen gives a download size of 540 by 960.
					width = ScreenMetrics.getInstance().getDisplayMetrics(context).widthPixels / 2;
					height = ScreenMetrics.getInstance().getDisplayMetrics(context).heightPixels / 2;
				}
			}
			else {
				width = targetWidth.intValue();
				height = targetHeight.intValue();
			}
			FutureTarget futureTarget;
			// With downloadOnly() the calls are downloadOnly, load(url), then submit(width,
			// height). Without it they are load(url), then downloadOnly(width, height). Both yield
			// a FutureTarget for the downloaded file.
			if (hasDownloadOnly) {
				Object requestBuilder = requestManagerClass.getMethod("downloadOnly").invoke(requestManager);
				Class<?> requestBuilderClass = Class.forName("com.bumptech.glide.RequestBuilder");
				requestBuilderClass.getMethod("load", String.class).invoke(requestBuilder, url);
				futureTarget = (FutureTarget) requestBuilderClass.getMethod("submit", Integer.TYPE, Integer.TYPE).invoke(requestBuilder, Integer.valueOf(width), Integer.valueOf(height));
			}
			else {
				Object drawableTypeRequest = requestManagerClass.getMethod("load", String.class).invoke(requestManager, url);
				Class<?> drawableTypeRequestClass = Class.forName("com.bumptech.glide.DrawableTypeRequest");
				futureTarget = (FutureTarget) drawableTypeRequestClass.getMethod("downloadOnly", Integer.TYPE, Integer.TYPE).invoke(drawableTypeRequest, Integer.valueOf(width), Integer.valueOf(height));
			}
			if (futureTarget != null) {
				try {
					((Activity) context).runOnUiThread(new BitmapConsumerRunnable(consumer, decodeSampledBitmap(context, ((File) futureTarget.get()).getAbsolutePath(), targetWidth, targetHeight)));
				}
				catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			// Shutting down lets the pool's only thread end once this task returns.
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

	/**
	 * The cast to T is erased at runtime, so any Throwable is thrown while the compiler treats it
	 * as unchecked. The RuntimeException return type lets callers write throw sneakyThrow(th).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
