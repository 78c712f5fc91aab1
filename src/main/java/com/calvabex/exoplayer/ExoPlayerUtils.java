/*
 * Supplies a Media3 DefaultDataSource factory built from the given context, which reads both local
 * and network URIs.
 */
package com.calvabex.exoplayer;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;

public class ExoPlayerUtils {

    public static DataSource.Factory getDataSourceFactory(Context context) {
        return new DefaultDataSource.Factory(context);
    }
}
