/*
 * Wraps a Drawable binder so views can be read and written as state descriptors: reading converts
 * the view's current Drawable to a descriptor, and the view class and setter come straight from
 * the delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewStateConverter<V extends View> implements StateBinder<StateDescriptor, V> {

    private static final String TAG = ViewStateConverter.class.getSimpleName();
    private AppContext context;
    private StateBinder<Drawable, V> delegate;
    
    public ViewStateConverter(AppContext context, StateBinder<Drawable, V> delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass() {
        return delegate.getViewClass();
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return delegate.getSetterMethod();
    }

    @Override
    public void applyState(V view, StateDescriptor state) {
        // The view's current descriptor is read before applying so toDrawable can build on it;
        // when it is null, toDrawable gets null, and only a non-null one receives the context.
        StateDescriptor oldContent = createState(view);
        if (oldContent != null) {
            oldContent.setContext(context);
        }
        Drawable newDrawable = state.toDrawable(oldContent);
        delegate.applyState(view, newDrawable);
    }

    @Override
    public StateDescriptor createState(V view) {
        Drawable existing = delegate.createState(view);
        return DrawableUtils.toDescriptor(existing);
    }
}
