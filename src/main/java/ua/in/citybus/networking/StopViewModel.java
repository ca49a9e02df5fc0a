/*
 * Base for view models that show arrivals for a selected stop. Subclasses implement selectStop,
 * and ItemConverter turns lists of any source type into StopItem rows. Rx subscriptions are
 * collected in disposables, and busyState holds the loading flag. clearState resets both and also
 * runs when the view model is cleared.
 */
package ua.in.citybus.networking;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Stop;
import ua.in.citybus.util.RefreshableLiveData;

public abstract class StopViewModel extends ViewModel {

    /**
     * Starts at 0; isBusy treats 1 as busy.
     */
    public RefreshableLiveData<Integer> busyState = new RefreshableLiveData<>(0);
    public List<StopItem> stopItems;
    CompositeDisposable disposables = new CompositeDisposable();

    public static class StopItem {
        public int id;
        public long routeId;
        public String plates;
        public boolean lowFloor;
        public int minutes;
        public String time;
        public int status;

        public StopItem(int id, long routeId, String plates, boolean lowFloor, int minutes, String time,
                 int status) {
            this.id = id;
            this.routeId = routeId;
            this.plates = plates;
            this.lowFloor = lowFloor;
            this.minutes = minutes;
            this.time = time;
            this.status = status;
        }
    }

    abstract static class ItemConverter<T> {
        abstract StopItem convert(T item);

        List<StopItem> convertAll(List<T> items) {
            List<StopItem> result = new ArrayList<>();
            for (T item : items) {
                StopItem stopItem = convert(item);
                // A null from convert drops that item, so the result can be shorter than the
                // input; empty input gives an empty list.
                if (stopItem != null) {
                    result.add(stopItem);
                }
            }
            return result;
        }
    }

    public abstract void selectStop(Stop item);

    public void clearState() {
        busyState.setValue(0);
        // clear() disposes pending subscriptions but keeps the container usable for new ones,
        // unlike dispose().
        disposables.clear();
    }

    /**
     * Any value other than 1 counts as not busy.
     */
    public boolean isBusy() {
        return busyState.getValue()
                .intValue() == 1;
    }

    @Override
    protected void onCleared() {
        clearState();
        super.onCleared();
    }
}
