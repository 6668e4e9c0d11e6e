/*
 * Models a bear obstacle that runs sideways and animates by swapping between frame bitmaps. The
 * constructor loads the first frame. When the bear runs left, it mirrors that frame and negates
 * the speed. It also works out how many calls to wait between frame changes from the image width
 * and the speed. nextImage is called repeatedly to count down and, when due, reload and mirror the
 * next frame; moveHorizontal shifts the bear by the signed speed through the superclass.
 */
package com.zalmeno.speedysnowboarding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Bear extends Obstacle {

    /**
     * Frames played forward and back in ping-pong order by nextImage; with two frames the index
     * simply alternates 0, 1, 0, 1.
     */
    public static final int[] bearAnim = {R.drawable.bear_0_anim_0, R.drawable.bear_0_anim_1};
    public static final int RUN_LEFT = 1;
    public static final int RUN_RIGHT = 2;

    private int direction;
    private float dx;
    private int imageDirection;
    private int currentImageIndex;
    private Resources resources;
    private int waitTime;
    private int lastImageCount;

    public Bear(Resources res, float scale, float x, float y, int dir, float dx) {
        super(ImageLoading.loadImage(res, bearAnim[0]), x, y, scale, COLLISION_BEAR);
        resources = res;
        currentImageIndex = 0;
        imageDirection = 1;
        lastImageCount = 0;
        // Frames change after roughly a third of the image width has been travelled. Width 90 and
        // dx 2 give 90/3 = 30, then 30/2 = 15. The first division is integer, so width 91 also
        // gives 30.
        waitTime = (int) (getImage().getWidth() / 3 / dx);

        direction = dir;
        // Any direction other than RUN_LEFT counts as running right, keeping the image unflipped
        // and dx positive.
        if (direction == RUN_LEFT) {
            Matrix flip = new Matrix();
            flip.preScale(-1, 1);
            Bitmap tmp = getImage();
            setImage(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), flip, true));
            this.dx = dx * -1;
        } else {
            this.dx = dx;
        }
    }

    @Override
    public void nextImage() {
        // The counter climbs from 0 past waitTime before a switch, so frames change every waitTime
        // + 2 calls: with waitTime 2, the fourth call switches.
        if (lastImageCount > waitTime) {
            lastImageCount = 0;
            currentImageIndex += imageDirection;
            if (currentImageIndex < 0) {
                currentImageIndex = 1;
                imageDirection = 1;
            } else if (currentImageIndex >= bearAnim.length) {
                currentImageIndex = bearAnim.length - 2;
                imageDirection = -1;
            }
            // Each switch reloads the frame from resources, so the left-facing mirror has to be
            // applied again.
            Bitmap tmp = ImageLoading.loadImage(resources, bearAnim[currentImageIndex]);
            if (direction == RUN_LEFT) {
                Matrix flip = new Matrix();
                flip.preScale(-1, 1);
                setImage(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), flip, true));
            } else {
                setImage(tmp);
            }
        } else {
            lastImageCount++;
        }
    }

    public void moveHorizontal() {
        super.moveHorizontal(dx);
    }
}
