/*
 * Holds a game object's drawn rectangle and a separate collision rectangle, and moves the two
 * together so hits follow what is drawn. setRect sizes the drawn rectangle from the image, or uses
 * a 10 by 10 box without one. Constructors must store objectMax before calling setRect, which
 * reads it. moveVertical runs the nextImage hook before offsetting, so subclasses can change
 * frames on each vertical step.
 */
package com.zalmeno.speedysnowboarding;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class Object {

    private RectF rect; // position
    private Bitmap image;
    private boolean visible = true;

    private float objectMax;
    
    /**
     * max image height used when scaling an image to objectMax
     */
    private static final int objectHeightMax = 75;

    private RectF collisionRect;

    /**
     * With no image, the collision box is a copy of the 10 by 10 drawn box.
     */
    public Object(float x, float y, float objectMax) {
        this.objectMax = objectMax;
        setRect(x, y);
        this.collisionRect = new RectF(this.rect);
    }

    public Object(Bitmap image, float x, float y, float objectMax) {
        this.image = image;
        this.objectMax = objectMax;
        setRect(x, y);

        this.collisionRect = new RectF(
                this.rect.left,
                this.rect.top,
                this.rect.right,
                this.rect.bottom);
    }

    public void setRect(float x, float y) {
        float objectHeight = 10;
        float objectWidth = 10;

        if (this.image != null) {
            objectHeight = this.image.getHeight();
            objectWidth = this.image.getWidth();
            objectHeight = objectHeight > objectHeightMax ? objectHeightMax : objectHeight;
            float clampedHeight = objectHeight;

            // Height first clamps to 75, then scales so 75 maps to objectMax; width keeps the
            // ratio to the clamped height. Example: a 150 by 100 image with objectMax 50 clamps to
            // 75, becomes height 50, width 150*50/75 = 100.
            objectHeight = objectHeight * objectMax / objectHeightMax;
            objectWidth = objectWidth * objectHeight / clampedHeight;
        }

        this.rect = new RectF(x, y, x + objectWidth, y + objectHeight);
    }

    public RectF getRect() { return rect; }

    public boolean isVisible() { return visible; }

    public void turnInvisible() { this.visible = false; }

    public Bitmap getImage() { return image; }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setX(float x) {
        // The shift is taken from the old rect.left, so the collision box must move before the
        // drawn rectangle does.
        this.collisionRect.offset(x - this.rect.left, 0);
        this.rect.offsetTo(x, this.rect.top);
    }

    public float getY() { return rect.top; }

    public float getX() { return this.rect.left; }

    public void moveVertical(float y) {
        nextImage();
        this.rect.offset(0, y);
        this.collisionRect.offset(0, y);
    }
    
    public void moveHorizontal(float x) {
    	
    	this.rect.offset(x, 0);
        this.collisionRect.offset(x, 0);
    }

    public RectF getCollisionRect() {
        return collisionRect;
    }

    /**
     * Keeps the given instance itself, so later moves offset that same object.
     */
    public void setCollisionRect(RectF collisionRect) {
        this.collisionRect = collisionRect;
    }

    public void nextImage() {}

}
