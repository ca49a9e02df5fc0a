/*
 * Parent of the app's dialogs. It gives them a shared dismissal hook into DialogManager and a
 * helper that packs a view's on-screen centre and orientation into arguments.
 */
package ua.in.citybus.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;

/**
 * Base of the app's dialogs. Its dismissal hands back to DialogManager, which then shows the next
 * queued dialog.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Arguments that anchor a dialog at a view: its screen centre and the screen orientation.
     */
    public static Bundle createArguments(View view) {
        Bundle bundle = new Bundle();
        // Example: a view at screen x 100 with width 51 gives (int)(100 + 25.5) = 125, because the
        // cast drops the fraction.
        bundle.putInt("centerX", (int) (MapUtils.getScreenX(view) + view.getWidth() / 2f));
        bundle.putInt("centerY", (int) (MapUtils.getScreenY(view) + view.getHeight() / 2f));
        bundle.putInt("orientation", view.getResources().getConfiguration().orientation);
        return bundle;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass has handled the dismissal, for every subclass, so the queue
        // continues no matter how the dialog was closed.
        DialogManager.getInstance().resume();
    }
}
