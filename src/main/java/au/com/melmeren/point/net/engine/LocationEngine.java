/*
 * Picks a fused-location request mode, filters each incoming fix and forwards it, and moves
 * between high-accuracy and low-power requests based on speed, repeated fixes and the distance
 * read from RuleUpdateRepository. A fix reaches locationCallback, which sends it through a
 * per-mode accuracy filter into processLocation; that method notifies the SdkConfig listeners and
 * may drop to low power with a resume timer. The PointScheduler is built with this engine, and
 * checkStarvation, resumeLocationUpdates, onMotionDetected and onResult are the engine's callback
 * entry points. Every start method first calls resetProvider, so timers and motion detection
 * scheduled after it belong only to the new mode. modeStore holds the precision level that the
 * resume, starvation and filtering logic read.
 */
package au.com.melmeren.point.net.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.model.UseCaseType;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.Procedure;
import au.com.melmeren.point.background.CallbackLocationUpdater;
import au.com.melmeren.point.background.LocationListener;
import au.com.melmeren.point.background.LocationProvider;
import au.com.melmeren.point.background.ModeListener;
import au.com.melmeren.point.background.PendingIntentLocationUpdater;
import au.com.melmeren.point.background.PointScheduler;
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate;
import au.com.melmeren.point.net.engine.lufilter.LocationUpdateFilter;
import au.com.melmeren.point.net.engine.lufilter.UpdateFilter;
import au.com.melmeren.point.net.engine.lufilter.UpdateState;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

final class LocationEngine implements CoordinateListener, ResultCallback, ModeListener {

	/**
	 * Each start method returns at once when the engine is already in its mode, so applyMode and
	 * the callbacks have no effect for a mode that is already current. GPS and LOW_ACCURACY fixes
	 * skip the accuracy filters.
	 */
	private enum Mode {
		LOW_POWER, GPS, FINE, HIGH, LOW_ACCURACY
	}

	private final Context context;
	/**
	 * Replaced by the foreground and background switch methods. Replacing it does not stop the old
	 * provider, so onForegroundStateChanged stops updates before it swaps.
	 */
	private LocationProvider locationProvider;
	private final FusedLocationProviderClient fusedClient;
	private final LocationListener locationCallback;
	private Mode currentMode;
	/**
	 * Starts at NONE, so resumeLocationUpdates does nothing until a non-low-power mode has run.
	 * Low-power mode leaves the level as it was.
	 */
	private final PrecisionConfig modeStore;
	private ForegroundState appState = ForegroundState.FOREGROUND;
	/**
	 * Accuracy is truncated to long before the check, so with a lowPowerAccuracy of 50 a fix of
	 * 60.9 is tested as 60 against the bound of 60. Both bounds are fixed when the engine is
	 * created, so later remote config changes do not reach them.
	 */
	private final LongRange lowPowerFilter = LongRange.of(0L, (long) (getLowPowerAccuracy() + 10));
	private final LongRange fineFilter = LongRange.of(0L, (long) getStarvationDistance());
	private final UpdateFilter updateFilter;
	private Location lastLocation;
	/**
	 * Time of the last fix delivered to listeners. Each start method stamps it into requestTimes,
	 * and timeSinceLastRequest measures from that stamp.
	 */
	private long lastUpdateTime;

	/**
	 * Holds at most one entry, for the level most recently requested; resetProvider clears it, so
	 * after a drop to low power it is empty.
	 */
	private final Map<PrecisionLevel, Long> requestTimes = new HashMap<>();
	/**
	 * Time of the latest processed fix for each level, which is never cleared. checkStarvation
	 * compares it with the wall clock.
	 */
	private final Map<PrecisionLevel, Long> lastModeTimes = new HashMap<>();

	private final ShakeDetector motionDetector;
	/**
	 * Smoothed speed: each new measurement is averaged with previousSpeed.
	 */
	private float speed;
	private float previousSpeed;

