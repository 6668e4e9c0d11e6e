/*
 * Holds an id, a drawable resource id and a price that are fixed at construction and exposed only
 * through getters.
 */
package com.zalmeno.speedysnowboarding;

public class Purchasable {
    private int id, resourceID;
    private int price;

    public Purchasable(int id, int resourceID, int price) {
        this.id = id;
        this.resourceID = resourceID;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public int getResourceID() {
        return resourceID;
    }

    public int getPrice() {
        return price;
    }

}
