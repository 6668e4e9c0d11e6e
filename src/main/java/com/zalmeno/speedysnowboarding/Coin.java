/*
 * A collectable coin that spins by redrawing its stored bitmap at an angle that grows by one
 * degree each tick.
 */
package com.zalmeno.speedysnowboarding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class Coin extends NonPlayer {

    private Bitmap image;
    private int angle;

    public Coin(float x, float y, float scale, Resources res) {
        super(x, y, scale);
        image = ImageLoading.loadImage(res, R.drawable.coin);
        angle = 0;
        // The collision box is widened by a tenth of scale on every side, truncated to int: scale
        // 50 gives 5 pixels, scale 5 gives 0.
        int collisionMargin = (int) (0.1 * scale);
        setImage(image);
        setRect(x, y);
        setCollisionRect(new RectF(x - collisionMargin, y - collisionMargin, x + getRect().width() + collisionMargin, y + getRect().height() + collisionMargin));
        setType(OBJECT_COIN);
    }

    @Override
    public void nextImage() {
        Matrix rotate = new Matrix();
        rotate.postRotate(angle);
        // Rotates the stored original by the absolute angle, so each frame depends only on angle
        // and not on earlier frames.
        setImage(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotate, true));
        // The angle climbs from 0 to 360 one degree per call, then returns to 0.
        if (angle < 360) {
            angle++;
        } else {
            angle = 0;
        }
    }
}