	/**
	 * -1 means no motion has been reported yet, and checkStarvation skips the no-motion check while it is
	 * negative.
	 */
	private long noMotionSince = -1L;
	/**
	 * True only while a GPS, fine, high or low-accuracy request is running. onMotionDetected
	 * resumes updates only when it is false.
	 */
	private boolean requestActive = false;
	private int gpsUpdateCount = 0;
	private int fineUpdateCount = 0;
	private int stationaryCount = 0;
	/**
	 * True while low power waits for a scheduled resume. It blocks the speed logic and makes the
	 * same-location fallback switch to low power.
	 */
	private boolean resumeScheduled = false;
	/**
	 * Serves as the delay passed to scheduleLocationResume and as the starvation threshold. Resume
	 * and motion handling put it back to 10000.
	 */
	private long starvationTimeout = 10000L;
	private long timerStart = -1L;
	/**
	 * -1 means unset. stopTimers stamps it only while it is unset, and processLocation clears it
	 * again when it returns to fine updates.
	 */
	private long gpsStopStart = -1L;
	private boolean motionDetecting = false;
	private final PointScheduler timer = new PointScheduler(this);

	/**
	 * runWhenReset sets it back to null, so the next getInstance builds a fresh engine.
	 */
	private static LocationEngine instance;

	private LocationEngine(Context context) {
		this.currentMode = Mode.LOW_POWER;
		this.context = context;
		this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
		// Fixes are dropped whenever TrackingSession.active is false, and otherwise routed by the
		// mode that is current at delivery time.
		this.locationCallback = location -> {
			if (!TrackingSession.active) {
				return;
			}
			switch (currentMode) {
				case LOW_POWER: onLowPowerLocation(location); break;
				case FINE: onFineLocation(location); break;
				case HIGH: onHighAccuracyLocation(location); break;
				default: processLocation(location);
			}
		};
		// Starts with the callback provider but requests no updates; a start method must run
		// first.
		this.locationProvider = new CallbackLocationUpdater(fusedClient, locationCallback);

		SessionLog.log("PS setting Foreground Location Provider by default", context, true, true);

		this.modeStore = new PrecisionConfig();
		this.modeStore.setLevel(PrecisionLevel.NONE);
		this.motionDetector = ShakeDetector.getInstance(context);
		this.updateFilter = new LocationUpdateFilter();
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	protected static LocationEngine getInstance(Context context) {
		if (instance == null)
			instance = new LocationEngine(context);
		return instance;
	}

	/**
	 * In-range fixes are processed. Out-of-range fixes are counted, and the second one (count goes
	 * 0, 1, then 2 > 1) switches to fine mode.
	 */
	private void onHighAccuracyLocation(Location location) {
		if (this.fineFilter.contains((long)location.getAccuracy())) {
			this.processLocation(location);
		}
		if (!this.fineFilter.contains((long)location.getAccuracy())) {
			SessionLog.log("locationListenerFused fineUpdateCounter: " + this.fineUpdateCount, context, true, true);
			if (++this.fineUpdateCount > 1) {
				this.startFineUpdates();
				this.fineUpdateCount = 0;
			}
		}

	}

	/**
	 * Out-of-range fixes are dropped without any log entry or counter.
	 */
	private void onLowPowerLocation(Location location) {
		if (this.lowPowerFilter.contains((long)location.getAccuracy())) {
			this.processLocation(location);
		}
	}

	private double getMotionThreshold() {
		return SdkConfig.getInstance(context).getRemoteConfig().getMotionThreshold();
	}

	private double getStarvationDistance() {
		return SdkConfig.getInstance(context).getRemoteConfig().getStarvationDistance();
	}

	private UseCaseType getTrackingMode() {
		return SdkConfig.getInstance(context).getRemoteConfig().getUseCaseType();
	}

	private boolean isLocationStoreEnabled() {
		return SdkConfig.getInstance(context).getRemoteConfig().isLocationStoreEnabled();
	}

	private void notifyPermissionDenied() {
		SessionLog.log("Location permission not granted error", context, true, true);
		broadcastError(new LocationPermissionNotGrantedError());
	}

	/**
	 * The motionDetecting flag keeps a running detector from being started twice;
	 * stopMotionDetection clears it.
	 */
	private void startMotionDetection() {
		if (this.motionDetector != null && this.motionDetector.isEnabled() && !this.motionDetecting) {
			SessionLog.log("PS startDetectingMotion()", this.context, false, true);
			this.motionDetector.start(this);
			this.motionDetecting = true;
		}

	}

	private void scheduleGpsStop() {
		SessionLog.log("Scheduling GpsStop for 10000", context, true, true);
		this.timer.scheduleGpsStop(10000L);
	}

	/**
	 * RETAIL maps to high updates, while DEFAULT and AUTOMOTIVE map to fine updates. Any other use
	 * case leaves the mode as it is.
	 */
	private void applyMode() {
		switch (getTrackingMode()) {
			case RETAIL: this.startHighUpdates(); break;
			case DEFAULT:
			case AUTOMOTIVE: this.startFineUpdates();
		}

	}

	private void startGpsUpdates() {
		if (this.currentMode == Mode.GPS) return;
		SessionLog.log("PS startLocationUpdateGPSAccuracy", this.context, true, true);
		this.currentMode = Mode.GPS;
		this.resetProvider();
		this.resumeScheduled = false;
		try {
			// High accuracy at a 1000 ms interval. Unlike fine mode, GPS mode always schedules the
			// GPS stop timer.
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L);
			locationProvider.startUpdates(builder);
		} catch (SecurityException e) {
			notifyPermissionDenied();
		}

		this.modeStore.setLevel(PrecisionLevel.HIGH);
		this.requestTimes.clear();
		this.requestTimes.put(PrecisionLevel.HIGH, this.lastUpdateTime);
		this.requestActive = true;
		this.scheduleGpsStop();
		this.scheduleStarvationCheck();
		this.startMotionDetection();
	}

