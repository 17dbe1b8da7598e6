/*
 * Keeps the context it needs to write a picture of a WebView into the external cache and to start
 * the system share chooser for that file.
 */
package com.Ryatek.ble;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.webkit.WebView;

public class Share {

	private Context mContext;

	public Share(Context context) {
		mContext = context;
	}

	/**
	 * Saves a picture of the page as a PNG file and opens the system share chooser with it
	 */
	public void SharePic(WebView webView) {
		// The view must be laid out, because a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
				Bitmap.Config.ARGB_8888);
		webView.draw(new Canvas(bitmap));
		File file = new File(mContext.getExternalCacheDir(), "share.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when writing the file failed.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		mContext.startActivity(Intent.createChooser(intent, "share"));
	}
}
