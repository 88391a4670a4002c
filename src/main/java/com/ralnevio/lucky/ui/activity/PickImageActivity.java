package com.ralnevio.lucky.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ralnevio.lucky.utils.RLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A screen that takes a picture from the camera or the gallery, crops it to a square when
 * needCrop() says so, and hands the file, named getImageName(), to onImageResult.
 */
public abstract class PickImageActivity extends AppCompatActivity {
	private static final int REQUEST_CAMERA = 0x701;
	private static final int REQUEST_GALLERY = 0x702;
	private static final int REQUEST_CROP = 0x703;

	protected abstract void onImageResult(String imagePath);

	protected abstract String getImageName();

	protected boolean needCrop() {
		return true;
	}

	protected void pickFromCamera() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
		startPick(i, REQUEST_CAMERA);
	}

	protected void pickFromGallery() {
		startPick(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
	}

	private void startPick(Intent i, int requestCode) {
		try {
			startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show();
		}
	}

	private File getCameraFile() {
		return new File(getExternalCacheDir(), "camera.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		File image = new File(getExternalCacheDir(), getImageName());
		if (requestCode == REQUEST_CROP) {
			onImageResult(image.getAbsolutePath());
		} else if (requestCode == REQUEST_CAMERA || (requestCode == REQUEST_GALLERY && data != null && data.getData() != null)) {
			Uri source = requestCode == REQUEST_CAMERA ? Uri.fromFile(getCameraFile()) : data.getData();
			Intent crop = new Intent("com.android.camera.action.CROP");
			crop.setDataAndType(source, "image/*");
			crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			crop.putExtra("crop", "true");
			crop.putExtra("aspectX", 1);
			crop.putExtra("aspectY", 1);
			crop.putExtra("outputX", 480);
			crop.putExtra("outputY", 480);
			crop.putExtra("return-data", false);
			crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
			// no crop app on the device: the picture goes on uncropped
			if (needCrop() && crop.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(crop, REQUEST_CROP);
			} else if (copy(source, image)) {
				onImageResult(image.getAbsolutePath());
			}
		}
	}

	private boolean copy(Uri source, File target) {
		try {
			InputStream in = getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			RLog.e("copy picked image error", e);
			return false;
		}
	}
}
