/*
 * Dagger binding that builds BitmapUtils through its no-argument constructor; it requests no other
 * bindings and injects no members.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding providing BitmapUtils instances.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils>  {
    public BitmapUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, which matches the @Singleton annotation
        // on BitmapUtils.
        super("com.adobe.symp15.utils.BitmapUtils", "members/com.adobe.symp15.utils.BitmapUtils", true, BitmapUtils.class);
    }

    @Override
    public BitmapUtils get() {
        BitmapUtils _SymphonyBitmapUtils = new BitmapUtils();

        return _SymphonyBitmapUtils;
    }
}
