/*
 * Wraps a Media3 ExoPlayer bound to a PlayerView and adds IMA ad playback, ID3 user-text
 * callbacks, mute control, error recovery and a handoff of playback to a Google Cast receiver.
 * Callers supply views and a VideoInfo through the setters, then call play(), which builds the
 * player in initPlayer. The inner PlayerEventListener reacts to buffering, end, error and track
 * events, often by rebuilding the player, while mResumeWindow and mResumePosition carry the
 * playback point across each rebuild. For live videos and origins 1 and 3, the playingAd flag
 * makes successive initPlayer calls alternate between an ad pipeline and an HLS content pipeline.
 * setVideoInfo and setPlayerView must be called before play, because initPlayer reads both without
 * null checks.
 */
package com.calvabex.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as click listener for the mute, captions and seek-to-live buttons, as controller visibility
 * listener for the PlayerView, and as IMA ad event listener, so one instance serves all three
 * roles.
 */
public class WhizVideoPlayer implements View.OnClickListener, PlayerView.ControllerVisibilityListener, AdEvent.AdEventListener {


    /**
     * Callbacks to the host screen; only completion and error must be implemented, the rest
     * default to no-ops.
     */
    public interface VideoPlayerStateListener {
        void onPlaybackComplete();

        void onPlaybackError(String errorMessage);

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onBuffering() {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onTrackChanged(boolean isAd) {
        }
    }

    /**
     * Receives ID3 user text from the stream; onSeek is declared for hosts to implement but
     * nothing in this class calls it.
     */
    public interface WhizVideoPlayerCallback {
        void onUserTextReceived(final String data);

        void onSeek(int windowIndex, long positionMs);
    }

