/*
 * Holds the grid's list of skins as FirebaseMVC entries, appended one at a time through
 * AddDataToArrayList. The getter returns the list field itself, not a copy, so sorting or clearing
 * it through the getter changes what the model holds.
 */
package com.gallarex.skinbts.models;

import java.util.ArrayList;

/**
 * The skins read from the database, in the order MainActivity last gave them.
 */
public class FirebaseDataModel {

    private final ArrayList<FirebaseMVC> firebaseMVCArrayList = new ArrayList<>();

    public ArrayList<FirebaseMVC> getFirebaseMVCArrayList() {
        return firebaseMVCArrayList;
    }

    /**
     * The downloads come before the views. idLocalSkin, the bundled preview, is not kept: the card
     * loads its preview from urlshow.
     */
    public void AddDataToArrayList(String skinname, String urlshow, String urldown, String downloads, String views, int idLocalSkin, int idLocalSkinRender, int position) {
        firebaseMVCArrayList.add(new FirebaseMVC(skinname, urlshow, urldown, downloads, views, idLocalSkinRender, position));
    }
}
