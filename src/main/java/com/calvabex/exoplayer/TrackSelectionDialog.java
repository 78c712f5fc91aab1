/*
 * Wraps Media3's TrackSelectionDialogBuilder for text tracks inside a DialogFragment. Callers
 * check willHaveContent, create the dialog with createForPlayer, and then show it. The player and
 * the dismiss listener live in fields set by the factory, not in fragment arguments.
 */
package com.calvabex.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import com.calvabex.mflib_common.R;

/**
 * Lets the user pick the captions (text) track of a player.
 */
public final class TrackSelectionDialog extends DialogFragment {
    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * True when the player has a text track to choose from.
     */
    public static boolean willHaveContent(Player player) {
        // Scans the player's current track groups for any group of text type. A null player, or
        // one with no text groups, gives false.
        if (player == null)
            return false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT)
                return true;
        }
        return false;
    }

    /**
     * Use this factory rather than the constructor: onCreateDialog and onDismiss read the fields
     * it sets.
     */
    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.player = player;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built with the player itself, so the builder applies the user's choice to the player's
        // track selection; nothing is returned here.
        return new TrackSelectionDialogBuilder(requireContext(), getString(R.string.captions), player, C.TRACK_TYPE_TEXT)
                .build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs the framework's dismiss handling first, then forwards the event to the caller's
        // listener.
        onDismissListener.onDismiss(dialog);
    }
}
