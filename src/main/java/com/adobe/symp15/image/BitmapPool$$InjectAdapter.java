package com.adobe.symp15.image;

import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.symp15.image.BitmapPool
 * 
 * @see BitmapPool
 * @generated
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>,
        Provider<BitmapPool> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BitmapUtils> _bitmapUtils;

    public BitmapPool$$InjectAdapter() {
        super("com.adobe.symp15.image.BitmapPool", "members/com.adobe.symp15.image.BitmapPool", true,
                BitmapPool.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils",
                BitmapPool.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.symp15.utils.BitmapUtils",
                BitmapPool.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
        dependencies.add(_deviceUtils);
        dependencies.add(_bitmapUtils);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.inject.Provider#get()
     */
    @Override
    public BitmapPool get() {
        BitmapPool result = new BitmapPool();
        injectMembers(result);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(BitmapPool object) {
        object._deviceUtils = _deviceUtils.get();
        object._bitmapUtils = _bitmapUtils.get();
    }

}
