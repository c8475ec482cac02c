/*
 * Crops the centred square of a photo, then paints it through a clamped bitmap shader onto a
 * transparent ARGB_8888 bitmap of the same size, so only the pixels inside the circle are kept.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.support;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class AvatarLoader {

    /**
     * The largest centred square of the photo, cut to a circle. A null photo stays null.
     */
    public static Bitmap createAvatar(Bitmap photo) {
        if (photo == null) {
            return null;
        }
        int size = Math.min(photo.getWidth(), photo.getHeight());
        // For a 400x300 photo the size is 300, so the crop starts at x 50, y 0.
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - size) / 2,
                (photo.getHeight() - size) / 2, size, size);
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(avatar).drawCircle(radius, radius, radius, paint);
        return avatar;
    }
}
