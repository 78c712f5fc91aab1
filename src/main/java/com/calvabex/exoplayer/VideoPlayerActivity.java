/*
 * Rebuilds a VideoInfo from the intent extras set by startActivity, taking the preroll ad tag from
 * the video URL's own query string. It drives a WhizVideoPlayer bound to the layout's PlayerView,
 * header and captions button. Each lifecycle callback forwards to the matching player call, and
 * key events go to the player first. The activity listens to player state to enable live seeking,
 * close when playback completes and show errors in a toast.
 */
package com.calvabex.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.calvabex.mflib_common.R;

/**
 * Plays one video full screen.
 */
public class VideoPlayerActivity extends AppCompatActivity implements WhizVideoPlayer.VideoPlayerStateListener {
    /**
     * Extra keys shared by startActivity and onCreate.
     */
    private static final String EXTRA_ORIGIN = "origin";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_CAPTIONS_URL = "captionsUrl";

    /**
     * Created in onCreate; every later lifecycle method assumes it is set.
     */
    WhizVideoPlayer mVideoPlayer;

    /**
     * The url's videoVastUrl query value is the preroll ad tag, unless nopreroll=1.
     */
    public static void startActivity(Context context, int origin, String title, String url, String captionsUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_ORIGIN, origin);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CAPTIONS_URL, captionsUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        // getQueryParameter decodes values, so a percent-encoded ad tag URL comes back in plain
        // form. For example, a URL ending in "?videoVastUrl=X&nopreroll=1" sets no ad tag, while
        // "?videoVastUrl=X" alone sets X.
        Uri uri = Uri.parse(url);

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoUrl(url);
        videoInfo.setVideoTitle(intent.getStringExtra(EXTRA_TITLE));
        videoInfo.setCaptionsUrl(intent.getStringExtra(EXTRA_CAPTIONS_URL));
        // Only the exact value "1" disables the preroll. "nopreroll=true" or a missing parameter
        // still uses videoVastUrl, and a missing videoVastUrl leaves the ad tag null.
        if (!"1".equals(uri.getQueryParameter("nopreroll")))
            videoInfo.setAdTagUrl(uri.getQueryParameter("videoVastUrl"));

        PlayerView playerView = findViewById(R.id.playerView);
        ((TextView) playerView.findViewById(R.id.videoTitle)).setText(videoInfo.getVideoTitle());
        // Constructed with false, where the inline strip fragment passes true.
        mVideoPlayer = new WhizVideoPlayer(this, false);
        mVideoPlayer.setPlayerView(playerView);
        mVideoPlayer.setHeaderLayout(playerView.findViewById(R.id.videoHeader));
        mVideoPlayer.setCCButton(playerView.findViewById(R.id.btnCC));
        mVideoPlayer.setVideoInfo(videoInfo);
        // Falls back to -1 when no origin was passed.
        mVideoPlayer.setVideoOrigin(intent.getIntExtra(EXTRA_ORIGIN, -1));
        mVideoPlayer.setPlayerStateListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback is started here and resumed in onResume; both callbacks run on first launch.
        mVideoPlayer.play();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoPlayer.resumeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideoPlayer.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoPlayer.destroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player gets the first chance at every key. Only keys it does not consume reach the
        // default handling.
        return mVideoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Live seeking is enabled each time the player reports it is ready, including later
        // returns to the ready state.
        if (playbackState == Player.STATE_READY)
            mVideoPlayer.enableSeekToLivePosition(true);
    }

    @Override
    public void onPlaybackComplete() {
        // Finishing returns the user to whichever screen started the player.
        finish();
    }

    @Override
    public void onPlaybackError(String errorMessage) {
        // A null message falls back to the errUnknown string. The activity stays open after an
        // error.
        Toast.makeText(this, errorMessage != null ? errorMessage : getString(R.string.errUnknown),
                Toast.LENGTH_LONG).show();
    }
}