	private void startLowAccuracyUpdates() {
		if (this.currentMode == Mode.LOW_ACCURACY) return;
		SessionLog.log("SDK_Mode_Low", this.context, true, true);
		this.currentMode = Mode.LOW_ACCURACY;
		this.resetProvider();
		this.resumeScheduled = false;
		try {
			// Balanced power at a 10000 ms interval, with no GPS stop timer.
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000L);
			locationProvider.startUpdates(builder);
		} catch (SecurityException e) {
			notifyPermissionDenied();
		}

		this.modeStore.setLevel(PrecisionLevel.LOW);
		this.requestTimes.clear();
		this.requestTimes.put(PrecisionLevel.LOW, this.lastUpdateTime);
		this.requestActive = true;
		this.scheduleStarvationCheck();
		this.startMotionDetection();
	}

	/**
	 * Unlike the other modes, this leaves the precision level untouched, so resumeLocationUpdates later resumes
	 * at the previous level. requestActive stays false and no timers are started here. Callers
	 * decide whether to set resumeScheduled or schedule checks.
	 */
	private void startLowPowerUpdates() {
		if (this.currentMode == Mode.LOW_POWER) return;
		SessionLog.log("PS startLocationUpdateLowPower", this.context, true, true);
		this.currentMode = Mode.LOW_POWER;
		this.resetProvider();
		try {
			// Low-power priority at a 60000 ms interval, with delivery allowed to be batched for
			// up to 180000 ms.
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, 60000L).setMaxUpdateDelayMillis(180000L);
			locationProvider.startUpdates(builder);
		} catch (SecurityException e) {
			notifyPermissionDenied();
		}

	}

	private void scheduleStarvationCheck() {
		SessionLog.log("Scheduling StarvationCheck for 30000", context, true, true);
		this.timer.scheduleStarvationCheck(30000L);
	}

	private void stopTimers() {
		SessionLog.log("Stopping LocationResume timer", context, true, true);
		this.timer.cancelLocationResume();
		SessionLog.log("Stopping StarvationCheck timer", context, true, true);
		this.timer.cancelStarvationCheck();
		SessionLog.log("Stopping GpsStop timer", context, true, true);
		// Records when the GPS stop timer was first cancelled since gpsStopStart was last cleared;
		// processLocation waits 10000 ms from it before returning to fine mode.
		if (this.gpsStopStart == -1L) this.gpsStopStart = System.currentTimeMillis();
		this.timer.cancelGpsStop();
	}

	private void resetProvider() {
		// Order matters: the provider stops first, then counters, request times, motion detection
		// and all three timers are cleared, so nothing from the old mode fires after the switch.
		this.locationProvider.stopUpdates(null);
		this.gpsUpdateCount = 0;
		this.fineUpdateCount = 0;
		this.requestActive = false;
		this.requestTimes.clear();
		this.stopMotionDetection();
		this.stopTimers();
	}

	private void stopMotionDetection() {
		SessionLog.log("PS stopMotionDetection()", this.context, false, true);
		if (this.motionDetector != null) {
			this.motionDetector.stop();
		}

		this.motionDetecting = false;
	}

	/**
	 * Fixes then arrive as a broadcast to LocationUpdatesReceiver under the PROCESS_UPDATES action
	 * with request code 18, and are handed back through onLocationResult.
	 */
	void switchToBackgroundProvider() {
		Intent intent = new Intent(context, LocationUpdatesReceiver.class);
		intent.setAction("au.com.melmeren.point.net.engine.PROCESS_UPDATES");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				18, intent, PointUtils.pendingIntentFlags(true));
		this.locationProvider = new PendingIntentLocationUpdater(this.fusedClient, pendingIntent, this.locationCallback);

		SessionLog.log("PS setBGProvider", context, true, true);
	}

	void switchToForegroundProvider() {
		this.locationProvider = new CallbackLocationUpdater(fusedClient, this.locationCallback);
		SessionLog.log("PS setFGProvider", context, true, true);
	}

	/**
	 * Same request as GPS mode. AUTOMOTIVE skips the GPS stop timer, so its high-accuracy request
	 * runs until some other event changes the mode.
	 */
	void startFineUpdates() {
		if (this.currentMode == Mode.FINE) return;
		SessionLog.log("PS startLocationUpdateFineAccuracy", this.context, true, true);
		this.currentMode = Mode.FINE;
		this.resetProvider();
		this.resumeScheduled = false;
		try {
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L);
			locationProvider.startUpdates(builder);
		} catch (SecurityException e) {
			notifyPermissionDenied();
		}

		this.modeStore.setLevel(PrecisionLevel.HIGH);
		this.requestTimes.clear();
		this.requestTimes.put(PrecisionLevel.HIGH, this.lastUpdateTime);
		this.requestActive = true;
		if (this.getTrackingMode() != UseCaseType.AUTOMOTIVE) {
			this.scheduleGpsStop();
		}

		this.scheduleStarvationCheck();
		this.startMotionDetection();
	}

	void startHighUpdates() {
		if (this.currentMode == Mode.HIGH) return;
		SessionLog.log("PS startLocationUpdateHigh", this.context, true, true);
		this.currentMode = Mode.HIGH;
		this.resetProvider();
		this.resumeScheduled = false;
		try {
			// Same priority as fine mode, but at a 3000 ms interval and with no GPS stop timer.
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L);
			locationProvider.startUpdates(builder);
		} catch (SecurityException e) {
			notifyPermissionDenied();
		}

		this.modeStore.setLevel(PrecisionLevel.HIGH);
		this.requestTimes.clear();
		this.requestTimes.put(PrecisionLevel.HIGH, this.lastUpdateTime);
		this.requestActive = true;
		this.scheduleStarvationCheck();
		this.startMotionDetection();
	}

	/**
	 * Returns -1 when no request has been stamped for that level.
	 */
	public long getLastRequestTime(PrecisionLevel mode) {
		Long lastRequestTime = this.requestTimes.get(mode);
		return lastRequestTime == null ? -1L : lastRequestTime.longValue();
	}

	/**
	 * Exact equality on accuracy, latitude and longitude. Every caller first makes sure
	 * lastLocation is not null.
	 */
	private boolean isSameLocation(Location location) {
		return this.lastLocation.getAccuracy() == location.getAccuracy() && this.lastLocation.getLongitude() == location.getLongitude() && this.lastLocation.getLatitude() == location.getLatitude();
	}

	/**
	 * A fix older than lastLocation is logged and dropped. A fix with the same timestamp and
	 * position is logged as identical and dropped. Any other fix is processed.
	 */
	private void processLocation(Location location) {
		if (this.lastLocation != null && this.lastLocation.getTime() > location.getTime()) {
			SessionLog.log("LU received out of order. Previous timestamp: " + this.lastLocation.getTime() + " New timestamp: " + location.getTime(), context, true, true);
		} else if (this.lastLocation == null || this.lastLocation.getTime() != location.getTime() || !this.isSameLocation(location)) {
			UseCaseType useCase = this.getTrackingMode();
			boolean isRetailMode = useCase == UseCaseType.RETAIL;
			boolean isDefaultMode = useCase == UseCaseType.DEFAULT;
			// The stationary fallback applies only in high precision under RETAIL or DEFAULT, and
			// only once a previous fix exists.
			if (this.lastLocation != null && this.modeStore.matches(PrecisionLevel.HIGH) && (isRetailMode || isDefaultMode)) {
				if (this.resumeScheduled) {
					this.startLowPowerUpdates();
				}

				// Repeated identical fixes while in high accuracy: fall back to low power
				if (this.isSameLocation(location) && !this.resumeScheduled) {
					Long sameModeTime = this.lastModeTimes.get(PrecisionLevel.HIGH);
					// With no high-level time yet it defaults to 10000, which does not exceed the
					// initial 10000 timeout. A switch therefore needs a stored time older than the
					// timeout and a fifth repeated position; stationaryCount is reset only when
					// that switch happens.
					long timeSinceMove = sameModeTime != null ? System.currentTimeMillis() - sameModeTime : 10000L;
					int stationaryCounter = ++this.stationaryCount;
					if (timeSinceMove > this.starvationTimeout && stationaryCounter > 4) {
						this.startLowPowerUpdates();
						this.scheduleStarvationCheck();
						this.startMotionDetection();
						this.stationaryCount = 0;
					}
				}
			}

			// Per-level time of the latest fix, which checkStarvation uses to detect starvation.
			this.lastModeTimes.put(this.modeStore.getLevel(), location.getTime());
			LocationUpdate lastUpdate = new LocationUpdate(location);
			// The filter runs only in high precision with the location store enabled, so only
			// those fixes can be classed as HighAccuracyBounce.
			if (isLocationStoreEnabled() && this.modeStore.matches(PrecisionLevel.HIGH)) {
				updateFilter.filter(lastUpdate);
			}

			SessionLog.log("SDK_Location_Update at " + location.getTime() + String.format(",%.7f,%.7f,%.3f,", location.getLatitude(), location.getLongitude(), location.getAccuracy()) + location.getProvider() + "," + this.modeStore.getLevel() + ", " + (lastUpdate.getReason() != null ? lastUpdate.getReason() : "") + "," + (location.hasSpeed() ? String.format("%.2f", location.getSpeed()) : "") + "," + (location.hasBearing() ? String.format("%.2f", location.getBearing()) : ""), this.context, true, true);
			// Bounced fixes reach no listener and leave lastLocation and lastUpdateTime unchanged.
			if (lastUpdate.getState() == UpdateState.HighAccuracyBounce) {
				SessionLog.log("HighAccuracyBounce", this.context, true, true);
			} else {
				this.lastUpdateTime = location.getTime();
				CopyOnWriteArrayList<LocationUpdateListener> listeners = SdkConfig.getInstance(this.context).getListeners();
				SpeedTracker.pushLocation(location);
				for (LocationUpdateListener listener : listeners) {
					listener.onLocationChanged(location);
				}

				// Speed handling and the lastLocation update run only while the provider reports
				// it is not updating.
				if (!this.locationProvider.isUpdating()) {
					double distance = RuleUpdateRepository.getInstance(this.context).getDistance();
					// Needs a previous fix, a RETAIL or DEFAULT use case and no resume already
					// pending.
					if (this.lastLocation != null && (isRetailMode || isDefaultMode) && !this.resumeScheduled) {
						Speed measuredSpeed = this.computeSpeed(this.lastLocation, location);
						if (measuredSpeed != null) {
							this.speed = measuredSpeed.getMagnitude();
						} else {
							this.speed = 0.0F;
						}

						// NaN, negative or above-50 readings count as 0 before averaging. For
						// example, previousSpeed 4 and a reading of 60 give (4 + 0) / 2 = 2.
						if (Float.isNaN(this.speed)) {
							this.speed = 0.0F;
						} else if (this.speed > 50.0F || this.speed < 0.0F) {
							this.speed = 0.0F;
						}

						this.speed = (this.previousSpeed + this.speed) / 2.0F;
						location.setSpeed(this.speed);
						// A new position at or near zero speed drops high precision to low power
						// with a starvation check and motion detection, but sets no resume timer.
						if (!this.isSameLocation(location) && (location.getSpeed() <= 0.05D || Float.isNaN(location.getSpeed()))) {
							if (this.modeStore.matches(PrecisionLevel.HIGH)) {
								this.startLowPowerUpdates();
								this.scheduleStarvationCheck();
								this.startMotionDetection();
							}
						} else if (location.getSpeed() < 3.0D) {
							if (this.modeStore.matches(PrecisionLevel.HIGH)) {
								if (distance == -1.0D) {
									this.startLowPowerUpdates();
									this.resumeScheduled = true;
									this.starvationTimeout = 30000L;
									this.timerStart = System.currentTimeMillis();
									this.scheduleLocationResume(this.starvationTimeout);
								} else if (distance < getLowPowerAccuracy() && isDefaultMode) {
									// Because an unset gpsStopStart is -1, the difference is
									// always large then, and fine updates restart at once.
									if (System.currentTimeMillis() - this.gpsStopStart > 10000L) {
										this.startFineUpdates();
										this.gpsStopStart = -1L;
									} else {
										this.startLowPowerUpdates();
										this.resumeScheduled = true;
										// Half the distance in seconds plus 5000 ms, capped at
										// 60000: a distance of 100 gives 55000, and 200 gives
										// 105000, capped to 60000.
										this.starvationTimeout = Math.min((long) (distance / 2.0D * 1000.0D) + 5000L, 60000L);
										this.timerStart = System.currentTimeMillis();
										this.scheduleLocationResume(this.starvationTimeout);
									}
								} else {
									this.startLowPowerUpdates();
									this.resumeScheduled = true;
									this.starvationTimeout = Math.min((long) (distance / 2.0D * 1000.0D) + 5000L, 60000L);
									this.timerStart = System.currentTimeMillis();
									this.scheduleLocationResume(this.starvationTimeout);
								}
							} else if (distance == -1.0D) {
								this.startLowPowerUpdates();
								this.resumeScheduled = true;
								this.starvationTimeout = 120000L;
								this.timerStart = System.currentTimeMillis();
								this.scheduleLocationResume(this.starvationTimeout);
							} else if (distance > this.getMotionThreshold()) {
								this.startLowPowerUpdates();
								this.resumeScheduled = true;
								this.starvationTimeout = 100000L;
								this.timerStart = System.currentTimeMillis();
								this.scheduleLocationResume(this.starvationTimeout);
							}
						} else if (this.modeStore.matches(PrecisionLevel.HIGH)) {
							if (distance == -1.0D) {
								this.startLowPowerUpdates();
								this.resumeScheduled = true;
								this.starvationTimeout = 60000L;
								this.timerStart = System.currentTimeMillis();
								this.scheduleLocationResume(this.starvationTimeout);
							} else if (distance < this.getMotionThreshold() && isDefaultMode) {
								if (System.currentTimeMillis() - this.gpsStopStart > 10000L) {
									this.startFineUpdates();
									this.gpsStopStart = -1L;
								} else {
									this.startLowPowerUpdates();
									this.resumeScheduled = true;
									// Travel time to the distance, capped at 10000: a distance of
									// 20 at speed 4 gives 5000.
									this.starvationTimeout = Math.min((long) (distance / this.speed * 1000.0D), 10000L);
									this.timerStart = System.currentTimeMillis();
									this.scheduleLocationResume(this.starvationTimeout);
								}
							} else {
								this.startLowPowerUpdates();
								this.resumeScheduled = true;
								this.starvationTimeout = Math.min((long) (distance / this.speed * 1000.0D), 10000L);
								this.timerStart = System.currentTimeMillis();
								this.scheduleLocationResume(this.starvationTimeout);
							}
						} else if (distance == -1.0D) {
							this.startLowPowerUpdates();
							this.resumeScheduled = true;
							this.starvationTimeout = 60000L;
							this.timerStart = System.currentTimeMillis();
							this.scheduleLocationResume(this.starvationTimeout);
						} else if (distance > this.getMotionThreshold()) {
							this.startLowPowerUpdates();
							this.resumeScheduled = true;
							// Outside high precision the same travel-time delay is capped at 60000
							// instead.
							this.starvationTimeout = Math.min((long) (distance / this.speed * 1000.0D), 60000L);
							this.timerStart = System.currentTimeMillis();
							this.scheduleLocationResume(this.starvationTimeout);
						}
					}

					// Runs even when the speed block is skipped, in which case speed keeps its
					// last value.
					this.previousSpeed = this.speed;
					this.lastLocation = location;
				}
			}
		} else {
			SessionLog.log("Identical LU " + location.getLatitude() + ", " + location.getLongitude() + " at " + location.getTime(), context, true, true);
		}
	}

	void onForegroundStateChanged(boolean foreground) {

			// Nothing changes unless the worker is initialized, geo-triggering is enqueued, the
			// API level is at least 26 and no notification is set.
			boolean initialized = ServiceManagerWorker.getInstance(context).isInitialized();
			boolean geoTriggeringEnqueued = ServiceManagerWorker.getInstance(context).isGeoTriggeringEnqueued();
			if (initialized
					&& geoTriggeringEnqueued
					&& Build.VERSION.SDK_INT >= 26
					&& ServiceManagerWorker.getInstance(context).getNotification() == null) {

				if (!foreground) {
					if (this.appState == ForegroundState.FOREGROUND) {
						this.locationProvider.stopUpdates(null);
						this.appState = ForegroundState.BACKGROUND;
						// Resetting to LOW_POWER makes sure the start method called by applyMode
						// is not skipped because the engine is already in its mode.
						this.currentMode = Mode.LOW_POWER;
						this.switchToBackgroundProvider();
						this.applyMode();
					}
				} else if (this.appState == ForegroundState.BACKGROUND || !this.locationProvider.isRunning()) {
					SessionLog.log("PS foregroundStateChanged: locationProviderManager.isRunning() " + this.locationProvider.isRunning(), this.context, true, true);
					this.locationProvider.stopUpdates(null);
					this.appState = ForegroundState.FOREGROUND;
					this.currentMode = Mode.LOW_POWER;
					this.switchToForegroundProvider();
					this.applyMode();
				}
			}

	}

	/**
	 * Both values are fix timestamps, so a request stamped at 1000 with a latest fix at 7000 gives
	 * 6000. It returns -1 when requestTimes holds no entry for the current level.
	 */
	private long timeSinceLastRequest() {
		return this.requestTimes.containsKey(this.modeStore.getLevel()) ? this.lastUpdateTime - this.getLastRequestTime(this.modeStore.getLevel()) : -1L;
	}

	/**
	 * The singleton is cleared and the callback runs only after the provider confirms it has
	 * stopped.
	 */
	void runWhenReset(Procedure callback) {
		this.resetProvider();
		this.locationProvider.stopUpdatesThen(() -> {
			instance = null;
			callback.invoke();
			return Unit.INSTANCE;
		});
	}

	// Starvation check: re-applies the mode when no update arrived within the timeout
	@Override
	public void checkStarvation() {
		SessionLog.log("CheckMotionTask.run()", this.context, true, true);
		long starvedTime;
		if (this.requestActive && this.isModeActive(PrecisionLevel.LOW) && this.lastModeTimes.containsKey(PrecisionLevel.LOW)) {
			starvedTime = System.currentTimeMillis() - (this.lastModeTimes.get(PrecisionLevel.LOW) == null ? 0L : this.lastModeTimes.get(PrecisionLevel.LOW));
			if (starvedTime > this.starvationTimeout) {
				SessionLog.log("CheckMotionTask.run(): starving", this.context, true, true);
				this.applyMode();
				return;
			}
		} else if (this.requestActive && this.isModeActive(PrecisionLevel.HIGH) && this.lastModeTimes.containsKey(PrecisionLevel.HIGH)) {
			starvedTime = System.currentTimeMillis() - (this.lastModeTimes.get(PrecisionLevel.HIGH) == null ? 0L : this.lastModeTimes.get(PrecisionLevel.HIGH));
			if (starvedTime > this.starvationTimeout) {
				SessionLog.log("CheckMotionTask.run(): starving", this.context, true, true);
				this.applyMode();
				return;
			}
		}

		if (this.noMotionSince >= 0L && System.currentTimeMillis() - this.noMotionSince > 300000L) {
			SessionLog.log("SDK_Mode_NoMotion", this.context, true, true);
			this.startLowPowerUpdates();
			this.startMotionDetection();
			this.scheduleStarvationCheck();
		} else {
			this.startMotionDetection();
			this.scheduleStarvationCheck();
			this.applyMode();
		}

	}

	private double getLowPowerAccuracy() {
		return SdkConfig.getInstance(this.context).getRemoteConfig().getLowPowerAccuracy();
	}

	/**
	 * AUTOMOTIVE processes every fix, but out-of-range fixes are still counted. The counter is
	 * tested before it is incremented, so the seventh such fix switches to GPS mode and the
	 * counter ends at 1.
	 */
	private void onFineLocation(Location location) {
		if (getTrackingMode() == UseCaseType.AUTOMOTIVE) {
			this.processLocation(location);
		} else if (this.fineFilter.contains((long)location.getAccuracy())) {
			this.processLocation(location);
		}

		if (!this.fineFilter.contains((long)location.getAccuracy())) {
			SessionLog.log("locationListenerFine gpsUpdateCounter: " + this.gpsUpdateCount, context, true, true);
			if (this.gpsUpdateCount > 5) {
				this.startGpsUpdates();
				this.gpsUpdateCount = 0;
			}

			++this.gpsUpdateCount;
		}

	}

	/**
	 * Hands a result from the PendingIntent path to whichever provider is current.
	 */
	void onLocationResult(LocationResult result) {
		locationProvider.deliverResult(result);
	}

	private void scheduleLocationResume(long wait) {
		SessionLog.log("Scheduling LocationResume for " + wait, this.context, true, true);
		this.timer.scheduleLocationResume(wait);
	}

	/**
	 * distanceTo returns metres and the time difference is in milliseconds, so 10 m over 2000 ms
	 * gives 5 m/s. The gap is raised to at least 1 ms so a duplicate or reversed timestamp cannot
	 * divide by zero. Accuracy is twice the sum of both fixes' accuracies, or -1 if either fix has
	 * none.
	 */
	public synchronized Speed computeSpeed(Location location1, Location location2) {
		if (location1 != null && location2 != null) {
			long timeDiff = location2.getTime() - location1.getTime();
			if (timeDiff < 1L) {
				timeDiff = 1L;
			}

			float speed = location1.distanceTo(location2) * 1000.0F / timeDiff;
			float accuracy = location1.hasAccuracy() && location2.hasAccuracy() ? (location1.getAccuracy() + location2.getAccuracy()) * 2.0F : -1.0F;
			Speed speedObject = new Speed(speed, accuracy);
			SessionLog.log("PS getSpeed: " + speedObject.getMagnitude(), this.context, true, true);
			return speedObject;
		} else {
			return null;
		}
	}

	public boolean isModeActive(PrecisionLevel mode) {
		return this.modeStore.matches(mode);
	}

	@Override
	public void onMotionDetected(double intensity) {
		SessionLog.log("PS onMotionDetected() aM=" + String.format("%.2f", intensity), this.context, true, true);
		this.stopMotionDetection();
		if (!this.resumeScheduled || System.currentTimeMillis() - this.timerStart >= this.starvationTimeout) {
			// checkStarvation compares this timestamp against 300000 ms.
			this.noMotionSince = System.currentTimeMillis();
			if (!this.requestActive) {
				if (this.resumeScheduled) {
					this.starvationTimeout = 10000L;
					this.timerStart = -1L;
					this.resumeScheduled = false;
				}

				this.resumeLocationUpdates();
			}
		}
	}

	@Override
	public void resumeLocationUpdates() {
		this.resumeScheduled = false;
		this.starvationTimeout = 10000L;
		switch (this.modeStore.getLevel()) {
			case NONE: break;
			case HIGH:
				SessionLog.log("PS resumeLocationUpdate High", this.context, true, true);
				this.applyMode();
				break;
			case LOW:
				SessionLog.log("PS resumeLocationUpdate Low", this.context, true, true);
				this.startLowAccuracyUpdates();
				break;
		}

	}

	@Override
	public void onResult(PrecisionLevel result) {
		if (result.equals(this.modeStore.getLevel())) return;
		if (this.timeSinceLastRequest() < 5000L) return;
		switch (result) {
			case HIGH:
				if (this.getTrackingMode() == UseCaseType.RETAIL) {
					this.startHighUpdates();
				} else {
					this.startFineUpdates();
				}
				break;
			case LOW:
				this.startLowAccuracyUpdates();
		}

	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
	 */
	private void broadcastError(BDError error) {
		Intent bdError = new Intent("bluedot_point_service_error");
		bdError.putExtra("bluedot_error", error);
		LocalBroadcastManager.getInstance(context).sendBroadcast(bdError);
 	}
}
