/*
 * Search-result content whose data root is a list of root objects and whose title root is a
 * string; it keeps no state of its own, so saveState returns null.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;

import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;

/**
 * Content for Federated search screen view
 *
 */
public class FederatedSearchContent extends AbsContent<SearchDataManager, ItvList<ItvRootObject>, String>{
    @Override
    public Bundle saveState() {
        return null;
    }
}
