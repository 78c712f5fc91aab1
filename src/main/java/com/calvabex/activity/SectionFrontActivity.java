/*
 * Hosts the launcher layout and receives results from helper classes. On creation it finds the
 * strip fragment and wires the alert table's visibility and close button. It then asks
 * SectionHandler to initialize sections, and once that finishes it loads the first list section
 * through SectionSelectorFragment, which calls showSectionItems back on the UI thread. Lifecycle
 * callbacks forward to AlertTable's static methods. Playback requests, for a station or a content
 * item, become a VideoInfo handed to the strip fragment after its view is made visible.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.alerttable.AlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * The launcher screen: the alert table above the current section's items, and the inline player
 * strip.
 */
public class SectionFrontActivity extends AppCompatActivity {
    /**
     * Looked up in onCreate from the fragment declared in the layout. playInStrip relies on it
     * being set by then.
     */
    public VideoPlayerStripFragment videoPlayerStripFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_front);
        videoPlayerStripFragment = (VideoPlayerStripFragment) getSupportFragmentManager()
                .findFragmentById(R.id.videoPlayerStripFragment);

        // getInstance may return null, and then no visibility listener is attached; the close
        // button below is wired either way.
        AlertTable alertTable = AlertTable.getInstance(this, R.id.alertTable);
        if (alertTable != null) {
            // Only the GONE case is handled: the container view is hidden when the table hides,
            // and other visibility changes leave the container as it is.
            alertTable.setOnVisibilityChangedListener((table, visibility) -> {
                if (visibility == View.GONE)
                    findViewById(R.id.alertTable).setVisibility(View.GONE);
            });
        }
        findViewById(R.id.btnCloseAlertTable).setOnClickListener(v -> AlertTable.closeAlertTable());

        // The callback runs after sections are initialized, so getFirstListSection is read only
        // once they exist.
        SectionHandler.initSections(this, () ->
                SectionSelectorFragment.loadSection(SectionHandler.getFirstListSection(), this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume first redraws the table and then asks it to update. onPause and onDestroy
        // pair with this through pause and destroy.
        AlertTable.updateUI();
        AlertTable.update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AlertTable.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlertTable.destroy();
    }

    /**
     * Lists the section's items; called on the UI thread.
     */
    public void showSectionItems(ArrayList<ContentTable.ContentItem> items) {
        ArrayList<String> titles = new ArrayList<>();
        // A null list, as returned when a fetch fails, yields an empty list view rather than an
        // exception. The progress bar is hidden in both cases.
        if (items != null) {
            for (ContentTable.ContentItem item : items)
                titles.add(item.getTitle());
        }
        ((ListView) findViewById(R.id.sectionItemsList))
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void showAboutFragment() {
        showFragment(new AboutFragment(), true);
    }

    public void showSettingsFragment(boolean addToBackStack) {
        showFragment(new SettingsFragment(), addToBackStack);
    }

    /**
     * Replaces whatever fragmentContainer holds. With addToBackStack true, the back button
     * restores the previous content; with false there is no way back to it.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Plays the station's live stream in the strip, after its preroll ad unless noPreroll.
     */
    public void sendPlaybackRequest(Station station, boolean noPreroll) {
        // A station request is marked with group "live". With noPreroll true the ad tag stays
        // null.
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoTitle(station.getName());
        videoInfo.setVideoUrl(station.getStreamUrl());
        videoInfo.setVideoGroup("live");
        if (!noPreroll)
            videoInfo.setAdTagUrl(station.getPrerollUrl());
        playInStrip(videoInfo);
    }

    /**
     * Plays a playable (type 3) content item in the strip; may be called off the UI thread.
     */
    public void sendPlaybackRequest(ContentTable.ContentItem item, boolean noPreroll) {
        // Only the title and URL are set here. The hand-off is posted to the UI thread because
        // callers may be on a background thread.
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoTitle(item.getTitle());
        videoInfo.setVideoUrl(item.getUri());
        runOnUiThread(() -> playInStrip(videoInfo));
    }

    /**
     * Makes the strip's view visible, then starts playback. playVideo releases the previous video
     * and starts the new one from position zero.
     */
    private void playInStrip(VideoInfo videoInfo) {
        findViewById(R.id.videoPlayerStripFragment).setVisibility(View.VISIBLE);
        videoPlayerStripFragment.playVideo(videoInfo);
    }
}
