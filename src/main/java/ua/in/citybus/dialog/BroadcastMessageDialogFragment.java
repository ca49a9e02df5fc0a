/*
 * Builds a message dialog entirely from its argument bundle and provides the two link helpers that
 * other dialogs reuse. onCreateDialog sets the icon, title and message, then picks the positive
 * button: store page, custom link or plain OK. A Close button is added only when there is a
 * positive action, and the neutral link needs both its name and its url.
 */
package ua.in.citybus.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.MapUtils;

/**
 * A message from its arguments: "resource_icon", the title as "resource_title" or "title", the
 * message as "resource_message" or "message". "play_button" (true, or "true" from a push) adds a
 * button to the app's store page, named "button_name" if given; otherwise "button_name" adds a
 * button opening "button_url" (none when the url is null). "neutral_button_name" with
 * "neutral_button_url" adds a neutral link button.
 */
public class BroadcastMessageDialogFragment extends BaseDialogFragment {

    /**
     * Opens the url in another app; a url nothing can open is ignored.
     */
    public static void openUrl(Context context, String url) {
        // ActivityNotFoundException, thrown when no app handles the VIEW intent, is the only
        // failure that is caught.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openStorePage(Context context) {
        // Builds a market: url from this app's package name, so on a device with no store app that
        // handles it, nothing happens.
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info));

        // A resource id takes priority over the string. containsKey is needed because getInt
        // returns 0 for a missing key.
        if (args.containsKey("resource_title")) {
            builder.setTitle(args.getInt("resource_title"));
        } else {
            builder.setTitle(args.getString("title"));
        }
        if (args.containsKey("resource_message")) {
            builder.setMessage(args.getInt("resource_message"));
        } else {
            // The string message is parsed as HTML, so push texts can carry markup; a resource
            // message is shown unchanged.
            builder.setMessage(MapUtils.fromHtml(args.getString("message")));
        }

        // Read as Object because the flag is a Boolean when set in code but a String when it comes
        // from a push payload.
        Object playButton = args.get("play_button");
        final String buttonName = args.getString("button_name");
        final String buttonUrl = args.getString("button_url");
        boolean hasButton = true;
        // Example: "true" passes, but "TRUE" or "yes" do not, because the string comparison is
        // exact.
        if (Boolean.TRUE.equals(playButton) || "true".equals(playButton)) {
            builder.setPositiveButton(buttonName != null ? buttonName : getString(R.string.notifications_google_play_button),
                    (dialog, which) -> openStorePage(context));
        } else if (buttonName != null) {
            // A named button without a url still appears; tapping it only closes the dialog.
            builder.setPositiveButton(buttonName, (dialog, which) -> {
                if (buttonUrl != null) openUrl(context, buttonUrl);
            });
        } else {
            hasButton = false;
        }
        // With an action button present, Close is the negative button. Without one, OK in the
        // positive slot is the only button.
        if (hasButton) {
            builder.setNegativeButton(R.string.dialog_button_close, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        final String neutralName = args.getString("neutral_button_name");
        final String neutralUrl = args.getString("neutral_button_url");
        if (neutralName != null && neutralUrl != null) {
            builder.setNeutralButton(neutralName, (dialog, which) -> openUrl(context, neutralUrl));
        }
        return builder.create();
    }
}
