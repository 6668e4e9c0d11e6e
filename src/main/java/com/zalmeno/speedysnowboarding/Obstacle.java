/*
 * Builds an obstacle whose collision box is a smaller region near the base of its drawn image. The
 * collision flag picks the region's fractions of the drawn width and height. The box is then
 * placed at the drawn rectangle's current position. The static arrays list drawable resource ids
 * for tree and rock images.
 */
package com.zalmeno.speedysnowboarding;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class Obstacle extends NonPlayer {
    public static final int[] trees = {
            R.drawable.tree0, R.drawable.tree1, R.drawable.tree2,
            R.drawable.tree3, R.drawable.tree4,
            R.drawable.tree_dead_1, R.drawable.tree_dead_2
    };

    public static final int[] rocks = {
            R.drawable.rock0, R.drawable.rock1
    };

    public static final int COLLISION_TREE = 1;
    public static final int COLLISION_ROCK = 2;
    public static final int COLLISION_BEAR = 3;

    private int collisionFlag;

    public Obstacle(Bitmap image, float x, float y, float objectMax, int collisionFlag) {
        super(image, x, y, objectMax);
        this.setType(OBJECT_OBSTACLE);

        this.collisionFlag = collisionFlag;

        float collisionLeft = 0;
        float collisionTop = 0;
        float collisionRight = 0;
        float collisionBottom = 0;

        // A flag other than the three constants leaves all offsets at zero, giving an empty box at
        // the top-left corner.
        switch (collisionFlag) {
            case COLLISION_TREE:
                // A tree hits only in its middle fifth of width and bottom 30% of height: a 100 by
                // 200 tree at the origin gets the box (40, 140, 60, 200).
                collisionLeft = (float) (this.getRect().width() * 0.4);
                collisionTop = (float) (this.getRect().height() * 0.7);
                collisionRight = (float) (this.getRect().width() * 0.6);
                collisionBottom = this.getRect().height();
                break;
            case COLLISION_ROCK:
            case COLLISION_BEAR:
                // Rocks and bears share a wider box: the middle 60% of the width and the bottom
                // 40% of the height.
                collisionLeft = (float) (this.getRect().width() * 0.2);
                collisionTop = (float) (this.getRect().height() * 0.6);
                collisionRight = (float) (this.getRect().width() * 0.8);
                collisionBottom = this.getRect().height();

        }

        this.setCollisionRect(
                new RectF(
                        this.getRect().left + collisionLeft,
                        this.getRect().top + collisionTop,
                        this.getRect().left + collisionRight,
                        this.getRect().top + collisionBottom
                )
        );
    }

    public int getCollisionFlag() {
        return collisionFlag;
    }
}
