/*
 * A purchasable board item with nothing beyond its id, image resource and price.
 */
package com.zalmeno.speedysnowboarding;

public class Board extends Purchasable {
    public Board(int id, int resourceID, int price) {
        super(id, resourceID, price);
    }
}
