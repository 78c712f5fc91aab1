/*
 * Stand-in for media3-exoplayer-ima's ImaAdsLoader, an ad service that is not served here.
 * It loads no ads: every ad tag gets an empty ad schedule, and the listener is told
 * ALL_ADS_COMPLETED, so playback goes on to the content.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;

        /**
         * The context is ignored here, while the library's builder keeps the application context
         * for the IMA SDK.
         */
        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(adEventListener);
        }
    }

    private final AdEvent.AdEventListener adEventListener;

    private ImaAdsLoader(AdEvent.AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /**
     * No request is made for the ad tag, and nothing here needs an earlier setPlayer call, which
     * this stub ignores; the library's loader checks that a player was set and reports ad events
     * from the IMA SDK.
     */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        if (adEventListener != null) {
            adEventListener.onAdEvent(new AdEvent() {
                @Override
                public Ad getAd() {
                    return null;
                }

                @Override
                public AdEventType getType() {
                    return AdEventType.ALL_ADS_COMPLETED;
                }

                @Override
                public Map<String, String> getAdData() {
                    return Collections.emptyMap();
                }
            });
        }
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }
}
