/*
 * Receives a section, its whole item list and an index through intent extras set by
 * launchActivity. It shows the indexed item's title and text, with the section name as the screen
 * title. The list travels inside the intent, which is why ContentItem is Serializable.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Shows one story of a section's list: its title and text.
 */
public class StoryViewActivity extends AppCompatActivity {
    /**
     * Keys shared by launchActivity and onCreate; both sides must use the same names.
     */
    private static final String EXTRA_SECTION = "section";
    private static final String EXTRA_CONTENT_LIST = "contentList";
    private static final String EXTRA_INDEX = "index";

    public static void launchActivity(Context context, SectionHandler.NewsSection section,
                                      ArrayList<ContentTable.ContentItem> contentList, int index) {
        Intent intent = new Intent(context, StoryViewActivity.class);
        intent.putExtra(EXTRA_SECTION, section);
        intent.putExtra(EXTRA_CONTENT_LIST, contentList);
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_view);
        // The unchecked casts hold only when the intent was built by launchActivity.
        SectionHandler.NewsSection section = (SectionHandler.NewsSection) getIntent().getSerializableExtra(EXTRA_SECTION);
        ArrayList<ContentTable.ContentItem> contentList =
                (ArrayList<ContentTable.ContentItem>) getIntent().getSerializableExtra(EXTRA_CONTENT_LIST);
        // A missing index extra falls back to 0, the first item. An index past the end of the list
        // throws.
        ContentTable.ContentItem item = contentList.get(getIntent().getIntExtra(EXTRA_INDEX, 0));
        setTitle(section.mName);
        ((TextView) findViewById(R.id.storyTitle)).setText(item.getTitle());
        ((TextView) findViewById(R.id.storyText)).setText(item.getText());
    }
}
