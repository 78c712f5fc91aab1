/*
 * Owns an inline WhizVideoPlayer bound to the strip's player view, casting status view and play
 * button. SectionFrontActivity calls playVideo for each new request. The fragment's stop and
 * destroy callbacks forward to the player so that playback ends along with the fragment.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;

/**
 * The inline player strip of the section front.
 */
public class VideoPlayerStripFragment extends Fragment {
    WhizVideoPlayer mVideoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player_strip, container, false);
        // Constructed with true, marking the inline mode, and tied to the host activity through
        // requireActivity.
        mVideoPlayer = new WhizVideoPlayer(requireActivity(), true);
        mVideoPlayer.setPlayerView(view.findViewById(R.id.stripPlayerView));
        View playButton = view.findViewById(R.id.btnStripPlay);
        // The button calls play on whatever VideoInfo playVideo last set.
        playButton.setOnClickListener(v -> mVideoPlayer.play());
        mVideoPlayer.setInlinePlayerViews(view.findViewById(R.id.castingStatus), playButton);
        return view;
    }

    /**
     * Plays videoInfo from its start, in place of whatever played before.
     */
    public void playVideo(VideoInfo videoInfo) {
        // Releasing and clearing the resume position come first, so the new video starts at zero
        // rather than where the previous one stopped.
        mVideoPlayer.release();
        mVideoPlayer.clearResumePosition();
        mVideoPlayer.setVideoInfo(videoInfo);
        mVideoPlayer.play();
    }

    public void pauseVideo() {
        mVideoPlayer.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mVideoPlayer.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVideoPlayer.destroy();
    }
}
