/*
 * Shows the image at the intent's "url" in a zoomable PhotoView through Universal Image Loader and
 * closes on a tap on the image. The save button writes the view's drawing cache to a folder under
 * external storage on a background thread, and results reach the user as toasts posted to the UI
 * thread. The file name comes from the URL's last path segment.
 */
package com.ralnevio.lucky.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.view.PhotoView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.ImageUtils;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;


public class GalleryActivity extends AppCompatActivity implements View.OnClickListener,
		PhotoViewAttacher.OnPhotoTapListener {
	private String url;
	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	/**
	 * Folder name appended to the external storage root.
	 */
	private final static String SAVE_PATH = "/lucky";// 图片保存位置
	private PhotoView img;
	private long lastTime;
	/**
	 * Milliseconds that must pass between save taps.
	 */
	private long MIN_CLICK = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);
		url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			this.finish();
		} else {
			img = (PhotoView) findViewById(R.id.img);
			findViewById(R.id.save_img).setOnClickListener(this);
			img.setOnClickListener(this);
			// Lets SaveTask take the displayed bitmap from the drawing cache.
			img.setDrawingCacheEnabled(true);
			img.setOnPhotoTapListener(this);
			mLoader.displayImage(url, img);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == img) {
			finish();
		} else {
			// Save img
			long currentTime = System.currentTimeMillis();
			// Ignored taps still move lastTime: taps at 0, 1500 and 3000 ms save only once, since
			// neither 1500 ms gap exceeds 2000.
			if (currentTime - lastTime > MIN_CLICK) {
				saveImg();
			}
			lastTime = currentTime;
		}
	}

	private void saveImg() {
		if (!Utils.isSdCardAvailable()) {
			notifyUser("SDCard 不可用，请检查");
		} else {
			new SaveTask().start();
		}
	}

	/**
	 * 获取保存路径
	 */
	private String getFullPath() {
		// getSavePath also creates the folder if needed, so this has a side effect.
		StringBuffer s = new StringBuffer();
		s.append(getSavePath());
		s.append(File.separator);
		s.append(getSaveName());

		return s.toString();
	}

	/**
	 * 获取保存路径
	 */
	private String getSavePath() {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append(File.separator);
		sb.append(SAVE_PATH);

		// The result of mkdirs is not checked; the path is returned either way.
		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdirs();
		}

		return f.getPath();
	}

	/**
	 * 获取保存的图片名称，尽量与图片名称相同
	 */
	private String getSaveName() {
		// Decodes the last path segment and keeps only its final name part, so ".../img/cat" gives
		// "cat".
		String name = Uri.decode(Uri.parse(url).getLastPathSegment());
		name = new File(name).getName();
		// Stops "." or ".." being used as a file name: "." becomes "_", which then gets ".jpg"
		// below.
		if (name.equals(".") || name.equals(".."))
			name = name.replace('.', '_');

		// A name without a dot is given ".jpg", so "cat" is saved as "cat.jpg".
		if (!name.contains("."))
			name = new StringBuilder().append(name).append(".jpg").toString();

		return name;
	}

	private void notifyUser(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Called from SaveTask's thread, so the toast is posted to the UI thread here.
				Toast.makeText(Lucky.S_CTX, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		finish();
	}

	private class SaveTask extends Thread {
		@Override
		public void run() {
			File path = new File(getSavePath());
			if (!path.exists()) {
				path.mkdirs();
			}
			File file = new File(getFullPath());
			// An existing file is never overwritten; the user is told its path.
			if (file.exists()) {
				notifyUser("图片已存在  " + file.getAbsolutePath());
			} else {
				// Null when the image has not been drawn yet, reported as not loaded.
				Bitmap bitmap = img.getDrawingCache();
				if (bitmap == null) {
					notifyUser("图片还未加载完成");
				} else {
					// Rebuilds the same folder and name as getFullPath, so the check above and
					// this save use one path.
					File f = ImageUtils.saveBitmap2Sdcard(bitmap, getSavePath(), getSaveName());
					if (f == null) {
						notifyUser("图片存储失败");
					} else {
						notifyUser("图片存储成功 " + f.getAbsolutePath());
					}
				}
			}
		}
	}
}
