package com.mivefen.juliet.camera.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.mivefen.juliet.R;

import org.holoeverywhere.app.AlertDialog;

/**
 * Soft pink glow inside a heart: the photo is tinted through a colour matrix, then everything
 * outside a centred heart is veiled in translucent pink. Its help tells to keep faces in the heart.
 */
public class EndlessLoveFilter extends CameraFilter {

    private final String help;
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EndlessLoveFilter(Context context) {
        help = context.getString(R.string.camera_filter_endless_love_help);
        // Red and blue are lifted a little and green lowered, which turns greys rosy.
        photoPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                1.05f, 0.05f, 0, 0, 18,
                0, 0.92f, 0, 0, 6,
                0, 0.05f, 0.98f, 0, 22,
                0, 0, 0, 1, 0 })));
        framePaint.setColor(Color.argb(150, 255, 190, 215));
    }

    @Override
    public String getName() {
        return "Endless Love";
    }

    @Override
    public String getShortName() {
        return "EL";
    }

    @Override
    public void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap) {
        Canvas canvas = new Canvas(bufferBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, photoPaint);

        // The heart spans 90% of the shorter side, centred; INVERSE_WINDING fills its outside.
        float w = bufferBitmap.getWidth();
        float h = bufferBitmap.getHeight();
        float s = Math.min(w, h) * 0.9f;
        float left = (w - s) / 2;
        float top = (h - s) / 2;
        Path heart = new Path();
        heart.moveTo(left + s / 2, top + s);
        heart.cubicTo(left - s * 0.1f, top + s * 0.55f, left, top, left + s / 4, top + s * 0.05f);
        heart.cubicTo(left + s * 0.4f, top + s * 0.08f, left + s / 2, top + s * 0.25f, left + s / 2, top + s * 0.25f);
        heart.cubicTo(left + s / 2, top + s * 0.25f, left + s * 0.6f, top + s * 0.08f, left + s * 0.75f, top + s * 0.05f);
        heart.cubicTo(left + s, top, left + s * 1.1f, top + s * 0.55f, left + s / 2, top + s);
        heart.close();
        heart.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(heart, framePaint);
    }

    @Override
    public void setSize(int width, int height) {
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public void showHelp(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(getName()).setMessage(help).setPositiveButton(R.string.ok, null).show();
    }
}
