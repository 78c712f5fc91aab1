/*
 * Robolectric tests of the full-screen VideoPlayerActivity, its WhizVideoPlayer and the section
 * front's strip player, all playing streams from the Backend stub server. The full-screen activity
 * is always started the way VideoPlayerActivity.startActivity builds its intent, then driven
 * through its lifecycle by a controller. Playback progress is awaited with Backend.run. Casting
 * goes through the shared CastContext session manager, where connecting a device starts a session
 * that the player and the strip react to. Each test ends any session left open.
 */
package com.calvabex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.ui.PlayerView;

import com.calvabex.Backend;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.StationsModel;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhizVideoPlayerTest {
    private static final String BASE = "http://127.0.0.1:8642/";
    private static final String STREAM = BASE + "hls/stream.m3u8";
    /**
     * One session manager for the test, since CastContext keeps a shared instance; tearDown ends
     * its session so casting never carries over.
     */
    private final SessionManager sessionManager = CastContext.getSharedInstance(null).getSessionManager();
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @After
    public void tearDown() {
        sessionManager.endCurrentSession(true);
    }

    /** Creates the full-screen player as VideoPlayerActivity.startActivity asks for it. */
    private VideoPlayerActivity create(int origin, String title, String url, String captionsUrl) {
        // A plain launcher activity captures the intent that startActivity builds, so the player
        // gets exactly the extras real callers pass.
        Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
        VideoPlayerActivity.startActivity(launcher, origin, title, url, captionsUrl);
        // Only create() runs here, so a test can call into the player before the rest of the
        // lifecycle.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(launcher).getNextStartedActivity()).create();
        return activity = controller.get();
    }

    private Player start(int origin, String title, String url, String captionsUrl) {
        create(origin, title, url, captionsUrl);
        // The player exists only after this chain has run, which is why it is read afterwards.
        controller.start().postCreate(null).resume().visible();
        return activity.mVideoPlayer.getPlayer();
    }

    private Player startAndWaitUntilReady() throws InterruptedException {
        Player player = start(0, "Council vote", STREAM, null);
        Backend.run(5000, () -> player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    private static MediaItem.LocalConfiguration media(Player player) {
        return player.getCurrentMediaItem().localConfiguration;
    }

    /**
     * A depth-first search that stops at the first TextView whose text equals the given string;
     * contentEquals compares styled text by its characters.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

    @Test
    public void fullScreenPlaysToTheEndAndCloses() throws Exception {
        Player player = start(0, "Council vote", STREAM, null);
        // The activity is expected to finish once the stream ends, well within eight seconds of
        // looper time.
        Backend.run(8000, () -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(STREAM, media(player).uri.toString());
    }

    @Test
    public void liveVideoPlaysItsAdFirstThenTheStream() throws Exception {
        String url = STREAM + "?videoVastUrl=" + Uri.encode(BASE + "ads/preroll.xml");
        // With origin 1 and a videoVastUrl in the URL, play() first loads a separate ad player
        // with an empty URI and the ad tag.
        create(1, "Council vote", url, null).mVideoPlayer.play();
        Player adPlayer = activity.mVideoPlayer.getPlayer();
        assertEquals("", media(adPlayer).uri.toString());
        assertEquals(BASE + "ads/preroll.xml", media(adPlayer).adsConfiguration.adTagUri.toString());
        // When the ad is done, the ad player is swapped for a new one that plays the full URL,
        // query string included.
        Backend.run(5000, () -> activity.mVideoPlayer.getPlayer() != adPlayer);
        assertEquals(url, media(activity.mVideoPlayer.getPlayer()).uri.toString());
        activity.mVideoPlayer.release();

        // nopreroll=1 means no ad configuration at all, even though a videoVastUrl is present.
        assertNull(media(start(1, "Council vote", STREAM + "?nopreroll=1&videoVastUrl=x", null)).adsConfiguration);
    }

    @Test
    public void stripPlaysAStationAndPauses() throws Exception {
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // Asks the section front's strip to play the configured station.
        front.sendPlaybackRequest(StationsModel.getInstance().getStation("wmfr"), true);
        PlayerView playerView = front.findViewById(R.id.stripPlayerView);
        Backend.run(10000, () -> media(playerView.getPlayer()).uri.toString().equals(STREAM));
        assertEquals(STREAM, media(playerView.getPlayer()).uri.toString());
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        // Pausing only clears playWhenReady; the same player stays attached.
        front.videoPlayerStripFragment.pauseVideo();
        assertFalse(playerView.getPlayer().getPlayWhenReady());

        // At its end the strip, which has no state listener, rebuilds its player and releases the old one.
        Player ended = playerView.getPlayer();
        ended.play();
        Backend.run(10000, () -> playerView.getPlayer() != ended);
        assertEquals(Player.STATE_IDLE, ended.getPlaybackState());
    }

    @Test
    public void controlsMuteHideTheHeaderAndTakeMediaKeys() throws Exception {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A non-zero device volume, so the first mute clicks are not refused.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Player player = startAndWaitUntilReady();
        PlayerView playerView = activity.findViewById(R.id.playerView);
        playerView.showController();
        // Hiding the controls also hides the video header, once the looper has run.
        playerView.hideController();
        Backend.run(200, () -> false);
        assertEquals(View.GONE, activity.findViewById(R.id.videoHeader).getVisibility());
        // A media pause key sent to the activity reaches the player.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(player.getPlayWhenReady());

        ImageButton mute = activity.findViewById(R.id.btnMute);
        // Mute toggles the player volume between 0 and 1 and swaps the button icon with it.
        mute.performClick();
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(R.drawable.baseline_volume_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, player.getVolume(), 0f);
        assertEquals(R.drawable.baseline_volume_on, shadowOf(mute.getDrawable()).getCreatedFromResId());

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With the device volume at zero, the first click mutes and the second, which would
        // restore volume, leaves it at 0 and shows the device-muted message.
        mute.performClick();
        mute.performClick();
        assertEquals(0f, player.getVolume(), 0f);
        Backend.run(3000, () -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.errDeviceMuted)));
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.errDeviceMuted)));
    }

    @Test
    public void seekToLiveGoesToTheLiveEdge() throws Exception {
        // A one-segment playlist without an end tag is treated as live, with a two-second target
        // duration.
        Backend.answer("/hls/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n");
        ExoPlayer player = (ExoPlayer) start(0, "Live", BASE + "hls/live.m3u8", null);
        Backend.run(5000, () -> player.getPlaybackState() == Player.STATE_READY);
        View seekToLive = activity.findViewById(R.id.exo_seek_to_current_position);
        assertEquals(View.VISIBLE, seekToLive.getVisibility());
        // Seeking to the start and then pressing the live button must put the position back at the
        // duration, the live edge.
        player.seekTo(0);
        seekToLive.performClick();
        assertEquals(player.getDuration(), player.getCurrentPosition());

        // Fallen behind the live window, the player is rebuilt at the live edge (4 s into a 10 s window), not at its old point.
        Backend.answer("/hls/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + "#EXTINF:2.0,\nseg0.ts\n".repeat(5));
        // The message handler runs on the playback thread. Throwing there surfaces a
        // behind-live-window error to the player, which causes the rebuild.
        player.createMessage((type, payload) -> {
            throw ExoPlaybackException.createForSource(new BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        }).send();
        Backend.run(5000, () -> activity.mVideoPlayer.getPlayer() != player);
        Player rebuilt = activity.mVideoPlayer.getPlayer();
        Backend.run(5000, () -> rebuilt.getPlaybackState() == Player.STATE_READY);
        assertTrue(rebuilt.getCurrentPosition() >= 4000);
    }

    @Test
    public void unplayableTracksAndFailedLoadsAreShown() throws Exception {
        startAndWaitUntilReady();
        Backend.run(1000, () -> false);
        // The player reports the stub stream's audio track as unsupported, and the activity shows
        // that message over the video.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.error_unsupported_audio)));
        // The first activity is torn down before a second one is created on the same controller
        // field.
        controller.pause().stop().destroy();

        start(0, "Missing", BASE + "hls/missing.m3u8", null);
        // Up to 40 steps of five seconds of looper time, about 200 seconds, so the load retries
        // can run out. That is far longer than Backend.run's 100 ms steps would reach.
        for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(50);
        }
        // The playlist is missing, so the server answers 404, and the failed load ends in the
        // generic error toast.
        assertEquals(activity.getString(R.string.errUnknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captionsButtonOpensTheTrackDialog() throws Exception {
        startAndWaitUntilReady();
        View cc = activity.findViewById(R.id.btnCC);
        assertEquals(View.VISIBLE, cc.getVisibility());
        cc.performClick();
        Backend.run(500, () -> false);
        // The track dialog is the only fragment the activity holds, so it is at index 0.
        TrackSelectionDialog dialog = (TrackSelectionDialog) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void castingLoadsTheVideoOnTheDevice() throws Exception {
        startAndWaitUntilReady();
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoUrl(STREAM);
        videoInfo.setVideoTitle("City council votes on the budget after a long night of debate");
        videoInfo.setCaptionsUrl(BASE + "hls/captions.vtt");
        videoInfo.setThumbnailUrl(BASE + "hls/thumb.png");
        activity.mVideoPlayer.setVideoInfo(videoInfo);
        // Connecting a device starts a session, and the playing video is loaded onto its remote
        // client.
        sessionManager.connectDevice("Living Room TV");

        RemoteMediaClient client = sessionManager.getCurrentCastSession().getRemoteMediaClient();
        assertTrue(client.getLoadOptions().getAutoplay());
        MediaInfo mediaInfo = client.getMediaInfo();
        assertEquals(STREAM, mediaInfo.getContentId());
        // The title sent keeps its first 39 characters and adds "..."; the full title is not sent.
        assertEquals("City council votes on the budget after ...", mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The captions URL becomes the first media track, with the captions subtype.
        MediaTrack captions = mediaInfo.getMediaTracks().get(0);
        assertEquals(BASE + "hls/captions.vtt", captions.getContentId());
        assertEquals(MediaTrack.SUBTYPE_CAPTIONS, captions.getSubtype());
        assertEquals(BASE + "hls/thumb.png", mediaInfo.getMetadata().getImages().get(0).getUrl().toString());

        // The player opens ExpandedControlsActivity with startActivityIfNeeded, which Robolectric does not record.
        assertTrue(shows(Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get()
                .getWindow().getDecorView(), "City council votes on the budget after ...\nCasting to Living Room TV"));
    }

    @Test
    public void theStripShowsWhereItCasts() throws Exception {
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        front.sendPlaybackRequest(StationsModel.getInstance().getStation("wmfr"), true);
        sessionManager.connectDevice("Kitchen Speaker");
        TextView status = front.findViewById(R.id.castingStatus);
        // While casting, the strip hides its player and play button and shows the casting status
        // instead.
        assertEquals("Casting to Kitchen Speaker", status.getText().toString());
        assertEquals(View.GONE, front.findViewById(R.id.stripPlayerView).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.btnStripPlay).getVisibility());

        // Ending the session hides the status and brings the play button back.
        sessionManager.endCurrentSession(true);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, front.findViewById(R.id.btnStripPlay).getVisibility());
    }

    @Test
    public void timedMetadataReachesTheCallback() throws Exception {
        start(0, "Council vote", STREAM, null);
        List<String> received = new ArrayList<>();
        // Only the text callback matters here; seeks are ignored.
        activity.mVideoPlayer.setWhizVideoPlayerCallback(new WhizVideoPlayer.WhizVideoPlayerCallback() {
            @Override
            public void onUserTextReceived(String data) {
                received.add(data);
            }

            @Override
            public void onSeek(int windowIndex, long positionMs) {
            }
        });
        Backend.run(5000, () -> !received.isEmpty());
        // The stub stream carries one timed-metadata text, which arrives through the callback
        // exactly once.
        assertEquals(List.of("MF News live cue"), received);
    }

    @Test
    public void theResumePointOutlivesStop() throws Exception {
        Player player = startAndWaitUntilReady();
        Backend.run(3000, () -> player.getCurrentPosition() >= 1000);
        // The position is read after pause but before stop, because stop releases the player and
        // leaves none to read.
        controller.pause();
        long position = player.getContentPosition();
        controller.stop();
        assertNull(activity.mVideoPlayer.getPlayer());
        controller.start();
        // start() builds a new player that resumes at the content position saved before stop.
        assertEquals(position, activity.mVideoPlayer.getPlayer().getContentPosition());
    }
}
