/*
 * Holds one sticker category: its ID, name, display position, price, purchase flag, store SKU,
 * default image, pixel size and the list of Sticker objects it contains. The no-argument
 * constructor starts with an empty list and a pixel size of 1. The full constructor stores every
 * value as given, including a list that may be null. getStickersArray swaps a null list for a new
 * empty one, so callers going through the getter get a list rather than null.
 */
package in.ellaria.model;

import java.util.ArrayList;

public class StickersCategory
{
    private int            id;
    private String         name;
    private int            position;
    private ArrayList<Sticker> stickersArray;
    private double price;
    private boolean shouldPurchase;
    private String storeSku;
    private String defaultImage;
    private int pixelSize;

    /**
     * Every field not set here keeps its Java default: 0 for the numbers, null for the strings and
     * false for shouldPurchase.
     */
    public StickersCategory()
    {
        stickersArray = new ArrayList<>();
        pixelSize = 1;
    }

    /**
     * The list reference is stored as passed, with no copy, so later changes the caller makes to
     * that list show up in this category.
     */
    public StickersCategory(int id, int pixelSize, String name, int position, double price, boolean shouldPurchase, String storeSku, String defaultImage, ArrayList<Sticker> stickersArray) {
        this.id = id;
        this.pixelSize = pixelSize;
        this.name = name;
        this.position = position;
        this.price = price;
        this.shouldPurchase = shouldPurchase;
        this.storeSku = storeSku;
        this.defaultImage = defaultImage;
        this.stickersArray = stickersArray;
    }

    public int getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getStoreSku() {
        return storeSku;
    }

    public void setStoreSku(String storeSku) {
        this.storeSku = storeSku;
    }

    public boolean isShouldPurchase() {
        return shouldPurchase;
    }

    public void setShouldPurchase(boolean shouldPurchase) {
        this.shouldPurchase = shouldPurchase;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Accepts null; the next getStickersArray call replaces it with an empty list.
     */
    public void setStickersArray(ArrayList<Sticker> stickersArray) {
        this.stickersArray = stickersArray;
    }

    /**
     * Returns the stored list object itself, so adding or removing stickers through the result
     * changes this category.
     */
    public ArrayList<Sticker> getStickersArray()
    {
        if (this.stickersArray == null)
        {
            this.stickersArray = new ArrayList<>();
        }

        return stickersArray;
    }
}
