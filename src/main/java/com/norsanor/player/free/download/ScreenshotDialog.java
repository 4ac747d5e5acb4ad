/*
 * Builds a framed screenshot image and offers to share it. The constructor crops the screenshot to
 * the content area, paints the album art as the background, draws an accent-coloured frame and
 * places the crop inside it. The result is kept in image. The dialog's positive button calls
 * share, which writes image to a PNG in the cache directory and opens a chooser for ACTION_SEND.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the screenshot of the player, framed in the accent colour on the song's album art, and
 * shares it as a PNG. Only the activity's content is kept: the part of the content root (fit system
 * root area) inside the visible area.
 */
public class ScreenshotDialog {
    MaterialDialog dialog;
    /**
     * Drawn once in the constructor and reused by every share.
     */
    final Bitmap image;

    public ScreenshotDialog(final Context context, Bitmap screenshot, Bitmap albumArtBg, int accentColor, Rect visibleArea, Rect fitSystemRootArea) {
        Rect crop = new Rect(fitSystemRootArea);
        // Rect.intersect leaves the rect as it was and returns false when there is no overlap. The
        // crop then falls back to the whole visible area.
        if (!crop.intersect(visibleArea)) crop.set(visibleArea);
        // This keeps the crop inside the bitmap, so drawBitmap never reads beyond its edges; with
        // no overlap the whole screenshot is used.
        if (!crop.intersect(0, 0, screenshot.getWidth(), screenshot.getHeight())) crop.set(0, 0, screenshot.getWidth(), screenshot.getHeight());
        // For example, with a 1080 x 1920 crop, margin = 108 and frame = max(2, 10) = 10 px.
        int w = crop.width(), h = crop.height(), margin = w / 10, frame = Math.max(2, w / 100);
        image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The art fills the back, cut to the picture's proportions.
        int aw = albumArtBg.getWidth(), ah = albumArtBg.getHeight();
        // The art is cut to the crop's aspect ratio. For a 500 x 500 art and a 1080 x 1920 crop,
        // 500*1920 > 500*1080, so the width is cut: 500*1080/1920 = 281. The cut then runs from x
        // 109 to 390 over the full height, and is stretched over the whole image.
        Rect artPart = aw * h > ah * w ? new Rect((aw - ah * w / h) / 2, 0, (aw + ah * w / h) / 2, ah)
                : new Rect(0, (ah - aw * h / w) / 2, aw, (ah + aw * h / w) / 2);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG), framePaint = new Paint();
        canvas.drawBitmap(albumArtBg, artPart, new Rect(0, 0, w, h), paint);
        // The vertical margin is scaled by h/w, so the inner box keeps the crop's ratio. In the
        // example it is (108, 192, 972, 1728), which is 864 x 1536, the same 9:16 shape.
        Rect inner = new Rect(margin, margin * h / w, w - margin, h - margin * h / w);
        framePaint.setColor(accentColor);
        // The accent rectangle is drawn before the screenshot, so only a frame-wide band of it
        // shows around the inner box.
        canvas.drawRect(inner.left - frame, inner.top - frame, inner.right + frame, inner.bottom + frame, framePaint);
        canvas.drawBitmap(screenshot, crop, inner, paint);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_screenshot, null);
        ((ImageView) content.findViewById(R.id.iv_screenshot)).setImageBitmap(image);
        dialog = new MaterialDialog.Builder(context)
                .customView(content, false)
                .positiveText(R.string.screenshot_share)
                .negativeText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        share(context);
                    }
                })
                .build();
    }

    private void share(Context context) {
        // Always the same cache file, so each share overwrites the last.
        File file = new File(context.getCacheDir(), "screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Toaster.showToast(R.string.failed, Toast.LENGTH_SHORT);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(context, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, context.getString(R.string.screenshot_share)));
    }
}
