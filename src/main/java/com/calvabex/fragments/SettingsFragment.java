/*
 * Inflates the settings layout, shows the paper name from AppConfig, and passes the
 * manage-notifications tap to AlertTable together with the host activity.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.alerttable.AlertTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The paper's name and the way to its notification settings.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ((TextView) view.findViewById(R.id.settingsPaperName)).setText(AppConfig.getPaperName());
        // requireActivity is called at click time, not at inflation. It uses the activity hosting
        // the fragment when tapped and throws if the fragment is detached by then.
        view.findViewById(R.id.btnManageNotifications).setOnClickListener(v ->
                AlertTable.showManageNotifications(requireActivity()));
        return view;
    }
}
