/*
 * A purchasable character that can carry a separate right-facing image, with the sentinel -9999 in
 * resourceIDRight marking a character built with one image only.
 */
package com.zalmeno.speedysnowboarding;

public class Character extends Purchasable {
    private int resourceIDRight = -9999;

    public Character(int id, int resourceID, int price) {
        super(id, resourceID, price);
    }

    /**
     * The left-facing image is the one the superclass holds as its resourceID.
     */
    public Character(int id, int resourceIDLeft, int resourceIDRight, int price) {
        super(id, resourceIDLeft, price);
        this.resourceIDRight = resourceIDRight;
    }

    public boolean hasTwoImages() {
        // True only for the four-argument constructor given a right image id other than -9999.
        return resourceIDRight != -9999;
    }

    public int getResourceIDRight() {
        return resourceIDRight;
    }
}
