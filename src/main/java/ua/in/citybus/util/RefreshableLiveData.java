package ua.in.citybus.util;

import androidx.lifecycle.LiveData;

/**
 * Widens the overridden members to public and can re-emit the held value unchanged.
 */
public class RefreshableLiveData<T> extends LiveData<T> {

    public RefreshableLiveData(T defaultValue) {
        m(defaultValue);
    }

    @Override
    public T d() {
        return super.d();
    }

    @Override
    public void k(T newValue) {
        super.k(newValue);
    }

    @Override
    public void m(T newValue) {
        super.m(newValue);
    }

    // re-emits the current value through k()
    public void refresh() {
        super.k(super.d());
    }

    // re-emits the current value through m()
    public void repost() {
        super.m(super.d());
    }

}
