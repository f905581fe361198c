/*
 * Singleton that links location fixes to rule downloads and precision decisions. Each fix is
 * stored as the latest location. When the fix nears the edge of the current rule page, the
 * background updater is asked for a new page. A distance is then taken from GeoRuleEngine, and
 * every registered ResultCallback is told whether HIGH or LOW precision applies. Rule sets arrive
 * through onRuleSetReceived, which records the page and hands the rules to GeoRuleEngine.
 * startLocationUpdates must follow construction with a non-null context: it seeds a first fix,
 * then registers with SdkConfig and starts the background worker. destroy clears the singleton so
 * that the next getInstance builds a fresh repository.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import au.com.melmeren.application.model.point.RulesResponse;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.InvalidProjectIdError;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.background.BackgroundController;
import au.com.melmeren.point.background.DefaultRulesUpdater;
import au.com.melmeren.point.background.DownloadReason;
import au.com.melmeren.point.background.RuleDownloadScheduler;
import au.com.melmeren.point.background.RuleSetListener;
import au.com.melmeren.point.data.DataModule;
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate;
import au.com.melmeren.ruleEngine.model.rule.RuleSet;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.squareup.moshi.JsonAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.threeten.bp.Instant;

final class RuleUpdateRepository implements LocationUpdateListener, RuleSetListener {
    /**
     * Shared instance, created lazily by getInstance and set back to null by destroy.
     */
    private static RuleUpdateRepository instance;
    /**
     * Stays true until the first rule set is applied, so the started broadcast in applyRules goes
     * out once per instance.
     */
    private boolean firstStart;
    private Context context;
    private BackgroundController backgroundWorker;
    private Instant rulesUpdatedAt;
    private LocationUpdate lastLocation = null;
    /**
     * -1 means no distance has been computed yet, and getSdkMode maps -1 to LOW.
     */
    private double distance = -1;
    /**
     * Circle of the current rule page; while it is null, shouldReloadPage returns false and no
     * paging download is requested.
     */
    private Circle page = null;
    private FusedLocationProviderClient locationClient;
    private long lastFixTime = 0;
    /**
     * Rechecked after the slow engine calls in handleLocation and applyRules, so a repository
     * destroyed mid-call stops before notifying listeners or requesting locations.
     */
    private boolean destroyed = false;
    private final FenceChangeTracker fenceChangeTracker;
    /**
     * Copy-on-write, so the loop in handleLocation walks a snapshot and a listener added during
     * notification does not disturb it.
     */
    private final CopyOnWriteArrayList<ResultCallback> listeners = new CopyOnWriteArrayList<>();


    /**
     * With a null context, only the fence tracker is set and backgroundWorker stays null;
     * setPagingMode and destroy check the context before touching it.
     */
    private RuleUpdateRepository(Context context) {
        this.fenceChangeTracker = FenceChangeTracker.getInstance(context);
        this.firstStart = true;
        if (context != null) {
            this.context = context.getApplicationContext();
            RuleDownloadScheduler scheduler = new RuleDownloadScheduler(WorkManager.getInstance(context), RuleDownloadWorker.class);
            this.backgroundWorker = new DefaultRulesUpdater(
                    this,
                    SdkPreferences.getInstance(context),
                    scheduler,
                    new ContextMessageSink(context),
                    jsonString -> {
                        // Parser handed to the updater: downloaded JSON becomes a RulesResponse,
                        // and any parse failure is logged and yields null instead of throwing.
                        JsonAdapter<RulesResponse> jsonAdapter = DataModule.INSTANCE.getMoshi().adapter(RulesResponse.class);
                        try {
                            return jsonAdapter.fromJson(jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SessionLog.log("Error parsing rules response JSON: " + e.getMessage(), context, true, true);
                        }
                        return null;
                    }
            );
        }
    }


    /**
     * Base distance used by getSdkMode before the speed allowance is added.
     */
    private double getLowModeDistance() {
        return SdkConfig.getInstance(context).getRemoteConfig().getTrackingOnGpsAccuracyThreshold();
    }

    Instant getRulesTime() {
        return rulesUpdatedAt;
    }

    protected void destroy() {
        // Set first so that calls already in flight stop at their next destroyed check.
        this.destroyed = true;
        if (context != null) {
            this.backgroundWorker.stop();
            SdkConfig.getInstance(context).removeListener(this);
        }
        // Cleared even without a context, so a later getInstance constructs anew.
        instance = null;
    }

    /**
     * The first fix comes from the last known location when it is recent, otherwise from a single
     * balanced-power request. Only exceptions thrown while registering the listener are caught
     * here; the callbacks run later, outside this try.
     */
    void startLocationUpdates() {
        final SdkPreferences appSettings = SdkPreferences.Companion.getInstance(context);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            locationClient.getLastLocation().addOnSuccessListener(location -> {

                // Accepts fixes no older than 30 minutes (1000*60*30 = 1,800,000 ms): a fix 20
                // minutes old is used, while one 40 minutes old falls through to the
                // current-location request.
                if (location != null && location.getTime() >= (System.currentTimeMillis() - (1000 * 60 * 30))) {

                    appSettings.saveLastLocation(new LocationUpdate(location));

                    SessionLog.log("PE getLastKnownLocation " +
                            location.getLatitude() + "," + location.getLongitude() + " Time: " + location.getTime() + " Accuracy " + location.getAccuracy(), context, true, true);

                    onLocationChanged(location);
                } else {
                    // No recent last location: request a single current fix instead
                    locationClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, new CancellationTokenSource().getToken()).addOnSuccessListener(location1 -> {
                        if (location1 != null) {
                            appSettings.saveLastLocation(new LocationUpdate(location1));

                            onLocationChanged(location1);
                        }
                    });
                }

                // Runs inside the last-location success callback, possibly before the
                // current-location request answers, so registration and worker start wait for that
                // first task to succeed.
                SdkConfig.getInstance(context).addListener(this);
                backgroundWorker.start();
            });
        } catch (SecurityException e) {
            SessionLog.log("PE Exception occurred while accessing location " + e.getMessage(), context, true, true);
        } catch (Exception e) {
            // Any other failure is reported through SdkConfig.onError, which broadcasts it and
            // resets the service manager if the error is fatal.
            SdkConfig.getInstance(context).onError(new BDNetworkError("Unable to start location engine Error", true));
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        SessionLog.log("PE onLocationChanged " +
                location.getLatitude() + ", " + location.getLongitude() + " Time: " + location.getTime(), context, true, true);

        LocationUpdate currentLoc = new LocationUpdate(location);

        handleLocation(currentLoc);
    }


    /**
     * True once loc is at least 70% of the page radius from the page centre; for example, with a
     * 10,000 m radius a fix 7,000 m from the centre triggers a reload and one at 6,900 m does not.
     */
    boolean shouldReloadPage(LocationUpdate loc) {
        if (page == null) return false;
        LocationUpdate center = new LocationUpdate(0L, page.getCenter().getLatitude(), page.getCenter().getLongitude(), 0.0F, null);
        return center.distanceTo(loc) >= 0.7 * page.getRadius();
    }


    //wrapper method to make this class a singleton
    protected static RuleUpdateRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RuleUpdateRepository(context);
        }
        return instance;
    }

    double getDistance() {
        return distance;
    }

    protected void addListener(ResultCallback listener) {
        listeners.add(listener);
    }

    /**
     * Threshold is the remote-config distance plus 30 times the speed when speed is known (not
     * -1). For example, threshold 200 and speed 10 give 500, so a distance of 400 yields HIGH and
     * 600 yields LOW.
     */
    private PrecisionLevel getSdkMode(double distanceToRegion, LocationUpdate location) {


        if (distanceToRegion == -1) {
            return PrecisionLevel.LOW;
        } else {
            double distanceToSafelyGoLow = getLowModeDistance();
            if (location.getSpeed() != -1)
                distanceToSafelyGoLow += 30.0 * location.getSpeed();

            SessionLog.log("PE getSDKMode(): distanceToSafelyGoLow=" + String.format("%.2f", distanceToSafelyGoLow), context, true, true);
            if (distanceToRegion > distanceToSafelyGoLow) {
                return PrecisionLevel.LOW;
            } else return PrecisionLevel.HIGH;
        }

    }

    private double computeDistance(LocationUpdate loc) {
        return GeoRuleEngine.Companion.getInstance(context).attachCriterionProviders(loc);
    }


    /**
     * Location state and any page request are updated under the lock; the engine calls that follow
     * run outside it.
     */
    void handleLocation(LocationUpdate loc) {

        boolean checkOutFences = false;
        synchronized (this) {

            if (destroyed) return;

            lastLocation = loc;

            if (shouldReloadPage(loc)) {
                SessionLog.log("PE oLC(): reloadPage()=true", context, true, true);
                // Asks the background updater for a new page; this is a no-op when there is no
                // context.
                setPagingMode(DownloadReason.PAGING);
                if(context!= null) {
                    //Saving lastLocation used to calculate page
                    SdkPreferences appSettings = SdkPreferences.Companion.getInstance(context);
                    appSettings.saveLastLocation(loc);
                }
            }
        }

        // A pending check-out verification forces HIGH precision regardless of distance.
        checkOutFences = FenceCheckoutEngine.Companion.getInstance(context).shouldVerifyCheckOut(loc);
        fenceChangeTracker.isFencesSetChangeTimestampExpired(System.currentTimeMillis());
        // Recomputed for every fix, replacing any value set by applyRules.
        this.distance = computeDistance(loc);


        // Rechecked because destroy may have run during the engine calls above.
        if (destroyed) return;

        String message = "PE oLC(): d=" + String.format("%.2f", this.distance) + " ";
        message += "iGRFCF=" + checkOutFences;

        PrecisionLevel locationPriority = (checkOutFences) ? PrecisionLevel.HIGH : getSdkMode(this.distance, loc);
        SessionLog.log(message, context, true, true);

        // Every listener receives the same precision level for this fix.
        Iterator<ResultCallback> i = listeners.iterator();
        while (i.hasNext())
            i.next().onResult(locationPriority);
    }

    @Override
    public void onRuleSetReceived(RuleSet ruleSet) {
        SessionLog.log("SDK_Ruleset_Begin, PE onRuleUpdatedSuccess()", context, true, true);
        // Timestamp exposed through getRulesTime.
        rulesUpdatedAt = Instant.now();

        // The page is set before the rules are applied, so the next fix is measured against the
        // new page.
        setPage(ruleSet.getValidArea());
        applyRules(new HashSet(ruleSet.getRules()));

    }

    /**
     * Error codes arrive as text and are compared with the numeric codes rendered as strings;
     * error must be non-null. Any unmatched text is wrapped unchanged in a RuleDownloadError.
     */
    public void onRuleDownloadFailed(String error) {
        SessionLog.log("PE onRuleUpdatedFailure()", context, true, true);
        if (error.equals(String.valueOf(BDError.ERROR_CODE_AUTHENTICATION_ERROR))) {
            PointUtils.broadcastError(new InvalidProjectIdError(), context);
        } else if (error.equals(String.valueOf(BDError.ERROR_CODE_FORBIDDEN_ERROR))) {
            PointUtils.broadcastError(new BDAuthenticationError("Access forbidden for this projectId", true), context);
        } else {
            PointUtils.broadcastError(new RuleDownloadError(error), context);
        }
    }

    private void setPagingMode(DownloadReason reason) {
        // backgroundWorker exists only when a context was given at construction.
        if (context == null) return;
        backgroundWorker.requestDownload(reason);
    }

    /**
     * The engine is updated first, then the distance is recomputed for the last fix against the
     * new rules, and finally the engine is asked for a fresh location; destroyed checks between
     * steps stop the chain.
     */
    private void applyRules(Set rules) {
        final GeoRuleEngine ge = GeoRuleEngine.getInstance(context);
        ge.updateRules(rules);

        if (destroyed) return;

        if (firstStart) {
            firstStart = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bluedot_point_service_started_successful"));
        }

        // Skipped until a first fix has arrived, leaving distance at its previous value.
        if (lastLocation != null)
            distance = computeDistance(lastLocation);

        if (destroyed) return;

        ge.requestLastLocation();
    }

    void setPage(Geometry validArea) {
        Circle page = null;
        // Any non-circle area clears the page, so shouldReloadPage stays false and no paging reload
        // happens.
        if (validArea instanceof Circle)
            page = (Circle) validArea;

        String pageText = "null";
        if (page == null) {
            this.page = null;
        } else {
            this.page = page;

            // 0.7 is the same reload ratio used by shouldReloadPage.
            pageText = String.format("%.6f,%.6f,%.1f,%.1f", this.page.getCenter().getLatitude(), this.page.getCenter().getLongitude(), this.page.getRadius(), 0.7);
        }
        SessionLog.log("SDK_Current_Page, page=" + pageText, context, true, true);
    }

    BackgroundController getBackgroundWorker() {
        return backgroundWorker;
    }
}
