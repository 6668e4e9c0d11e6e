package com.zalmeno.speedysnowboarding;

public class Character extends Purchasable {
    /**
     * Sentinel meaning no right-facing image was given; hasTwoImages compares against it.
     */
    private int resourceIDRight = -9999;

    public Character(int resourceID, int cost, int level) {
        super(resourceID, cost, level);
    }

    /**
     * Argument order differs from the three-argument constructor: cost sits between the left and
     * right IDs.
     */
    public Character(int resourceID_left, int cost, int resourceID_right, int level) {
        super(resourceID_left, cost, level);
        resourceIDRight = resourceID_right;
    }

    public boolean hasTwoImages() {
        return resourceIDRight != -9999;
    }

    public int getResourceIDRight() {
        return resourceIDRight;
    }
}
