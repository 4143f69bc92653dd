/*
 * Holds Class references for AbsListView and AdapterViewAnimator as mutable static fields that
 * other code can read or replace.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;

class ViewClassRefs
{
    public static Class<AbsListView> absListViewClass = AbsListView.class;
    public static Class<AdapterViewAnimator> adapterViewAnimatorClass = AdapterViewAnimator.class;
}
