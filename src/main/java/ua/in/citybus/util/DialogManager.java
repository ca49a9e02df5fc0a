/*
 * Holds one process-wide queue of dialog requests and shows them, highest priority first, through
 * the attached FragmentManager under the tag "managed_dialog". A request equal to a queued or
 * current one is dropped. Showing needs activate to have run, a manager whose state isn't saved,
 * busy off and no dialog marked showing. showDialog or pause sets that mark; resume clears it, and
 * so does showNext once the tagged fragment is gone. showIfIdle shows a dialog at once, outside
 * the queue.
 */
package ua.in.citybus.util;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.PriorityQueue;

import ua.in.citybus.app.LikeAppDialogFragment;
import ua.in.citybus.app.NewerAppDialogFragment;
import ua.in.citybus.contribution.AddToDataSharingDialogFragment;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.dialog.BroadcastMessageDialogFragment;
import ua.in.citybus.dialog.LocationDisabledDialogFragment;
import ua.in.citybus.dialog.LocationDisclosureDialogFragment;
import ua.in.citybus.dialog.LocationPermissionDialogFragment;
import ua.in.citybus.sharing.DataSharingDialogFragment;

/**
 This class controls application dialog box queue, ensuring
 that only one dialog box will be shown at the same time.

 DialogManager will also control dialog box priority so
 that higher priority dialog boxes will be shown first.
 */
public class DialogManager {

    /**
     * createDialog maps these type ids to dialogs. Priority is passed separately to enqueue.
     */
    public static final int DIALOG_BROADCAST_MESSAGE = 40;
    public static final int DIALOG_ADD_TO_DATA_SHARING = 81;
    public static final int DIALOG_APP_NEWER = 21;
    public static final int DIALOG_DATA_SHARING = 71;
    public static final int DIALOG_LIKE_APP = 50;
    public static final int DIALOG_LOCATION_DISABLED = 41;
    public static final int DIALOG_LOCATION_DISCLOSURE = 61;
    public static final int DIALOG_LOCATION_PERMISSION = 51;
    private static DialogManager instance;
    /**
     * dialogShowing also serves as the lock that pause sets.
     */
    private boolean active = false, busy = false, dialogShowing = false;
    private FragmentManager fragmentManager = null;
    private DialogRequest currentRequest = null;
    private PriorityQueue<DialogRequest> requestQueue = new PriorityQueue<>();

    /**
     * Any id without a case, including unknown ones, falls back to the broadcast message dialog.
     */
    private BaseDialogFragment createDialog(int type) {
        return switch(type) {
            case DIALOG_BROADCAST_MESSAGE -> new BroadcastMessageDialogFragment();
            case DIALOG_LIKE_APP -> new LikeAppDialogFragment();
            case DIALOG_LOCATION_DISABLED -> new LocationDisabledDialogFragment();
            case DIALOG_LOCATION_PERMISSION -> new LocationPermissionDialogFragment();
            case DIALOG_LOCATION_DISCLOSURE -> new LocationDisclosureDialogFragment();
            case DIALOG_APP_NEWER -> new NewerAppDialogFragment();
            case DIALOG_DATA_SHARING -> new DataSharingDialogFragment();
            case DIALOG_ADD_TO_DATA_SHARING -> new AddToDataSharingDialogFragment();
            case 10 -> new ua.in.citybus.dialog.AboutDialogFragment();
            case 20 -> new ua.in.citybus.dialog.FavouritesDialogFragment();
            case 30 -> new ua.in.citybus.dialog.SaveFavouriteDialogFragment();
            case 60 -> new ua.in.citybus.tracking.MapConfigDialogFragment();
            case 70 -> new ua.in.citybus.routeinfo.RouteDialogFragment();
            case 80 -> new ua.in.citybus.routes.RoutesDialogFragment();
            default -> new BroadcastMessageDialogFragment();
        };
    }

    public static DialogManager getInstance() {
        if (instance == null)
            instance = new DialogManager();
        return instance;
    }

    public void showDialog(int id, Bundle args) {
        final BaseDialogFragment dialog = createDialog(id);
        if (args != null)
            dialog.setArguments(args);
        // Set before show, so showNext and showIfIdle won't start a second dialog.
        this.dialogShowing = true;
        dialog.show(this.fragmentManager, "managed_dialog");
    }

    private void showNext() {
        // All of these must hold: a waiting request, not busy, nothing showing, an attached
        // manager, and saved state not yet taken, since committing after that throws.
        if (this.requestQueue.size() > 0 && !this.busy && !this.dialogShowing && this.fragmentManager != null && !this.fragmentManager.isStateSaved()) {
            this.currentRequest = this.requestQueue.poll();
            if (this.currentRequest != null)
                this.showDialog(this.currentRequest.dialogId, this.currentRequest.args);
            else
                this.showNext();
        } else if (this.dialogShowing && this.fragmentManager != null && this.fragmentManager.findFragmentByTag("managed_dialog") == null) {
            this.dialogShowing = false;
            this.currentRequest = null;
        }
    }

    public void enqueue(int dialogId, Bundle args, int priority) {
        final DialogRequest request = new DialogRequest(dialogId, args, priority);
        // Priority isn't part of equality, so a repeat that differs only in priority is ignored.
        if (!this.requestQueue.contains(request) && (this.currentRequest == null || !this.currentRequest.equals(request)))
            this.requestQueue.offer(request);
        // Runs only when the queue holds exactly one request; with more waiting, resume or
        // activate moves the queue on.
        if (this.active && this.requestQueue.size() == 1)
            this.showNext();
    }

    /**
     Place lock on dialog box request so that no more dialog boxes will be shown.
     */
    public void pause() {
        this.dialogShowing = true;
    }

    public void resume() {
        this.dialogShowing = false;
        // When inactive, the mark is cleared but nothing is shown until activate runs.
        if (this.active) {
            if (this.requestQueue.size() != 0)
                this.showNext();
            else
                this.currentRequest = null;
        }
    }

    public void attachFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
        // Re-running activate shows anything queued while no manager was attached.
        if (this.active)
            this.activate();
    }

    public void detachFragmentManager(FragmentManager fm) {
        // Only the attached manager detaches, so a late detach from an old manager doesn't clear a
        // newer one.
        if (this.fragmentManager != null && this.fragmentManager.equals(fm))
            this.fragmentManager = null;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void showIfIdle(int dialogId, Bundle args) {
        // Bypasses the queue and the busy and active checks, and leaves currentRequest as it is.
        if (!this.dialogShowing && this.fragmentManager != null && !this.fragmentManager.isStateSaved())
            this.showDialog(dialogId, args);
    }

    public void activate() {
        this.active = true;
        if (this.requestQueue.size() > 0)
            this.showNext();
    }

    static class DialogRequest implements Comparable<DialogRequest> {
        int dialogId, priority;
        Bundle args;

        DialogRequest(int dialogId, Bundle args, int priority) {
            this.dialogId = dialogId;
            this.args = args;
            this.priority = priority;
        }

        @Override
        public int compareTo(final DialogRequest another) {
            // The reversed subtraction puts the higher priority at the head; e.g. 51 against 40
            // gives -11, so 51 polls first.
            return another.priority - this.priority;
        }

        @Override
        public boolean equals(Object another) {
            if (!(another instanceof DialogRequest))
                return false;
            final DialogRequest dialog = (DialogRequest) another;
            // Bundle doesn't override equals, so args match only when both are null or the same
            // Bundle object.
            return this.dialogId == dialog.dialogId && ((this.args == null && dialog.args == null) || (this.args != null && dialog.args != null && this.args.equals(dialog.args)));
        }
    }
}
