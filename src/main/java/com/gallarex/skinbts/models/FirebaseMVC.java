/*
 * Holds one skin's fields: the five strings are public and set once by the constructor, and the
 * two ints stay package-private behind getters.
 */
package com.gallarex.skinbts.models;

/**
 * One skin of the "skin_pack" node. The counts are kept as the decimal strings the database
 * stores; the int getters are what the sort comparators subtract.
 */
public class FirebaseMVC {

    public String skinnameStr, urlshowStr, urldownStr, downStr, viewStr;
    int downSkinID, skinPosition;

    public FirebaseMVC(String skinnameStr, String urlshowStr, String urldownStr, String downStr, String viewStr, int downSkinID, int skinPosition) {
        this.skinnameStr = skinnameStr;
        this.urlshowStr = urlshowStr;
        this.urldownStr = urldownStr;
        this.downStr = downStr;
        this.viewStr = viewStr;
        this.downSkinID = downSkinID;
        this.skinPosition = skinPosition;
    }

    /** The bundled drawable of the full skin, or 0 when the app has none for it. */
    public int getDownSkinID() {
        return downSkinID;
    }

    /** The skin's index in "skin_pack": 3 stands for skin0003, whatever the list order. */
    public int getSkinPosition() {
        return skinPosition;
    }

    /**
     * Integer.parseInt runs on every call, so a views string that is null or not a decimal int
     * throws NumberFormatException here, inside whichever comparator called it.
     */
    public int getViewStr() {
        return Integer.parseInt(viewStr);
    }

    public int getDownStr() {
        return Integer.parseInt(downStr);
    }
}
