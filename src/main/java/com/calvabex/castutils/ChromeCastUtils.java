/*
 * Reports cast availability from AppConfig alone. TextUtils.isEmpty treats both a null and an
 * empty app id as not configured.
 */
package com.calvabex.castutils;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

public class ChromeCastUtils {

    /**
     * Casting is configured when the settings name a cast receiver app id.
     */
    public static boolean isChromeCastConfigured(Context context) {
        return !TextUtils.isEmpty(AppConfig.getCastAppId());
    }
}
