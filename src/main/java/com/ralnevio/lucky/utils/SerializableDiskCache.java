/*
 * Stores and loads Java-serialized objects as files in the app's private file directory, using
 * bare file names resolved through the Context. readObject returns null for a missing file or a
 * failed read, and saveObject reports success as a boolean.
 */
package com.ralnevio.lucky.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializableDiskCache {

	private SerializableDiskCache() {

	}

	public static Serializable readObject(String file, Context ctx) {
		if (!isExistDataCache(file, ctx)) {
			return null;
		}
		Serializable data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = ctx.openFileInput(file);
			ois = new ObjectInputStream(fis);
			data = (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException) {
				File dataFile = ctx.getFileStreamPath(file);
				dataFile.delete();
			}
		} finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static boolean saveObject(Serializable ser, String fileName,
			Context ctx) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier file of that name; true is returned only after
			// writeObject and flush succeed, and errors while closing do not change it.
			fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			return true;
		} catch (Exception e) {
		} finally {
			try {
				if (oos != null)
					oos.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public static void deleteObject(Context ctx, String filePath) {
		File data = ctx.getFileStreamPath(filePath);
		if (data != null && data.exists())
			data.delete();
	}

	private static boolean isExistDataCache(String cachefile, Context ctx) {
		boolean exist = false;
		File data = ctx.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}
}
