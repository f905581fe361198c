/*
 * Sorts location updates into low-accuracy, bounce and reliable states, comparing each accurate
 * update with the last accurate one kept in previousUpdate. filter calls evaluate, which tests
 * accuracy before calling passesChecks to compute deltas and test them against the limit fields;
 * the state decides publishing and the result.
 */
package au.com.melmeren.point.net.engine.lufilter;

public class LocationUpdateFilter implements UpdateFilter {
    private double maxTimeGapSeconds = 15;
    private double maxDistance = 77;
    private double maxSpeed = 41.66;
    private double maxDeviation = 10;
    private double maxHeadingChange = 90;
    private double maxAccuracy = 30;

    /**
     * Last update that passed the accuracy limit; low-accuracy updates never replace it, so later
     * updates are compared against it.
     */
    private LocationUpdate previousUpdate = null;

    public LocationUpdateFilter() {}

    /**
     * Checks the update against the previous one. A value of -1 (or -1000 for the deviation)
     * means the value is unknown and the check passes.
     */
    private boolean passesChecks(LocationUpdate lu, LocationUpdate previousLu)
    {
        lu.computeDeltasFrom(previousLu);

        double prevHeading = previousLu.getHeading();
        double heading = lu.getHeading();

        double headingChange = angleDifference(heading, prevHeading);

        double speed = lu.getSpeed();

        double deviation = lu.getDeviation();
        double distance = lu.getDistance();

        double timeGap = lu.getTimeGap();
        boolean hasTimeGap = (timeGap != -1);
        // The gap is measured against a thousand times the seconds limit, so 15 allows up to
        // 15000; a gap of zero or less fails.
        boolean timeGapOk = !hasTimeGap || ((timeGap > 0) && (timeGap <= maxTimeGapSeconds*1000));
        boolean distOk = !(distance != -1) || (distance <= maxDistance);
        boolean speedOk = !(speed != -1) || (speed <= maxSpeed);
        boolean devOk = !(deviation != -1000) || (Math.abs(deviation) <= maxDeviation);
        boolean headOk = !((prevHeading != -1) && (heading != -1)) || (headingChange <= maxHeadingChange);

        // Debug text is the previous sequence number mod 100000, zero-padded to five digits, then
        // one flag per check, e.g. "00042>_D___" when only distance failed.
        lu.setDebugInfo(String.format("%05d>", previousLu.getSequenceNumber() % 100000)
                + (timeGapOk ? "_":"T")
                + (distOk ? "_":"D")
                + (speedOk ? "_":"S")
                + (devOk ? "_":"A")
                + (headOk ? "_":"B")
        );

        return timeGapOk && distOk && speedOk && devOk && headOk;
    }

    private void evaluate(LocationUpdate lu) {
        boolean accuracyOk = (lu.getAccuracy() <= maxAccuracy);

        if (accuracyOk) {
            if (previousUpdate != null) {
                boolean pass = passesChecks(lu, previousUpdate);

                if (pass) {
                    lu.setState(UpdateState.HighAccuracyReliable);
                    // A reliable update is published only when the previous accurate update had a
                    // different state, so a run of reliable updates publishes just its first.
                    if (previousUpdate.getState() != lu.getState()) {
                        lu.publish();
                    }
                } else {
                    lu.setState(UpdateState.HighAccuracyBounce);
                    lu.publish();
                }
            } else {
                lu.setState(UpdateState.HighAccuracyBounce);
                lu.setDebugInfo("noLAL");
                lu.publish();
            }

            // Set previous update
            previousUpdate = lu;
        } else {
            lu.setState(UpdateState.LowAccuracy);
            lu.publish();
        }
    }

    /**
     * Calculate the angle difference between two values.
     * @param angle1 angle 1
     * @param angle2 angle 2
     * @return angle difference
     */
    private double angleDifference(double angle1, double angle2) {
        double diff = Math.max(angle1 - angle2, angle2 - angle1);
        // Folds the absolute difference into 0 to 180, e.g. 350 and 10 give 340, then 20.
        return ((diff > 180) ? 360 - diff : diff);
    }

    @Override
    public boolean filter(LocationUpdate lu) {
        evaluate(lu);
        // Only bounces are rejected; low-accuracy updates still return true.
        return lu.getState() != UpdateState.HighAccuracyBounce;
    }

}
