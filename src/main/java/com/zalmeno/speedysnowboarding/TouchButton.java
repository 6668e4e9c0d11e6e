/*
 * Describes one on-screen button as a hit rectangle, a label, a touching flag and an optional coin
 * amount. Callers test touches with hasCords and set or clear the touching state and coin badge as
 * needed.
 */
package com.zalmeno.speedysnowboarding;

import android.graphics.RectF;

public class TouchButton {
    private RectF rect;
    private boolean touching;
    private String text;
    private int coinAmount;
    private boolean hasCoins;

    public TouchButton(RectF rect, String text) {
        // The rectangle is stored by reference, so getRect returns the same object and changes to
        // it move the hit area.
        this.rect = rect;
        this.touching = false;
        this.text = text;
        hasCoins = false;
        coinAmount = 0;
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }
    public boolean getTouching() {
        return touching;
    }

    public RectF getRect() {
        return rect;
    }

    public void setText(String text) {
        this.text = text;
    }
    public String getText() {
        return this.text;
    }

    /**
     * Marks the button as showing coins; an amount of 0 still counts as having coins.
     */
    public void setCoins(int amount) {
        hasCoins = true;
        coinAmount = amount;
    }

    /**
     * Clears the flag and zeroes the amount, so getCoinAmount returns 0 afterwards.
     */
    public void removeCoins(){
        hasCoins = false;
        coinAmount = 0;
    }

    public boolean hasCords(float touchX, float touchY) {
        // RectF.contains counts the left and top edges as inside and the right and bottom edges as
        // outside, and is false for an empty rectangle.
        if (rect.contains(touchX,  touchY)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasCoins() {
        return this.hasCoins;
    }

    public int getCoinAmount() {
        return coinAmount;
    }
}
