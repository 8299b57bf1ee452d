package com.brilarix.flashlight.util;

/**
 * Stand-in for Play billing's inventory: the products bought, here at most one.
 */
public class Inventory {
    private final String bought;

    Inventory(String bought) {
        this.bought = bought;
    }

    public boolean hasPurchase(String sku) {
        return sku.equals(bought);
    }
}
