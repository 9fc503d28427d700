// Stand-in for the listener of the wheel view com.weidongjian.meitu.wheelviewdemo.view.LoopView,
// which no registry serves. Written from the app's calls.
package com.weidongjian.meitu.wheelviewdemo.view;

public interface OnItemSelectedListener {

    /** The wheel came to rest on items[index]. */
    void onItemSelected(int index);
}
