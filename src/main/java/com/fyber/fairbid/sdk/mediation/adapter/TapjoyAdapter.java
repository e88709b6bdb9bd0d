/*
 * Connects the Tapjoy SDK to the mediation framework's NetworkAdapter contract for interstitial
 * and rewarded ads, including programmatic (auction) requests. onInit reads the sdk_key, applies
 * privacy settings and starts an asynchronous Tapjoy.connect, and TapjoyConnectListener then marks
 * the adapter started and keeps Tapjoy's activity in step with the foreground activity.
 * performNetworkFetch wraps a future in a PlacementAd, attaches a listener chosen by ad type, adds
 * optional auction data and requests content. The listener callbacks complete that future and
 * later drive the AdDisplay that PlacementAd.show creates, while userToken is cached from Tapjoy
 * once it can be read.
 */
package com.fyber.fairbid.sdk.mediation.adapter;

import collections.MapFactory;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerSize;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.ActivityProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.AdapterException;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.UserInfo;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import errors.AdapterErrorType;

import org.json.JSONObject;

public class TapjoyAdapter extends NetworkAdapter implements
        ProgrammaticNetworkAdapter {
    /**
     * Set from configuration in onInit and null until then; it is also sent in programmatic
     * session info.
     */
    public String sdkKey;
    /**
     * Read lazily from Tapjoy; it stays null while the SDK call throws or returns null, so each
     * later caller tries again.
     */
    public String userToken;

    /**
     * Empty instance that carries no state; it is only passed to Objects.requireNonNull before
     * several Tapjoy calls.
     */
    public final ConnectionLock lock = new ConnectionLock();

    public static final int defaultCode = 0;

    @Keep
    public TapjoyAdapter(@NonNull Context context, @NonNull ActivityProvider activityProvider) {
        super(context, activityProvider);
    }

    @Override
    public final Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public final boolean isOnBoard() {
        Objects.requireNonNull(lock);
        // Presence is checked by class name instead of by calling the SDK, so this works even when
        // the Tapjoy library is absent.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @NonNull
    @Override
    public final String getMarketingVersion() {
        Objects.requireNonNull(lock);
        return Tapjoy.getVersion();
    }

    @Override
    public final String getMinimumSupportedVersion() {
        return "12.10.0";
    }

    @Override
    public final boolean areCredentialsAvailable() {
        // Uses the same sdk_key entry that onInit requires, so a true result here means onInit
        // passes its first check.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public final void onInit() throws AdapterException {
        sdkKey = getConfiguration().getValue("sdk_key");

        // A null or empty key throws NOT_CONFIGURED before any Tapjoy call is made.
        if (TextUtils.isEmpty(sdkKey)) {
            throw new AdapterException(AdapterErrorType.NOT_CONFIGURED, "No SDK Key for Tapjoy");
        }

        // The COPPA flag is only ever set to true here; for users who are not children the policy
        // is left untouched.
        if (UserInfo.isChild()) {
            TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
            Logger.debug("TapjoyAdapter - setting COPPA flag with the value of true");
            privacyPolicy.setBelowConsentAge(true);
        }

        // The opt-out is applied only when the flag is set, so the value passed is always true.
        if (isAdvertisingIdDisabled) {
            Tapjoy.optOutAdvertisingID(context, isAdvertisingIdDisabled);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        final Hashtable<String, Object> connectFlags = new Hashtable();

        // Logging is requested through a connect flag and through the debug switch only when the
        // framework's own logger is enabled.
        if (Logger.isEnabled()) {
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Objects.requireNonNull(lock);
            Tapjoy.setDebugEnabled(true);
        }
        Objects.requireNonNull(lock);
        // The connection is asynchronous and its outcome arrives in TapjoyConnectListener;
        // isAdapterStartAsync returns true, so the adapter counts as started only from there.
        Tapjoy.connect(context, sdkKey, connectFlags, new TapjoyConnectListener());
    }

    @Override
    public final void onStart() {
        // Ignored
    }

    @Override
    public final void muteAdsOnStart(boolean mute) {
        // Ignored
    }

    @Override
    public final SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        // Every type other than REWARDED is handled by the interstitial listener.
        boolean isRewarded = fetchOptions.getAdType() == Constants.AdType.REWARDED;
        String placementName = fetchOptions.getNetworkInstanceId();
        PMNAd pmnAd = fetchOptions.getPmnAd();

        // These early exits complete the future right away with CONFIGURATION_ERROR and create no
        // placement.
        if (!Tapjoy.isConnected()) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return future;
        }

        if (TextUtils.isEmpty(placementName)) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        // The listener and PlacementAd share this future, so whichever callback fires first fills
        // it.
        final PlacementAd placementAd = new PlacementAd(future, pmnAd, isRewarded);

        TJPlacementListener listener;

        if (isRewarded) {
            listener = new RewardedPlacementListener(placementAd);
        } else {
            listener = new InterstitialPlacementListener(placementAd);
        }

        TJPlacement placement = Tapjoy.getPlacement(placementName, listener);

        placement.setMediationName("heyzap");
        placement.setAdapterVersion("1.0");

        // Auction data is only passed when the markup carries both an id and ext_data
        HashMap<String, String> params = null;
        if (pmnAd != null) {
            String markup = pmnAd.getMarkup();
            JSONObject pmnJSON = null;
            // Markup that is not valid JSON is swallowed and the request goes ahead with no
            // auction data. For example, {"id":"a1","ext_data":"x"} yields params {id=a1,
            // ext_data=x}, while markup with no ext_data gives "" from optString and so no params.
            try {
                pmnJSON = new JSONObject(markup);
            } catch (Throwable throwable) {
                //Do nothing
            }
            if (pmnJSON != null) {
                String auctionId = pmnJSON.optString("id");
                String extData = pmnJSON.optString("ext_data");
                if (!TextUtils.isEmpty(extData) && !TextUtils.isEmpty(auctionId)) {
                    params = MapFactory.hashMapOf("id", auctionId, "ext_data", extData);
                }
            }
        }
        if (params != null) {
            placement.setAuctionData(params);
        }
        // The request is asynchronous; the caller waits on the returned future until a listener
        // callback sets it.
        placement.requestContent();

        return placementAd.future;
    }

    @Override
    public final boolean supportsProgrammatic(@NonNull String instanceId, @NonNull MediationRequest request) {
        Constants.AdType type = request.getAdType();
        // An instance is programmatic only when the request type is interstitial or rewarded and
        // the placements handler marks that instance as programmatic.
        if (getAllProgrammaticAdTypeCapabilities().contains(type) &&
                placementsHandler.isInstanceProgrammatic(getCanonicalName(), instanceId)) {
            if (type == Constants.AdType.BANNER && request.getInternalBannerOptions().getBannerSize() == BannerSize.MREC) {
                return isMRECSupported();
            }
            return true;
        }
        return false;
    }

    @Override
    public final ProgrammaticSessionInfo getProgrammaticSessionInfo(@NonNull NetworkModel networkModel, @NonNull MediationRequest request) {
        // Same lazy lookup as after connecting, so a token that was not ready then can still be
        // read here.
        if (userToken == null) {
            try {
                userToken = Tapjoy.getUserToken();
            } catch (Throwable ignored) {
            }
        }
        // Returns null for an empty instance id; otherwise the session carries the network name,
        // the SDK key and a token that may still be null.
        if (!TextUtils.isEmpty(networkModel.getInstanceId())) {
            return new ProgrammaticSessionInfo(networkModel.getName(), sdkKey, userToken);
        }
        return null;
    }

    @NonNull
    @Override
    public final EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED
        );
    }

    @Override
    @NonNull
    public final FetchConstraintsWhileOnScreen programmaticFetchConstraintsWhileShowing() {
        return FetchConstraintsWhileOnScreen.NONE;
    }

    @Override
    public final void setGdprConsent(final int availability) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", getMarketingVersion(), availability));
        Objects.requireNonNull(lock);
        // -1 leaves the consent unset; any other value is passed as its decimal string, for
        // example 1 becomes "1".
        if (availability != -1) {
            Tapjoy.getPrivacyPolicy().setUserConsent(Integer.toString(availability));
        }
    }

    @Override
    public final void setCcpaString(@NonNull final String ccpaString) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with CCPA String = %s", getMarketingVersion(), ccpaString));
        Objects.requireNonNull(lock);
        Tapjoy.getPrivacyPolicy().setUSPrivacy(ccpaString);
    }

    @Override
    public final List<String> getActivities() {
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.TJContentActivity");
    }

    @Override
    public final List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public final int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @StringRes
    @Override
    public final int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_name;
    }

    @NonNull
    @Override
    public final List<String> getCredentialsInfo() {
        // Reads the configuration on each call, so it shows the key currently configured rather
        // than the one onInit stored.
        return Collections.singletonList(
                "SDK key: " + getConfiguration().getValue("sdk_key")
        );
    }

    @Override
    public final boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public final EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    /**
     * Receives the result of Tapjoy.connect started in onInit and finishes the adapter's
     * asynchronous start.
     */
    public final class TapjoyConnectListener implements TJConnectListener {
        @Override
        public final void onConnectSuccess() {
            // The current foreground activity is handed to Tapjoy before the adapter is marked
            // started, so ads requested right after start have an activity.
            Activity activity = activityProvider.getForegroundActivity();
            if (activity != null) {
                setTapjoyActivity(activity);
            }
            setAdapterStarted();

            // Each activity reported later is forwarded to Tapjoy through onActivityReady.
            activityProvider.addActivityListener((provider, activity1) -> onActivityReady(activity1));

            if (userToken == null) {
                try {
                    userToken = Tapjoy.getUserToken();
                } catch (Throwable ignored) {
                    // Do nothing
                }
            }
        }

        private void onActivityReady(Activity activity) {
            if (activity != null) {
                // Tapjoy.setActivity is posted to the UI-thread executor; null activities are
                // dropped.
                uiThreadExecutorService.submit(() -> setTapjoyActivity(activity));
            }
        }

        public void setTapjoyActivity(Activity activity) {
            Tapjoy.setActivity(activity);
        }

        @Override
        public final void onConnectFailure() {
            // Marks the adapter as failed to start.
            setAdapterFailedToStart(new Exception("Tapjoy SDK connection failed."));
        }
    }

    /**
     * Turns Tapjoy placement callbacks for a non-rewarded ad into the fetch result and into events
     * on the ad's AdDisplay.
     */
    public final class InterstitialPlacementListener implements TJPlacementListener {
        public final PlacementAd ad;

        public InterstitialPlacementListener(PlacementAd ad) {
            this.ad = ad;
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            // The placement is stored before the future is completed, so isAvailable and show can
            // use it as soon as the result is delivered.
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            // A successful request with no content ends as NO_FILL; when content is available, the
            // future waits for onContentReady instead.
            if (!placement.isContentAvailable()) {
                ad.future.set(
                        new DisplayableFetchResult(
                                new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            // Any request error maps to UNKNOWN and carries Tapjoy's message.
            ad.future.set(
                    new DisplayableFetchResult(
                            new FetchFailure(RequestFailure.UNKNOWN, error.message)));
        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            // adDisplay is created by PlacementAd.show, so this and the later display callbacks
            // expect show to have run first.
            ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onContentDismiss(TJPlacement placement) {
            ad.adDisplay.closeListener.set(true);
        }

        @Override
        public final void onClick(TJPlacement placement) {
            ad.adDisplay.clickEventStream.sendEvent(true);
        }
    }

    /**
     * Also acts as the Tapjoy video listener, so it can record whether the rewarded video finished
     * before the ad is dismissed.
     */
    public final class RewardedPlacementListener implements TJPlacementListener, TJVideoListener {
        public final PlacementAd ad;
        /**
         * Set by onVideoComplete and read and reset by onContentDismiss, so each display starts
         * out unrewarded.
         */
        public boolean rewardGranted = false;

        public RewardedPlacementListener(PlacementAd ad) {
            this.ad = ad;
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + ad.pmnAd);
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                ad.future.set(
                        new DisplayableFetchResult(
                                new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            ad.future.set(
                    new DisplayableFetchResult(
                            new FetchFailure(RequestFailure.UNKNOWN, error.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + ad.pmnAd);

        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

        }

        @Override
        public final void onVideoStart() {

        }

        /**
         * Reports the reward only if the video completed, then resets the flag and reports the close.
         */
        @Override
        public final void onContentDismiss(TJPlacement placement) {
            // Clearing the global video listener stops later videos from reaching this instance;
            // the reward is then sent before the close event.
            Tapjoy.setVideoListener(null);

            ad.adDisplay.rewardListener.set(rewardGranted);
            rewardGranted = false;
            ad.adDisplay.closeListener.set(true);
        }

        @Override
        public final void onVideoComplete() {
            rewardGranted = true;
        }

        @Override
        public final void onVideoError(int status) {
            // A video error reports a fetch failure on the same future that performNetworkFetch
            // returned.
            ad.future.set(
                    new DisplayableFetchResult(
                            new FetchFailure(RequestFailure.UNKNOWN, "Video error"))
            );
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            // The video listener is registered only while this ad is on screen, so onVideoComplete
            // refers to this display; onContentDismiss clears it.
            Tapjoy.setVideoListener(this);
            ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onClick(TJPlacement placement) {
            ad.adDisplay.clickEventStream.sendEvent(true);
        }

    }

    /**
     * Cached ad handed out in a successful fetch result; placement is filled by onContentReady and
     * adDisplay by show.
     */
    public final class PlacementAd implements CachedAd {
        public final SettableFuture<DisplayableFetchResult> future;
        public final PMNAd pmnAd;

        public AdDisplay adDisplay;

        public TJPlacement placement;

        public PlacementAd(SettableFuture<DisplayableFetchResult> future, PMNAd pmnAd, boolean rewarded) {
            this.future = future;
            this.pmnAd = pmnAd;
        }

        @Override
        public final boolean isAvailable() {
            // Relies on placement having been set by onContentReady, which happens before this ad
            // is placed in the fetch result.
            return placement.isContentReady();
        }

        @Override
        public final AdDisplay show() {
            // Each call makes a new AdDisplay and replaces the field, so listener events go to the
            // display from the latest show.
            adDisplay = AdDisplay.newBuilder().build();
            // Showing runs on the UI-thread executor and show returns at once; problems surface as
            // NOT_READY events on the returned AdDisplay.
            uiThreadExecutorService.submit(this::showContent);

            return adDisplay;
        }

        private void showContent() {
            // Both guards send NOT_READY and log instead of throwing, because the caller has
            // already received the AdDisplay.
            if (placement == null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Tapjoy ad is null. Load the ad first.");
                return;
            }

            if (!placement.isContentReady()) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                return;
            }

            placement.showContent();
        }
    }

    /**
     * Has no fields or methods; its instance is used only as the non-null value checked before
     * Tapjoy calls.
     */
    public final class ConnectionLock {
    }
}