    /**
     * Registered on every player that initPlayer builds, so each rebuild gets a new listener bound
     * to the same outer state.
     */
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            // Scans every metadata entry and forwards the first value of each ID3 TXXX
            // (user-defined text) frame to the callback.
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame) {
                    TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                    if ("TXXX".equals(textInformationFrame.id)) {
                        if (textInformationFrame.values != null) {
                            String userText = textInformationFrame.values.get(0);
                            Utils.log("Received user text: " + userText);
                            if (mPlayerCallback != null) {
                                mPlayerCallback.onUserTextReceived(userText);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            try {
                // Buffering after an error is taken as the signal to rebuild: the player is
                // recreated at the saved resume point and the mute state captured in onPlayerError
                // is reapplied.
                if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    if (mPlayerStateListener != null) {
                        mPlayerStateListener.onBuffering();
                    }
                    keepScreenOn(true);
                    // initPlayer also clears mInErrorState, so this branch runs at most once per
                    // error.
                    if (mInErrorState) {
                        mInErrorState = false;
                        initPlayer();
                        muteAudio(wasMutedBeforeError);
                        wasMutedBeforeError = false;
                    }
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    if (mPlayerStateListener != null) {
                        mPlayerStateListener.onPlaybackComplete();
                        clearResumePosition();
                        keepScreenOn(false);
                        return;
                    } else {
                        mPlayer.release();
                        mPlayer = null;
                        initPlayer();
                        mPlayer.pause();
                    }
                }

                // Rechecks mapped tracks on each state change so the captions button appears once
                // a text track is known.
                updateCCButton();
                if (mPlayerStateListener != null) {
                    mPlayerStateListener.onPlaybackStateChanged(playbackState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            // While recovering from an error, each position jump refreshes the resume point so the
            // rebuild starts from the latest position.
            if (mInErrorState) {
                updateResumePosition();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Mute state and position are captured first, because the recovery paths below may
            // release the player and lose both.
            wasMutedBeforeError = isMuted();
            updateResumePosition();
            String errorString = null;
            // Only decoder initialization failures produce a user-visible message; other errors
            // leave errorString null and skip the snackbar.
            if (error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) error.getCause();
                // With no codecInfo, no decoder was selected, so the message explains why (query
                // failure, missing secure decoder, or no decoder for the MIME type); otherwise it
                // names the decoder that failed to start.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = mParentActivity.getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                mParentActivity.getString(
                                        R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString =
                                mParentActivity.getString(
                                        R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString =
                            mParentActivity.getString(
                                    R.string.error_instantiating_decoder,
                                    decoderInitializationException.codecInfo.name);
                }
            }
            if (errorString != null) {
                showSnackbarMessage(errorString);
            }
            keepScreenOn(false);
            mInErrorState = true;
            // A behind-live-window error cannot resume from the old point, so the saved position
            // is cleared and the player restarts at the live edge.
            if (mPlayer == null || isBehindLiveWindow(mPlayer.getPlayerError())) {
                // The player is in an unrecoverable state (for example, a sourceException when
                // behind a live window), so reset it.
                release();
                clearResumePosition();
                mInErrorState = false;
                initPlayer();
            } else {
                updateResumePosition();
                // Content errors go to the host; an ad error instead calls initPlayer, which,
                // since playingAd is true, switches straight to the content pipeline.
                if (!playingAd) {
                    if (mPlayerStateListener != null) {
                        mPlayerStateListener.onPlaybackError(errorString);
                    }
                } else {
                    mInErrorState = false;
                    initPlayer();
                }
            }
        }

        @Override
        public void onTracksChanged(@NonNull Tracks tracks) {
            if (mPlayerStateListener != null && mPlayer != null) {
                Log.d("TAG", "onTracksInfoChanged: ALEX - " + mPlayer.isPlayingAd());
                mPlayerStateListener.onTrackChanged(mPlayer.isPlayingAd());
            }

            // Tracks are compared by reference, so the unsupported-track warnings appear only when
            // the player reports a new Tracks object.
            if (tracks != mLastSeenTracks) {
                if (mTrackSelector != null) {
                    // A type counts as unsupported only when it is present but no track of it can
                    // be played, even when exceeding capabilities is allowed.
                    if (tracks.containsType(C.TRACK_TYPE_VIDEO) && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true)) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_video));
                    }
                    if (tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true)) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_audio));
                    }
                }
            }

            mLastSeenTracks = tracks;
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The screen stays awake exactly while playback is running.
            keepScreenOn(isPlaying);
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onIsPlayingChanged(isPlaying);
            }
            Player.Listener.super.onIsPlayingChanged(isPlaying);
        }
    }

    /**
     * Walks the whole cause chain of a source error, so a BehindLiveWindowException wrapped by
     * other exceptions is still found; null or non-source errors return false.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e == null)
            return false;

        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * One process-wide cookie store that accepts cookies only from the server that sent the
     * original request; the constructor installs it as the JVM default.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Reused scratch object for Timeline.getPeriod, avoiding an allocation on each position query.
     */
    private final Timeline.Period mPeriod;
    private final DataSource.Factory mMediaDataSourceFactory;
    public ExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    private View mPlayButton, mHeaderLayout;
    private TextView mCastingStatusTextView;
    private DefaultTrackSelector.Parameters mTrackSelectorParameters;
    /**
     * Last Tracks object seen, used to warn about unsupported tracks only once per change.
     */
    Tracks mLastSeenTracks;
    private VideoPlayerStateListener mPlayerStateListener;

    private WhizVideoPlayerCallback mPlayerCallback;

    private CastSession mCastSession;
    private SessionManager mSessionManager;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private final FragmentActivity mParentActivity;

    private final boolean mIsInlinePlayer;
    private boolean mCanSeek;
    private boolean mInErrorState;
    private boolean mIsShowingTrackSelectionDialog;
    private boolean mAutoPlayMute = false;
    private boolean wasMutedBeforeError = false;
    private AdsLoader mAdsLoader;
    private boolean playingAd = false;
    private ImageButton mBtnSeekToCurrentPosition;

    private boolean mIsStreamRequested;
    private PlayerView mPlayerView;
    private View mCCButton;
    private ImageButton mMuteButton;
    private VideoInfo mVideoInfo;
    /**
     * -1 until setVideoOrigin is called; values 1 and 3 select the ad-then-HLS pipeline in
     * initPlayer.
     */
    private int mVideoOrigin = -1;

    /**
     * Request code used when starting the expanded cast controls activity.
     */
    final static int CHROME_CAST = 4;

    /**
     * C.INDEX_UNSET means no saved point; initPlayer seeks only when a window index is set.
     */
    private int mResumeWindow;
    private long mResumePosition;
    private boolean mPausedByUser = false;

    public WhizVideoPlayer(FragmentActivity parentActivity, boolean isInlinePlayer) {
        mPeriod = new Timeline.Period();
        this.mIsInlinePlayer = isInlinePlayer;
        this.mParentActivity = parentActivity;
        this.mCanSeek = true;

        // Starts with no resume point, so the first player begins at the media's default position.
        clearResumePosition();
        mMediaDataSourceFactory = ExoPlayerUtils.getDataSourceFactory(parentActivity);
        // Installed only when a different handler is the default, so repeated construction leaves
        // the same manager in place.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Cast hooks are registered only when cast is configured; mCastSession picks up a session
        // that was already running before this player existed.
        if (ChromeCastUtils.isChromeCastConfigured(parentActivity)) {
            setupCastListener();
            try {
                mCastSession = mSessionManager.getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stored so every later initPlayer reapplies it; muteAudio itself does nothing until a player
     * exists.
     */
    public void setAutoPlayMute(boolean mute) {
        mAutoPlayMute = mute;
        muteAudio(mute);
    }

    public void setPlayerView(PlayerView playerView) {
        setPlayerView(playerView, false);
    }

    /**
     * The second parameter is not read. The mute and seek-to-live buttons are optional views
     * inside the player layout and are wired only if present.
     */
    public void setPlayerView(PlayerView playerView, boolean addControlListener) {
        mPlayerView = playerView;
        mMuteButton = playerView.findViewById(R.id.btnMute);
        if (mMuteButton != null) {
            mMuteButton.setOnClickListener(this);
        }

        mBtnSeekToCurrentPosition = playerView.findViewById(R.id.exo_seek_to_current_position);
        if (mBtnSeekToCurrentPosition != null) {
            mBtnSeekToCurrentPosition.setOnClickListener(this);
        }
        // Listen for changes in the player controls UI visibility.
        mPlayerView.setControllerVisibilityListener(this);
    }

    /**
     * The button is shown only when both the caller enables it and the current item is live;
     * otherwise it is hidden and the reference dropped so onClick ignores it.
     */
    public void enableSeekToLivePosition(boolean enable) {
        if (isPlayingLiveVideo() && enable) {
            mBtnSeekToCurrentPosition = mPlayerView.findViewById(R.id.exo_seek_to_current_position);
            if (mBtnSeekToCurrentPosition != null) {
                mBtnSeekToCurrentPosition.setVisibility(View.VISIBLE);
                mBtnSeekToCurrentPosition.setOnClickListener(this);
            }
        } else {
            if (mBtnSeekToCurrentPosition != null) {
                mBtnSeekToCurrentPosition.setVisibility(View.GONE);
                mBtnSeekToCurrentPosition.setOnClickListener(null);
                mBtnSeekToCurrentPosition = null;
            }
        }
    }

    public PlayerView getPlayerView() {
        return mPlayerView;
    }

    public void setInlinePlayerViews(TextView textView, View playButton) {
        this.mCastingStatusTextView = textView;
        this.mPlayButton = playButton;
    }

    public void setHeaderLayout(View headerLayout) {
        this.mHeaderLayout = headerLayout;
    }

    /**
     * The progress view is only hidden, not stored; buffering is shown by the PlayerView instead.
     */
    public void setProgressBar(View progressbar) {
        if (progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }
    }

    public void setPlayerStateListener(VideoPlayerStateListener listener) {
        this.mPlayerStateListener = listener;
    }

    public void setCCButton(View tracksButton) {
        if (tracksButton == null) {
            return;
        }
        this.mCCButton = tracksButton;
        this.mCCButton.setOnClickListener(this);
    }

    public void setVideoInfo(VideoInfo video) {
        mVideoInfo = video;
    }

    public void setVideoOrigin(int origin) {
        this.mVideoOrigin = origin;
    }

    /**
     * Requires setVideoInfo first, since it writes into that object.
     */
    public void setStreamUrl(String streamUrl) {
        mVideoInfo.setVideoUrl(streamUrl);
    }

    /**
     * Builds a new player from scratch: releases the old one, chooses a media source pipeline,
     * attaches listeners, loads the item, seeks to any saved resume point and reapplies mute.
     * Exceptions are logged, which can leave mPlayer null.
     */
    private void initPlayer() {
        // Every rebuild counts as a fresh start, so any user pause flag is dropped.
        mPausedByUser = false;

        release();
        try {
            mTrackSelector = new DefaultTrackSelector(mParentActivity);

            // Extension renderers are disabled, so only platform decoders are used.
            RenderersFactory renderersFactory = new DefaultRenderersFactory(mParentActivity.getApplicationContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            MediaSource.Factory mediaSourceFactory;
            MediaItem mediaItem;

            // A video is live when its group equals "live", ignoring case.
            boolean isLiveVideo = !TextUtils.isEmpty(mVideoInfo.getVideoGroup()) && mVideoInfo.getVideoGroup().equalsIgnoreCase("live");
            if (isLiveVideo || mVideoOrigin == 1 || mVideoOrigin == 3) {
                // playingAd flips on each call for this branch: the first call builds an
                // ad-capable source with an ad-only item and sets it true, the next builds an HLS
                // source for the content and sets it false, as triggered by ad completion or an ad
                // error.
                if (!playingAd) { // First play Ad
                    mediaSourceFactory = new DefaultMediaSourceFactory(mMediaDataSourceFactory)
                            .setLocalAdInsertionComponents(
                                    this::getAdsLoader,
                                    mPlayerView
                            );
                    playingAd = true;
                    mediaItem = createMediaItem(true);
                } else {
                    mediaSourceFactory = new HlsMediaSource.Factory(mMediaDataSourceFactory)
                            .setLoadErrorHandlingPolicy(new ExoPolicy()).setAllowChunklessPreparation(false);
                    mediaItem = createMediaItem(false);
                    playingAd = false;
                }
            } else {
                // Non-live content plays ads and content in one pipeline, with IMA ads inserted
                // around the content item.
                mediaSourceFactory = new DefaultMediaSourceFactory(mMediaDataSourceFactory)
                        .setLocalAdInsertionComponents(
                                this::getAdsLoader,
                                mPlayerView
                        ).setLoadErrorHandlingPolicy(new ExoPolicy());
                mediaItem = createMediaItem(false);
            }

            mPlayer = new ExoPlayer.Builder(mParentActivity, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(mTrackSelector)
                    .build();

            // Fresh default parameters are built on each rebuild and applied to both the selector
            // and the player.
            mTrackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(mParentActivity).build();
            mTrackSelector.setParameters(mTrackSelectorParameters);
            mPlayer.setTrackSelectionParameters(mTrackSelectorParameters);

            // The listener must be added before prepare so that the first state and track events
            // reach it.
            mPlayer.addListener(new PlayerEventListener());
            mPlayer.addAnalyticsListener(new EventLogger());
            mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);
            mPlayer.play();
            mPlayerView.setPlayer(mPlayer);
            mPlayerView.setControllerVisibilityListener(this);
            mPlayerView.requestFocus();

            // A fill mode chosen by the caller is kept; any other mode becomes fit.
            if (mPlayerView.getResizeMode() != AspectRatioFrameLayout.RESIZE_MODE_FILL) {
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }

            mPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            // A null item (cleartext blocked or DRM unsupported) means the player is prepared with
            // nothing to play.
            if (mediaItem != null)
                mPlayer.setMediaItem(mediaItem);

            mPlayer.prepare();
            // Example: after an error at 42000 ms in window 0, mResumeWindow is 0 and
            // mResumePosition 42000, so the new player starts at 42000 ms.
            if (mResumeWindow != C.INDEX_UNSET) {
                mPlayer.seekTo(mResumeWindow, mResumePosition);
            }
            muteAudio(mAutoPlayMute);
            mInErrorState = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the platform blocks cleartext HTTP for the item's URIs or the device lacks
     * the DRM scheme; otherwise the built item.
     */
    private MediaItem createMediaItem(boolean isAd) {
        MediaItem.Builder builder;
        if (isAd) {
            builder = new MediaItem.Builder()
                    .setUri("")
                    .setMediaMetadata(new MediaMetadata.Builder().build());
        } else {
            builder = new MediaItem.Builder()
                    .setUri(mVideoInfo.getVideoUrl())
                    .setMediaMetadata(new MediaMetadata.Builder().build());
        }

        // An ad tag URL attaches an ads configuration so the local ad insertion components load
        // ads for this item.
        if (!TextUtils.isEmpty(mVideoInfo.getAdTagUrl())) {
            builder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(mVideoInfo.getAdTagUrl())).build());
        }

        MediaItem mediaItem = builder.build();
        if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
            return null;
        }

        MediaItem.DrmConfiguration drmConfiguration = Assertions.checkNotNull(mediaItem.localConfiguration).drmConfiguration;
        if (drmConfiguration != null) {
            if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
                return null;
            }
        }

        // Without ads, any previous loader is released and its overlay views cleared so stale ad
        // UI does not remain.
        if (mediaItem.localConfiguration.adsConfiguration == null)
            releaseAdsLoader();

        return mediaItem;
    }

    /**
     * Called by the media source factory while preparing; the loader is created once and rebound
     * to the current player each time, since players are replaced on every rebuild.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (mAdsLoader == null) {
            mAdsLoader = new ImaAdsLoader.Builder(mParentActivity).setAdEventListener(this).build();
        }
        mAdsLoader.setPlayer(mPlayer);
        return mAdsLoader;
    }

    /**
     * Local playback resumes only when no cast session is active, so the phone stays silent while
     * casting. It queries the shared cast context even when cast was not configured in the
     * constructor.
     */
    public void resumeVideo() {
        mPausedByUser = false;
        if (mParentActivity != null) {
            if (mSessionManager == null) {
                mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();
            }
            if (mCastSession == null) {
                mCastSession = mSessionManager.getCurrentCastSession();
            }
            if (mCastSession == null && mPlayer != null) {
                mPlayer.play();
            }
        }
    }

    // Public code
    public void play() {
        // The first call builds the player; later calls just resume until releasePlayer clears
        // mIsStreamRequested.
        mPausedByUser = false;

        if (mIsStreamRequested) {
            mPlayer.play();
            return;
        }

        initPlayer();

        // With a connected cast session the new player still starts locally, then the media is
        // sent to the receiver from position 0.
        if (mCastSession != null && mCastSession.isConnected()) {
            loadRemoteMedia(0, true);
        }
        mIsStreamRequested = true;
    }

    /**
     * The mute button doubles as a gate: without it the volume is never changed, only
     * mAutoPlayMute is recorded.
     */
    void muteAudio(boolean mute) {
        if (mPlayer == null)
            return;

        this.mAutoPlayMute = mute;
        if (mMuteButton != null) {
            if (mute) {
                mPlayer.setVolume(0f);
                mMuteButton.setImageResource(R.drawable.baseline_volume_off);
            } else {
                try {
                    AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
                    // The current music-stream volume is what gets passed to the player.
                    int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // With system music volume at 0, unmuting is refused with a message and the
                    // player volume and icon are left as they were.
                    if (musicVolume == 0) {
                        UIUtils.showSnackbarWithAutoDismiss(mPlayerView, mParentActivity.getString(R.string.errDeviceMuted));
                        return; // Volume can not be increased if audio is muted at system
                    }
                    mPlayer.setVolume(musicVolume);
                    mMuteButton.setImageResource(R.drawable.baseline_volume_on);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isMuted() {
        // Reports muted when there is no player, so recovery code that captures this before a
        // rebuild treats a missing player as muted.
        return mPlayer == null || mPlayer.getVolume() == 0.0f;
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void setPausedByUser(boolean pausedByUser) {
        mPausedByUser = pausedByUser;
    }

    public boolean isPausedByUser() {
        return mPausedByUser;
    }

    /**
     * Both seek overloads require a built player.
     */
    public void seekTo(long milSec) {
        mPlayer.seekTo(milSec);
    }

    public void seekTo(int windowIndex, long positionMs) {
        mPlayer.seekTo(windowIndex, positionMs);
    }

    // Public code
    public void release() {
        releasePlayer();
    }

    public void enableControls(boolean turnOn) {
        if (turnOn) {
            mPlayerView.showController();
        } else {
            mPlayerView.hideController();
        }
        mCanSeek = turnOn;
    }

    // Public code
    public void setCanSeek(boolean canSeek) {
        this.mCanSeek = canSeek;
    }

    // Public code
    public boolean isPlaying() {
        // True whenever a player instance exists, whether or not it is actually playing.
        return mPlayer != null;
    }

    // Public code
    public boolean isStreamRequested() {
        return mIsStreamRequested;
    }

    // Public code
    public void setWhizVideoPlayerCallback(WhizVideoPlayerCallback callback) {
        this.mPlayerCallback = callback;
    }

    // Public code
    public long getCurrentPositionPeriod() {
        // Without a player, the last saved position is returned, which is C.TIME_UNSET after
        // clearResumePosition.
        if (mPlayer == null)
            return mResumePosition;

        long position = mPlayer.getCurrentPosition();
        Timeline timeline = mPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            // Converts a window position to a period position by subtracting the period's offset
            // in the window; example: position 30000 ms with a period starting 120000 ms before
            // the window (offset -120000) gives 150000 ms.
            position -= timeline.getPeriod(mPlayer.getCurrentPeriodIndex(), mPeriod).getPositionInWindowMs();
        }

        return position;
    }

    public long getDuration() {
        return mPlayer == null ? C.TIME_UNSET : mPlayer.getDuration();
    }

    // Handle view and click events
    public void updatePlayPauseButton() {
        try {
            //Test for null to check if media player was not released explicitly due to lifecycle methods
            if (mPlayer == null) {
                // A player released by onStop is rebuilt here, which starts playback, so the check
                // below then sees it playing and pauses it.
                initPlayer();
            }

            mPlayerView.setVisibility(View.VISIBLE);
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                updateResumePosition(); // keep track of pause point for reconnections
            } else if (mPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                mPlayer.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player but keeps cast listeners and the ads loader; destroy handles those.
     */
    public void onStop() {
        releasePlayer();
    }

    public void destroy() {
        removeCastListener();
        releaseAdsLoader();
    }

    /**
     * A null device name means not casting: the status text hides and the inline play button
     * returns.
     */
    private void showCastingStatus(final String deviceName) {
        try {
            if (mCastingStatusTextView != null) {
                if (deviceName == null) {
                    mCastingStatusTextView.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mCastingStatusTextView.setVisibility(View.VISIBLE);
                    mCastingStatusTextView.setText(mParentActivity.getString(R.string.casting_to_device, deviceName));
                    mPlayButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // View.OnClickListener implementation
    @Override
    public void onClick(View view) {
        // The dialog flag prevents stacking dialogs on repeated taps; the dismiss listener clears
        // it. willHaveContent keeps the dialog from opening when there are no selectable tracks.
        if (mCCButton != null && view.getId() == mCCButton.getId()) {
            if (!mIsShowingTrackSelectionDialog
                    && TrackSelectionDialog.willHaveContent(mPlayer)) {
                mIsShowingTrackSelectionDialog = true;

                TrackSelectionDialog trackSelectionDialog =
                        TrackSelectionDialog.createForPlayer(
                                mPlayer, /* onDismissListener= */ dismissedDialog
                                        -> mIsShowingTrackSelectionDialog = false);

                trackSelectionDialog.show(mParentActivity.getSupportFragmentManager(), /* tag= */ null);
            }
        } else if (mMuteButton != null && view.getId() == mMuteButton.getId()) {
            if (mPlayer != null) {
                // Any non-zero volume means the player is audible, so the click mutes; a zero
                // volume unmutes.
                boolean newState = mPlayer.getVolume() > 0f;
                muteAudio(newState);
            }
        } else if (mBtnSeekToCurrentPosition != null && view.getId() == mBtnSeekToCurrentPosition.getId()) {
            if (mPlayer != null) {
                // Seeking to the full duration moves a live stream to its most recent position.
                long duration = mPlayer.getDuration();
                mPlayer.seekTo(duration);
            }
        }
    }

    // PlayerView.ControllerVisibilityListener implementation
    @Override
    public void onVisibilityChanged(int visibility) {
        // The header follows the playback controls, shown and hidden with them, and is raised
        // above the video surface.
        if (mHeaderLayout != null) {
            mHeaderLayout.setVisibility(visibility);
            mHeaderLayout.bringToFront();
        }
    }

    /**
     * Saves selector parameters and the resume point before releasing, so the next initPlayer can
     * continue from there; resetting mIsStreamRequested makes the next play() rebuild.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            updateTrackSelectorParameters();
            updateResumePosition();
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            mIsStreamRequested = false;
        }
        // The ads loader is detached and released, but the reference stays; only releaseAdsLoader
        // clears it.
        if (mAdsLoader != null) {
            mAdsLoader.setPlayer(null);
            mAdsLoader.release();
        }
    }

    public void setResumePosition(int resumePosition) {
        this.mResumePosition = resumePosition;
    }

    /**
     * Requires a player. Negative content positions are clamped to 0, so a resume point is never
     * before the start.
     */
    private void updateResumePosition() {
        mResumeWindow = mPlayer.getCurrentMediaItemIndex();
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    public void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }

    /**
     * Also empties the PlayerView overlay where ad UI was drawn; requires the overlay frame to
     * exist.
     */
    public void releaseAdsLoader() {
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
            Objects.requireNonNull(mPlayerView.getOverlayFrameLayout()).removeAllViews();
        }
    }

    private void showSnackbarMessage(String errorMessage) {
        Snackbar.make(mPlayerView, errorMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the captions button if any renderer with mapped track groups is a text renderer; it
     * never hides the button again.
     */
    private void updateCCButton() {
        if (mCCButton == null) {
            return;
        }

        // Mapped track info is null until tracks have been selected, so early state changes return
        // here.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                int trackType = mPlayer.getRendererType(i);
                if (trackType == C.TRACK_TYPE_TEXT) {
                    mCCButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateTrackSelectorParameters() {
        if (mTrackSelector != null) {
            mTrackSelectorParameters = mTrackSelector.getParameters();
        }
    }

    /**
     * Forwards key events so the PlayerView can handle media and navigation keys.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mPlayerView.dispatchKeyEvent(event);
    }

    // Chrome cast
    private void setupCastListener() {
        // Session start and resume move playback to the receiver; end, failed start or resume, and
        // suspension return it to the device. The in-progress callbacks need no action.
        mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);

            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionEnding(@NonNull CastSession castSession) {

            }

            @Override
            public void onSessionResuming(@NonNull CastSession castSession, @NonNull String s) {

            }

            @Override
            public void onSessionStarting(@NonNull CastSession castSession) {

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                onApplicationDisconnected();
            }

            // Sends the current local position so the receiver continues where the device was;
            // positions of 0 or less start from the beginning.
            private void onApplicationConnected(CastSession castSession) {
                try {
                    mCastSession = castSession;
                    if (mVideoInfo.getVideoUrl() != null) {
                        // Called first so a released player is rebuilt; its position is read after
                        // this and is then used as the remote start point.
                        updatePlayPauseButton();
                        long playPosition = 0;
                        if (mPlayer.getCurrentPosition() > 0) {
                            playPosition = mPlayer.getCurrentPosition();
                        }
                        loadRemoteMedia(playPosition, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Restores the inline play button and resumes or rebuilds local playback.
            private void onApplicationDisconnected() {
                showCastingStatus(null);
                updatePlayPauseButton();
            }
        };

        prepareCastListener();
    }

    /**
     * Refreshes the current session and registers the listener; paired with removeCastListener for
     * the host's lifecycle.
     */
    public void prepareCastListener() {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
                mCastSession = mSessionManager.getCurrentCastSession();
                mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeCastListener() {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
                mSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
                mCastSession = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a session or remote client. After loading, an inline player hides its
     * view, pauses locally and shows the device name; a full-screen player opens the expanded
     * controls.
     */
    private void loadRemoteMedia(long position, boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        // The remote player always starts on load, at the given position in milliseconds.
        MediaLoadOptions options = new MediaLoadOptions.Builder().setAutoplay(true)
                .setPlayPosition(position).build();
        remoteMediaClient.load(buildMediaInfo(), options);
        if (mIsInlinePlayer) {
            mPlayerView.setVisibility(View.GONE);
            pause();
            showCastingStatus(mCastSession.getCastDevice().getFriendlyName());
        } else {
            Intent intent = new Intent(mParentActivity, ExpandedControlsActivity.class);
            mParentActivity.startActivityIfNeeded(intent, CHROME_CAST);
        }
    }

    /**
     * Describes the stream to the receiver as buffered MP4, with an optional captions track (id
     * 1), thumbnail and title. Returns null if building throws.
     */
    private MediaInfo buildMediaInfo() {
        try {
            MediaInfo.Builder builder = new MediaInfo.Builder(mVideoInfo.getVideoUrl());
            com.google.android.gms.cast.MediaMetadata movieMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
            builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(MimeTypes.VIDEO_MP4);
            if (!TextUtils.isEmpty(mVideoInfo.getCaptionsUrl())) {
                List<MediaTrack> tracks = new ArrayList<>();
                tracks.add(new MediaTrack.Builder(
                        1L,
                        MediaTrack.TYPE_TEXT)
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(mVideoInfo.getCaptionsUrl())
                        .build());
                builder.setMediaTracks(tracks);
            }
            if (!TextUtils.isEmpty(mVideoInfo.getThumbnailUrl())) {
                movieMetadata.addImage(new WebImage(Uri.parse(mVideoInfo.getThumbnailUrl())));
            }

            String title = mVideoInfo.getVideoTitle();
            if (!TextUtils.isEmpty(title)) {
                // Titles over 40 characters keep their first 39 and gain "...": a 50-character
                // title becomes 42 characters.
                if (title.length() > 40) {
                    title = title.substring(0, 39) + "...";
                }
                movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title);
            }

            builder.setMetadata(movieMetadata);
            return builder.build();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void keepScreenOn(boolean status) {
        if (mPlayerView != null) {
            mPlayerView.setKeepScreenOn(status);
        }
    }

    public boolean isPlayingAd() {
        if (mPlayer != null) {
            return mPlayer.isPlayingAd();
        }
        return false;
    }

    /**
     * An item counts as live when the timeline marks it dynamic or the duration is unknown; false
     * without a player.
     */
    public boolean isPlayingLiveVideo() {
        return mPlayer != null
                && (mPlayer.isCurrentMediaItemDynamic() || mPlayer.getDuration() == C.TIME_UNSET);
    }

    public boolean getPlayWhenReady() {
        return mPlayer != null ? mPlayer.getPlayWhenReady() : false;
    }

    /**
     * Reads the live player rather than the saved mResumePosition, returning 0 once the player is
     * released.
     */
    public long getResumePosition() {
        if (mPlayer != null) {
            return Math.max(0, mPlayer.getContentPosition());
        }
        return 0;
    }

    public int getResumeWindow() {
        return mPlayer != null ? mPlayer.getCurrentMediaItemIndex() : 0;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    /**
     * When an ad finishes while the ad pipeline is active, initPlayer switches to the content
     * pipeline; other ad events are ignored.
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        if ((adEvent.getType() == AdEvent.AdEventType.COMPLETED || adEvent.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED)
                && playingAd) {
            initPlayer();
        }
    }

    /**
     * Retry policy whose delay grows linearly with each failure: 5000 ms, then 10000 ms, then
     * 15000 ms, resetting to the first step after a load task finishes.
     */
    private final class ExoPolicy extends DefaultLoadErrorHandlingPolicy {
        int retryCount = 0;
        long taskId = 0;
        long retryDelay = 5000L;

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            // retryCount is shared across every load on the player, so failures on different loads
            // stack until a task concludes.
            retryCount++;
            return retryDelay * retryCount;
        }

        @Override
        public void onLoadTaskConcluded(long loadTaskId) {
            taskId = loadTaskId;
            retryCount = 0;
            super.onLoadTaskConcluded(loadTaskId);
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            // At least five retries are made for any data type before a load error is reported.
            return 5;
        }

    }
}
