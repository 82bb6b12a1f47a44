/*
 * Builds the app's storage paths and offers small file helpers: whole-stream reads into bytes or
 * text, a file copy, an image check by header decode, and zip unpacking into the app's files
 * directory. Every read funnels into readAll, which closes the stream it is handed, and every copy
 * goes through one 8 KB loop that leaves closing to its caller. The pic and temp folders hang off
 * getDrawPath, so changing the saved folder moves them too.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.welvilix.newgirl.MyConstants;

public class FileUtil {

	/* the save folder chosen by DrawActivity.setSavePath */
	public static String getDrawPath() {
		// The folder under SDPATH is named by the system language, and that path is the default
		// handed to getKeyString for NAME_KEY.
		String name = LangUtils.isChinese() ? MyConstants.NAME_CN : MyConstants.NAME_EN;
		return SharedPreferenceUtil.getKeyString(MyConstants.NAME_KEY,
				MyConstants.SDPATH + File.separator + name);
	}

	/* pictures made with a photo */
	public static String getDrawPicPath() {
		return getDrawPath() + File.separator + "pic";
	}

	public static String getDrawTempPath() {
		return getDrawPath() + File.separator + "temp";
	}

	/* hall pictures rebuilt from their json */
	public static String getTempPath() {
		return MyConstants.CACHE_PATH + "temp";
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/* bytes free on the external storage */
	public static long getSDAvailaleSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/* "mkdir_success", "mkdir_fail" or "sd_no" */
	public static String mkDirInSD(String path) {
		if (!hasSdcard()) {
			return "sd_no";
		}
		File dir = new File(path);
		// isDirectory comes first because mkdirs returns false for a folder that already exists; a
		// path held by a plain file reports mkdir_fail.
		return dir.isDirectory() || dir.mkdirs() ? "mkdir_success" : "mkdir_fail";
	}

	/* the whole stream as UTF-8 text, null if it cannot be read; name is only for the log */
	public static String readString(InputStream is, String name) {
		try {
			// readAll closes is, so the stream is spent and closed after this call even when null
			// comes back; only IOException is caught.
			return new String(readAll(is), "UTF-8");
		} catch (IOException e) {
			Log.w("FileUtil", "cannot read " + name, e);
			return null;
		}
	}

	public static byte[] readBytes(String path) throws IOException {
		return readAll(new FileInputStream(path));
	}

	public static byte[] readAssBytes(AssetManager am, String path) throws IOException {
		return readAll(am.open(path));
	}

	/* null when the file is missing or unreadable */
	public static byte[] readPhoto(String path) {
		try {
			return readBytes(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			return bos.toByteArray();
		} finally {
			// Closing here makes each read helper own the stream it is given, whether copying
			// succeeds or throws.
			is.close();
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[8192];
		int len;
		// read returns -1 only at the end of the stream; len can be any count up to 8192, so only
		// that many bytes are written.
		while ((len = is.read(b)) != -1) {
			os.write(b, 0, len);
		}
	}

	public static boolean copyFile(File src, File dest) {
		try {
			InputStream is = new FileInputStream(src);
			OutputStream os = new FileOutputStream(dest);
			try {
				copy(is, os);
			} finally {
				is.close();
				os.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* the file decodes as a picture */
	public static boolean isImage(String path) {
		if (path == null) {
			return false;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the header is decoded, so no pixel memory is taken; a file that cannot be decoded
		// leaves the sizes non-positive and gives false.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		return opt.outWidth > 0 && opt.outHeight > 0;
	}

	/* unpacks an asset zip into filesDir/destName; returns that folder, "" on failure */
	public static String unZipInAssets(Context context, String zipName, String destName) {
		try {
			// The asset and SD variants differ only in the source stream; both unpack under
			// getFilesDir.
			return unZip(context.getAssets().open(zipName), new File(context.getFilesDir(), destName));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/* unpacks the zip downloaded into getDrawPath() into filesDir/destName; "" on failure */
	public static String unZipInSD(Context context, String zipName, String destName) {
		try {
			return unZip(new FileInputStream(getDrawPath() + File.separator + zipName),
					new File(context.getFilesDir(), destName));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String unZip(InputStream in, File destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			// The trailing separator keeps a sibling folder such as parts2 from matching a root of
			// parts.
			String root = destDir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				// An entry that resolves outside destDir, e.g. "../x.png" under files/parts giving
				// files/x.png, aborts the unpack; files written before it stay in place.
				if (!f.getCanonicalPath().startsWith(root)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// A file entry can come before any entry for its folder, so its parent folders
					// are made first.
					f.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(f);
					try {
						// copy reads zis only to the end of the current entry, and zis stays open
						// for the next getNextEntry.
						copy(zis, os);
					} finally {
						os.close();
					}
				}
			}
		} finally {
			zis.close();
		}
		return destDir.getAbsolutePath();
	}
}
