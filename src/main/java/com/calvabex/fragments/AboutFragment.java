/*
 * Inflates the about layout and fills the version line with the installed package's versionName,
 * formatted into the version string resource.
 */
package com.calvabex.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;

/**
 * The app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Starts empty so that a failed lookup still shows the version line, only without a
        // number.
        String versionName = "";
        try {
            versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(getString(R.string.version, versionName));
        return view;
    }
}
