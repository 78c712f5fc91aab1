/*
 * Builds a single padded text view when the screen is created and fills it from the Cast
 * framework's current session. The first line is the remote media title and the second is the
 * device's friendly name, formatted into a string resource. Without a current session the view
 * stays empty. The text is not refreshed later.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvabex.mflib_common.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Shown while a video is cast from the full-screen player: what is cast, and to which device.
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        if (session != null) {
            MediaInfo mediaInfo = session.getRemoteMediaClient().getMediaInfo();
            // When the remote client reports no media, the title part is empty and only the device
            // line has content.
            String title = mediaInfo != null ? mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE) : "";
            textView.setText(title + "\n" + getString(R.string.casting_to_device, session.getCastDevice().getFriendlyName()));
        }
        setContentView(textView);
    }
}
