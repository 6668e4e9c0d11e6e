package com.zalmeno.speedysnowboarding;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class NonPlayer extends Object {

    public static final int OBJECT_OBSTACLE = 1;
    public static final int OBJECT_COIN = 2;

    private int type = 0;
    
    private float prevCollisionTop;

    public NonPlayer(float x, float y, float objectMax) {
        super(x, y, objectMax);
    }

    public NonPlayer(Bitmap image, float x, float y, float objectMax) {
        super(image, x, y, objectMax);
    }
    
    /**
     * Record the top before moving so isCollided can measure how far this step went.
     */
    @Override
    public void moveVertical(float y) {
        this.prevCollisionTop = this.getCollisionRect().top;
        super.moveVertical(y);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * True on a direct overlap, or when the player hangs past either level edge and the wrapped
     * part overlaps, or when a fast upward move is swept in height-sized steps.
     */
    public boolean isCollided(Player p, int levelWidth) {
        if (this.getCollisionRect().intersect(p.getCollisionRect())) {
            return true;
        } else if (p.getCollisionRect().left < 0) {
            /**
             * TODO: Player could fall at screen.right when the object is at screen.left
             */
            if (new RectF(
                    levelWidth + p.getCollisionRect().left,
                    p.getCollisionRect().top,
                    levelWidth,
                    p.getCollisionRect().bottom).intersect(this.getCollisionRect()))
                return true;
        } else if (p.getCollisionRect().right > levelWidth) {
            /**
             * TODO: Player could fall at screen.left when the object is at screen.right
             */
            if (new RectF(
                    0,
                    p.getCollisionRect().top,
                    p.getCollisionRect().right - levelWidth,
                    p.getCollisionRect().bottom).intersect(this.getCollisionRect()))
                return true;
        } else if(prevCollisionTop - this.getCollisionRect().bottom > 0) {

            /**
             * Originally, this is called at every frame, but player may pass behind an object
             * when the movement is too fast.
             * In that case, player stays in the screen but never collides with an object
             *
             *
             * To avoid that issue, the program checks for collision between player and object
             * multiple times as long as the distance between current and previous frame is
             * greater than object height
             */

            // the distance the object actually moved in the current frame
            float distance = prevCollisionTop - this.getCollisionRect().bottom;
            // Steps by collision height from the object's current top down to where it was, so
            // that height must be positive or y never advances.
            for (float y = 0; y < distance; y += this.getCollisionRect().height()) {
                if(new RectF(
                        this.getCollisionRect().left,
                        this.getCollisionRect().top + y,
                        this.getCollisionRect().right,
                        this.getCollisionRect().top + y + this.getCollisionRect().height()
                ).intersect(p.getCollisionRect())) {
                    return true;
                }
            }
        }
        return false;
    }
}
