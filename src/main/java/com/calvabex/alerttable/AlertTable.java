/*
 * Keeps one shared alert table per process: a timer fetches an alerts feed in the background,
 * shows its items in a list inside the host activity, and routes each tapped item to an in-app
 * screen, a player or the browser, chosen by the authority of the item's action URI. getInstance
 * creates the instance only when a feed URL is configured, and gives it the TimerTask the timer
 * runs. startAlertBar schedules ticks; each tick calls updateAlertTable, which fetches on a worker
 * thread and then, on the UI thread, calls show and stamps the time. The static helpers update,
 * updateUI, pause and closeAlertTable act on that shared instance. A close by the user makes
 * update and updateUI do nothing until hide is called with closedByUser false.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AlertTable {
    /**
     * Serves both as the timer period and as the minimum age of the last successful fetch before
     * another fetch is allowed.
     */
    protected static final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 minutes
    /**
     * The shared instance that the static helpers act on; set only by getInstance and cleared only
     * by destroy.
     */
    private static AlertTable alertTable = null;
    private static final int ALERT_TABLE_MAX_ITEMS = 4;
    private boolean isStopped = true;
    /**
     * Static, so it outlives any one instance; updateAlertTable replaces it with each feed result,
     * which may be null, and updateUI redisplays it.
     */
    static ArrayList<AlertTableItem> alertTableList = new ArrayList<>();
    protected final Activity parent;
    protected boolean isVisible = false; // indicates whether the bar alertTable is visible or not
    protected boolean isClosedByUser = false; // indicates which state the alert Table is in or how the alert Table is closed - either by user or automatically for other reasons like no items etc..
    /**
     * Epoch milliseconds of the last fetch that returned items; 0 means none yet, which turns off
     * the throttle in updateAlertTable.
     */
    protected long lastUpdatedTimestamp = 0L;
    /**
     * Set on the worker thread for the length of a fetch so that overlapping ticks return early
     * instead of fetching twice.
     */
    protected boolean isUpdating = false;
    private TimerTask updaterTask = null;
    /**
     * Null whenever no schedule is running; scheduleAutoUpdate uses that to avoid stacking timers,
     * and disableAutoUpdate sets it back to null.
     */
    private Timer updateTimer = null;
    protected final int alertTableResId;
    protected OnVisibilityChangedListener onVisibilityChangedListener;

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener onVisibilityChangedListener) {
        this.onVisibilityChangedListener = onVisibilityChangedListener;
    }

    /**
     * Creating an instance directly leaves updaterTask unset, so startAlertBar's scheduling throws
     * until setUpdaterTask is called; getInstance does that call itself.
     */
    public AlertTable(Activity parent, int alertTableResId) {
        this.parent = parent;
        this.alertTableResId = alertTableResId;
    }

    /**
     * Restarts the timer, whose first tick runs at once, unless the user closed the table.
     */
    public static void update() {
        if(alertTable!=null && !alertTable.isClosedByUser) {
            alertTable.startAlertBar();
        }
    }

    /**
     * Redraws the last fetched list without fetching.
     */
    public static void updateUI(){
        if(alertTable!=null && !alertTable.isClosedByUser) {
            alertTable.show(alertTableList);
        }
    }

    /**
     * Only stops the timer; the table stays as it is on screen.
     */
    public static void pause(){
        if(alertTable!=null) {
            alertTable.stopAlertTable();
        }
    }

    public static AlertTable getAlertTable() {
        return alertTable;
    }

    public boolean isVisible(){
        return isVisible;
    }

    /**
     * Passes closedByUser true, so later update and updateUI calls are ignored.
     */
    public static void closeAlertTable(){
        if(alertTable!=null)
            alertTable.hide(true,false);
    }

    public Activity getParent(){
        return parent;
    }

    /**
     * closedByUser records whether the user closed the table, which suppresses update() and
     * updateUI().
     */
    public void hide(boolean closedByUser, boolean b2) {
        // The timer is stopped first so a tick already queued cannot show the table again right
        // after it is hidden.
        stopAlertTable();
        parent.findViewById(alertTableResId).setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
        isVisible = false;
        isClosedByUser = closedByUser;
    }

    public void show(final ArrayList<AlertTableItem> alertTableItems) {
        // An empty list only tells the listener GONE; the table view itself keeps whatever
        // visibility it had.
        if(alertTableItems.size() == 0) {
            if(onVisibilityChangedListener!=null)
                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
            return;
        }

        final Activity context = parent;
        View view = parent.findViewById(alertTableResId);
        view.setVisibility(View.VISIBLE);
        // The parent container is made visible and raised as well, since the table view is shown
        // inside it.
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.bringToFront();
        isVisible = true;

        ListView listView = parent.findViewById(R.id.alert_table_list);

        // A new adapter is built on each call, replacing whatever list the view showed before.
        AlertTableAdapter alertBarAdapter = new AlertTableAdapter(this.parent, 0, alertTableItems);

        // The height limit is applied before the adapter is set, using a row built by this
        // adapter.
        limitHeightOfListView(alertBarAdapter, listView, viewGroup, context);

        listView.setAdapter(alertBarAdapter);
        // The item is taken from the list passed to this call, so a tap maps to the same data the
        // adapter is drawing.
        listView.setOnItemClickListener((parent, view1, alertTableListItemPosition, id) ->
                getSchemeDetails(context, alertTableItems.get(alertTableListItemPosition)));
    }

    /**
     * Wraps a bare action string in an item with no title or description, so it goes through the
     * same routing as a tapped row.
     */
    public static void getSchemeDetails(Activity context,String action) {
        AlertTableItem alertTableItem = new AlertTableItem();
        alertTableItem.setAction(action);
        getSchemeDetails(context,alertTableItem);
    }

    /**
     * The action is a URI whose authority picks the route, such as about, settings, webkit,
     * managenotifications, audio, content, section or video; query parameters carry the details.
     */
    public static void getSchemeDetails(Activity context,AlertTableItem alertTableItem) {
        String action = alertTableItem.getAction();
        String alertTitle = "";

        // The description, when not empty, takes the place of the title as the label passed on to
        // the browser or player.
        String alertDescription = alertTableItem.getAlertDescriptionText();
        if(!TextUtils.isEmpty(alertDescription))
            alertTitle = alertDescription;
        else
            alertTitle =  alertTableItem.getAlertTitle();

        // The tap is logged before the action is checked, so taps on items with an empty action
        // are counted too.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AlertBarItemTapped")
                .add(FBAnalytics.Param.CONTENT_URL, action)
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM, context.getResources().getString(R.string.platform))
                .build());

        if (TextUtils.isEmpty(action)) {
            return;
        }

        Uri uri = Uri.parse(action);
        String host = uri.getAuthority();

        if (TextUtils.isEmpty(host)) {
            return;
        }

        // The about, settings and audio routes cast the context, so they require a
        // SectionFrontActivity and otherwise throw ClassCastException.
        if (host.equalsIgnoreCase("about")) {
            ((SectionFrontActivity) context).showAboutFragment();

        }else if (host.equalsIgnoreCase("settings")) {
            ((SectionFrontActivity) context).showSettingsFragment(true);

        } else if (host.equalsIgnoreCase("webkit")) {
            String url = uri.getQueryParameter("url");
            Utils.launchUrl(context, url, alertTitle , "Alert Table");

        } else if (host.equalsIgnoreCase("managenotifications")){
            showManageNotifications(context);

        } else if (host.equalsIgnoreCase("audio")) {
            // Without a stationId the audio action does nothing; the pre-roll is skipped only when
            // nopreroll is exactly "1".
            String stationId = uri.getQueryParameter("stationId");
            if (stationId != null) {
                Station station = StationsModel.getInstance().getStation(stationId);
                String strNoPreroll = uri.getQueryParameter("nopreroll");
                boolean noPreroll = false;
                if ((strNoPreroll != null) && strNoPreroll.equals("1"))
                    noPreroll = true;
                ((SectionFrontActivity)context).sendPlaybackRequest(station, noPreroll);
            }

        } else {
            // Every other host ends up here; listSection stays 0 for hosts other than content,
            // section and video, and handleListClick takes no action for 0.
            SectionHandler.NewsSection section = null;
            String id = null;
            String name = null;
            String url = uri.getQueryParameter("url");
            long contentId = -1L;
            int listSection = 0;

            // Content links use listSection 3; a sectionId parameter wins, otherwise the section
            // is looked up by name, and -1 marks a name with no match.
            if (host.equalsIgnoreCase("content")) {
                listSection = 3;
                id = uri.getQueryParameter("sectionId");
                if (null == id) {
                    name = uri.getQueryParameter("sectionName");
                    section = SectionHandler.getSection(name);
                    if (null != section) {
                        contentId = section.mSectionId;
                    } else {
                        contentId = -1;
                    }
                }
            } else if (host.equalsIgnoreCase("section")) {

                    // Section links use listSection 5 and read id and name in place of sectionId
                    // and sectionName.
                    listSection = 5;
                    id = uri.getQueryParameter("id");
                    if(id == null)
                    {
                        name = uri.getQueryParameter("name");
                        section = SectionHandler.getSection(name);
                        if (null != section) {
                            contentId = section.mSectionId;
                        } else {
                            contentId = -1;
                        }
                    }
            } else if (host.equalsIgnoreCase("video")) {
                // Video links use listSection 8; a nopreroll of "1" is added in place of the VAST
                // url, so the two are never both added.
                listSection = 8;
                // What is added joins the video url's own query when it has one.
                Set<String> params = url == null ? null : Uri.parse(url).getQueryParameterNames();
                String separator = params != null && params.size() != 0 ? "&" : "?";
                String strNoPreroll = uri.getQueryParameter("nopreroll");
                if ((strNoPreroll != null) && strNoPreroll.equals("1")) {
                    url += separator + "nopreroll=1";
                } else {
                    // The VAST url is percent-encoded in UTF-8 so its own query characters do not
                    // merge into the video url's query.
                    String videoVastUrl = alertTableItem.getVideoVastUrl();
                    if (!TextUtils.isEmpty(videoVastUrl)) {
                        try {
                            url += separator + "videoVastUrl=" + URLEncoder.encode(videoVastUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A given id replaces any contentId found by name and must be a decimal integer within
            // int range, or parseInt throws.
            if (!TextUtils.isEmpty(id)) {
                contentId = Integer.parseInt(id);
            }

            // Either a positive section id or a url is enough to continue; a section name with no
            // match and no url gives contentId -1 and url null, so only the toast is shown.
            if (contentId > 0 || !TextUtils.isEmpty(url)) {
                handleListClick(context, listSection, contentId, url, alertTitle);
            }else{
                // Posted to the UI thread, as a Toast has to be shown from there.
                context.runOnUiThread(() ->
                        Toast.makeText(context, "Unknown error occurred!", Toast.LENGTH_LONG).show());
            }
        }
    }

    public static void showManageNotifications(Activity context) {
        Utils.openSystemNotificationSettings(context);
    }

    /**
     * Runs on a new thread because the article route can expand a short link, read the content
     * database and fetch section contents over the network; exceptions on that thread are printed
     * and dropped.
     */
    private static void handleListClick(final Context context, final int listSection, final long sectionId, final String val, final String articleTitle) {
        new Thread(() -> {
            String strUrl = val;
            try {
                // For sections, sectionId is looked up and loaded; an unknown id shows errUnknown,
                // but only when the context is an Activity that can post to its UI thread.
                if (listSection == 5) {
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                    if (null != section) {
                        SectionSelectorFragment.loadSection(section, context);
                    } else if (context instanceof Activity)
                        ((Activity) context).runOnUiThread(() ->
                                Toast.makeText(context,
                                        context.getString(R.string.errUnknown),
                                        Toast.LENGTH_LONG).show());
                } else {
                    SectionHandler.NewsSection section = null;
                    // Any playing mini player video is paused before the full-screen player
                    // starts, so the two do not play at the same time.
                    if (listSection == 8) { //video type url
                        pauseMiniVideoPlayerStrip(context);

                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                                .add(FBAnalytics.Param.CONTENT_URL, strUrl)
                                .add(FBAnalytics.Param.VIDEO_TITLE, articleTitle)
                                .add(FBAnalytics.Param.SECTION_NAME, "Alert Table")
                                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "DIRECT")
                                .add("method", "Alert")
                                .add(FBAnalytics.Param.VIDEO_TYPE, "live")
                                .add(FBAnalytics.Param.VIDEO_GUID, "")
                                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                .add(FBAnalytics.Param.PLATFORM, context.getResources().getString(R.string.platform))
                                .build());

                        VideoPlayerActivity.startActivity(context, 1, articleTitle, strUrl, null);

                    } else if (listSection == 3) //3 is type 'article'
                    {
                        // apply the app color to the progress bar while the link is being opened
                        ((Activity) context).runOnUiThread(() ->
                                UIUtils.setAppColor(((Activity) context).findViewById(R.id.progressBar)));

                        // An empty expansion result falls back to the url as given.
                        String expandedUrl = Utils.getExpandedBitlyURL(context, strUrl);
                        strUrl = TextUtils.isEmpty(expandedUrl) ? strUrl : expandedUrl;

                        if (!TextUtils.isEmpty(strUrl)) {
                            // Sections are initialised before lookup so getSection and
                            // getFirstListSection have data when called from this thread.
                            SectionHandler.initSections(MFApp.getContext(), null);
                            // Without a positive section id, or when that id is unknown, the first
                            // list section is searched instead.
                            if (sectionId > 0)
                                section = SectionHandler.getSection(sectionId);
                            if (section == null)
                                section = SectionHandler.getFirstListSection();

                            // The cached list of the chosen section is searched first; the network
                            // is asked only when there is no cached list, not when the cached list
                            // lacks the url.
                            ArrayList<ContentTable.ContentItem> contentList = ContentTable.getInstance().
                                    getAllContentList(section.mSectionId, false);
                            if (null != contentList) {
                                for (int i = 0; i < contentList.size(); i++) {
                                    ContentTable.ContentItem item = contentList.get(i);
                                    // The match is an exact string comparison against the expanded
                                    // url, so any difference in the url counts as not found.
                                    if (item.getUri().equals(strUrl)) {
                                        // Items of type 3 go to the player; any other type opens
                                        // the story viewer at that item's index within the whole
                                        // list.
                                        if (item.getType() == 3)   // send to playback
                                        {
                                            ((SectionFrontActivity) context).sendPlaybackRequest(item, false);
                                            return;
                                        } else {
                                            StoryViewActivity.launchActivity(context, section, contentList, i);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                contentList = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                                if (null != contentList) {
                                    for (int i = 0; i < contentList.size(); i++) {
                                        ContentTable.ContentItem item = contentList.get(i);
                                        if (item.getUri().equals(strUrl)) {
                                            if (item.getType() == 3)   // send to playback
                                            {
                                                ((SectionFrontActivity) context).sendPlaybackRequest(item, false);
                                                return;
                                            } else {
                                                StoryViewActivity.launchActivity(context, section, contentList, i);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only when no item matched; the mini player is paused because
                            // the url is then opened outside the list.
                            pauseMiniVideoPlayerStrip(context);
                            // launch external browser if article is not found
                            Utils.launchUrl(context, strUrl, articleTitle, "Alert Table");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The cast throws ClassCastException for any other context and the catch absorbs it, so this
     * is a no-op outside a SectionFrontActivity.
     */
    private static void pauseMiniVideoPlayerStrip(final Context context) {
        try {
            final SectionFrontActivity sectionFrontActivity = (SectionFrontActivity) context;
            if(sectionFrontActivity != null)
                sectionFrontActivity.runOnUiThread(() -> {
                    if (sectionFrontActivity.videoPlayerStripFragment != null) {
                        sectionFrontActivity.videoPlayerStripFragment.pauseVideo();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The maximum row count comes from a resource integer, so it can differ per device
     * configuration.
     */
    private void limitHeightOfListView(AlertTableAdapter listAdapter, ListView listView, View view, Context context) {
        int totalItems = context.getResources().getInteger(R.integer.alert_table_max_items);

        // At or above the limit the list height is fixed to limit times the height of one row, so
        // for a limit of 4 and a 60 px row the list is 240 px high and scrolls.
        if (listAdapter.getCount() >= totalItems) {

            View listItem = listAdapter.getView(0, null, listView);
            // Measures the first row with unspecified specs to get its natural height; all rows
            // are assumed to share it.
            listItem.measure(0, 0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, totalItems * listItem.getMeasuredHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);
            listView.setLayoutParams(params);
            // The more indicator is shown only when the height is capped, hinting that the list
            // has rows beyond those in view.
            view.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
            return;
        }
        view.findViewById(R.id.moreVertical).setVisibility(View.GONE);
    }

    /**
     * After the first call the activity and resource id passed in are ignored, and the existing
     * instance stays bound to the first activity until destroy clears it.
     */
    public static AlertTable getInstance(Activity activity, int alertTableResId){
        try{
            if(alertTable == null){
                // With no feed URL configured no instance is made, and null is returned.
                String strAlertTableFeedUrl =  AppConfig.getAlertTableUrl();
                if(TextUtils.isEmpty(strAlertTableFeedUrl))
                    return null;

                alertTable = new AlertTable(activity,alertTableResId);

                // The task reads the static field on each run, so it does nothing once destroy has
                // cleared it.
                TimerTask alertTableUpdaterTask = new TimerTask(){
                    @Override
                    public void run(){
                        if(alertTable!=null)
                            alertTable.updateAlertTable();
                    }
                };

                alertTable.setUpdaterTask(alertTableUpdaterTask);
            }
        }catch (Exception ex){
                ex.printStackTrace();
        }

        return alertTable;
    }

    /**
     * Called from the timer thread, so it only starts a worker thread and leaves the view work to
     * runOnUiThread.
     */
    private void updateAlertTable() {
        if(isUpdating) return;

        // The throttle is off until the first non-empty fetch and while the user has the table
        // closed.
        if(lastUpdatedTimestamp > 0 && !isClosedByUser) {
            Date currentDate = new Date();
            // A fetch stamped one second after its tick makes the next tick, 120 000 ms later,
            // find 1 000 + 120 000 > 120 000 and skip, so fetches can run on every other tick.
            if (lastUpdatedTimestamp + AlertTable.UPDATE_INTERVAL > currentDate.getTime())
                return; //skip updating alert table
        }

        Log.d("","Checking alert table...");
        new Thread(){
            @Override
            public void run() {
                isUpdating = true;
                try {
                    final Activity context = AlertTable.this.getParent();
                    AlertTable.alertTableList = NetworkHelper.getAlertsTableFeed(context);
                    context.runOnUiThread(() -> {
                            // Only a non-empty result is shown and stamps the time; an empty or
                            // null result leaves the stamp alone, so the next tick fetches again.
                            if (alertTableList != null && alertTableList.size() != 0) {
                                AlertTable.this.show(alertTableList);
                                // Restarts the timer if it was stopped; while the timer is running
                                // this returns without making a second one.
                                AlertTable.this.startAlertBar();
                                AlertTable.this.lastUpdatedTimestamp = new Date().getTime();

                            } else {
                                //no item to show in alert table
                                context.findViewById(R.id.abDivider1).setVisibility(View.GONE);
                                if (onVisibilityChangedListener != null)
                                    onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
                            }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        } .start();
    }

    /**
     * Raises only the table view, whereas show raises its parent container.
     */
    public void bringToFront(){
        parent.findViewById(alertTableResId).bringToFront();
    }

    /**
     * isStopped becomes false even when scheduling throws because no updater task was set; the
     * exception is printed and dropped.
     */
    public void startAlertBar() {
        isStopped = false;
        try {
            scheduleAutoUpdate();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAlertTable() {
        disableAutoUpdate();
        isStopped = true;
    }

    /**
     * Drops the shared instance without stopping its timer; a later getInstance builds a new one.
     */
    public static void destroy(){
        alertTable = null;
    }

    public boolean isStopped(){
        return isStopped;
    }

    public void setUpdaterTask(TimerTask task) {
        this.updaterTask = task;
    }

    /**
     * The first run is immediate, with delay 0, and later runs follow every UPDATE_INTERVAL
     * milliseconds.
     */
    private void scheduleAutoUpdate() throws Exception {
        // A running timer means the schedule is already in place, so repeated start calls do not
        // multiply the updates.
        if (null != this.updateTimer) return;
        if (null == this.updaterTask)
            throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");

        this.updateTimer = new Timer();
        // A TimerTask runs on one timer only, so each new timer gets its own task that runs it.
        final TimerTask task = this.updaterTask;
        this.updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, 0, UPDATE_INTERVAL);
    }

    /**
     * The empty catch absorbs the NullPointerException thrown when no timer or task was ever set,
     * so stopping a table that never started does nothing.
     */
    private void disableAutoUpdate() {
        try {
            this.updaterTask.cancel();
            this.updateTimer.cancel();
            // Clearing the field lets the next scheduleAutoUpdate create a fresh Timer, since a
            // cancelled one cannot take new tasks.
            this.updateTimer = null;
        } catch (Exception e) {
        }
    }

    /**
     * The table passes itself and a View visibility constant; in this code only GONE is sent, when
     * there is nothing to show.
     */
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(AlertTable alertTable, int visibility);
    }
}
