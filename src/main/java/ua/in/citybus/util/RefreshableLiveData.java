/*
 * A LiveData with an initial value, public setValue and postValue, and two ways to resend the
 * current value to observers.
 */
package ua.in.citybus.util;

import androidx.lifecycle.LiveData;

public class RefreshableLiveData<T> extends LiveData<T> {

    public RefreshableLiveData(T defaultValue) {
        // setValue runs on the main thread only, so the constructor must run there too.
        setValue(defaultValue);
    }

    @Override
    public T getValue() {
        return super.getValue();
    }

    @Override
    public void postValue(T newValue) {
        super.postValue(newValue);
    }

    @Override
    public void setValue(T newValue) {
        super.setValue(newValue);
    }

    // re-emits the current value through postValue()
    public void refresh() {
        super.postValue(super.getValue());
    }

    // re-emits the current value through setValue()
    public void repost() {
        super.setValue(super.getValue());
    }

}
