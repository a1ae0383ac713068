/*
 * Maps a navigation radio-button id to one of seven fragments. The fragments are created once,
 * when the class loads, so every call for the same id returns the same instance with its state.
 */
package com.brivavio.sledtool;

import android.app.Fragment;

public class FragmentFactory {

    /**
     * The array index for each fragment is fixed by the case order below, so adding a fragment
     * means extending both.
     */
    static private Fragment[] fragments = {
            new SeekFragment(), new ScanFragment(), new ReadWriteFragment(),
            new UhfFragment(), new BarcodeFragment(), new DeviceFragment(),
            new SettingsFragment()};

    public static Fragment getFragment(int viewId) {
        Fragment fragment = null;
        // An id that is not listed returns null, so callers must handle it.
        switch(viewId) {
        case R.id.rb_inventory:
            fragment = fragments[0];
            break;
        case R.id.rb_scan:
            fragment = fragments[1];
            break;
        case R.id.rb_readwrite:
            fragment = fragments[2];
            break;
        case R.id.rb_uhfconfig:
            fragment = fragments[3];
            break;
        case R.id.rb_barcode:
            fragment = fragments[4];
            break;
        case R.id.rb_device:
            fragment = fragments[5];
            break;
        case R.id.rb_settings:
            fragment = fragments[6];
            break;
        default:
            break;
        }
        return fragment;
    }

}
