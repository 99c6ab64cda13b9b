/*
 * Follows a vehicle along a route. setRouteData decodes a route string into routePoints and a
 * Maneuver list, and each updatePosition fix then drives speed and bearing estimation, track
 * recording, route matching, off-route confirmation and manoeuvre advancement. Route matching and
 * advancement run only while state is 1 and route data is loaded; otherwise a fix only updates
 * speed, bearing and the track log. Results reach the MapCanvas listeners in two ways:
 * dispatchManoeuvre pushes the manoeuvre to show, and dispatchNewRoute asks for a route from the
 * current position. Status, event and track entries build up in buffers guarded by the sampleLog
 * lock until takeRecordedLog encodes and empties them.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import jaldalio.core.MapCanvas;

/**
 * Turns position fixes into route-following decisions for a route loaded by setRouteData. It
 * announces manoeuvres, detects leaving the route and asks for a new route, and collects a compact
 * event and track log for takeRecordedLog. Each manoeuvre's progress field holds its state: 0
 * upcoming, 1 reached, 2 passed.
 */
public final class RouteNavigator implements GpsEventListener {

    /**
     * Taken from field 1 of the route header in parseRecord, and cleared to 0 by reset.
     */
    private int version;
    /**
     * Navigation state, changed only through dispatchState. Route matching and advanceRoute act
     * only on 1. A reroute request moves 1 to 2, a successful setRouteData moves 2 back to 1, and
     * a route-call limit error moves 1 or 2 to 3.
     */
    private int state = 0;
    /**
     * Each element is cast to MapCanvas by the dispatch methods, so anything else added here makes
     * those calls fail and get reported as error 407.
     */
    private Vector listeners = new Vector();
    private Vector manoeuvres = new Vector();
    /**
     * Manoeuvre count announced by the route header, lowered by one for each skipped type 20
     * record so that setRouteData can compare it with the parsed list.
     */
    private int manoeuvreCount = 0;
    /**
     * Decoded route geometry: row 0 holds x and row 1 holds y, one column per point. It is null
     * after reset until the next header record is parsed.
     */
    private int[][] routePoints;
    /**
     * Position at the last reroute request. Another request needs both coordinates to differ from
     * it.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Taken from the first child passed to setRoute; start-distance counting is skipped while
     * either value is 0.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Lower bound for the route point search while manoeuvres are parsed, so that their point
     * indexes never decrease.
     */
    private int searchStart;
    /**
     * Smallest precision seen by filterRoute since the last reset. Integer.MIN_VALUE means none
     * yet, and the next call adopts its own precision.
     */
    private int finestPrecision = Integer.MIN_VALUE;
    /**
     * Last two points filterRoute kept at the finest precision, returned instead when nothing is
     * in view.
     */
    private Vector lastPoints = new Vector();
    /**
     * Arguments of the last markPassed run, so a repeated call with the same target index does no
     * work. Both are -1 after reset.
     */
    private int lastMode = -1;
    private int lastCount = -1;
    /**
     * Route point the position is matched against; it only moves forward except when a rejoin
     * resets it.
     */
    private int currentIndex = 0;
    /**
     * Manoeuvre currently being approached or reached, the one getCurrentManoeuvre returns.
     */
    private int manoeuvreIndex = 0;
    /**
     * Manoeuvre shown while browsing with selectNext, selectPrevious and selectFirst, kept apart
     * from manoeuvreIndex.
     */
    private int browseIndex = 0;
    /**
     * Last manoeuvre set to state 2, or -1 if none. It is used for loop, rejoin and leg-choice
     * distance checks.
     */
    private int passedIndex = -1;
    /**
     * Set by advanceRoute so that the next fix stores the new manoeuvre's first distance in
     * firstDistance.
     */
    private boolean pendingUpdate = false;
    /**
     * Fifth of route progress (0 to 4) in which speedFactor was last updated, or -1 before the
     * first advance.
     */
    private int speedBucket = -1;
    private int lastSpeedIndex = 0;
    /**
     * Distance to the current manoeuvre, set late in updatePosition, so the off-route checks
     * earlier in the same call see the value from the previous fix.
     */
    private int distToNext;
    /**
     * A step shorter than this leaves bearing unchanged, so jitter at low speed does not swing the
     * heading.
     */
    private int bearingThreshold = 5;
    private double segmentDistance;
    private double distanceToRoute;
    private double distanceToNext;
    private double legLength;
    private int posX = 0;
    private int posY = 0;
    private int firstDistance = -1;
    /**
     * Whole-number km/h averaged over up to three accepted fixes.
     */
    private float speed = 0.0F;
    /**
     * Heading in degrees of the last step longer than bearingThreshold.
     */
    private float bearing;
    private float routeBearing = 0.0F;
    /**
     * Timestamps indexed by event type 0 to 5. Long.MIN_VALUE marks an empty slot, and a slot is
     * cleared once its interval has been logged.
     */
    private long[] eventTimes = {
        Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
    /**
     * When true, recordSample writes every fix. Otherwise only fixes that bend the track are
     * written.
     */
    private boolean logEnabled = false;
    private int trackTolerance = 10;
    /**
     * Radius within which the current manoeuvre counts as reached.
     */
    private int maneuverDistance = 30;
    /**
     * After a manoeuvre is reached, distance plus travelDistance that must be exceeded before
     * advancing past it.
     */
    private int warnDistance = 10;
    /**
     * Width of the corridor around the route used by the off-route, rejoin and start-matching
     * checks.
     */
    private int approachDistance = 50;
    private int seekDistance = 50;
    private int closeDistance = 50;
    /**
     * Angle limit in degrees for isSameHeading and most heading-to-manoeuvre checks.
     */
    private int headingTolerance = 40;
    /**
     * Speed in km/h below which no route matching happens and the slow warning is raised.
     */
    private int minSpeed = 20;
    /**
     * Start distance required before speed warnings fire and before advanceRoute moves past its
     * first call.
     */
    private int minStartDistance = 50;
    /**
     * Wider heading limit used while the upcoming manoeuvre is more than 100 away.
     */
    private int maxHeadingTolerance = 80;
    /**
     * Track samples as "x y time bearing" entries joined by commas. It also serves as the lock for
     * the status and event logs.
     */
    private StringBuffer sampleLog = new StringBuffer();
    /**
     * Two-slot buffer for compressed recording, with rows x, y, time in seconds and bearing. -1 in
     * rows 0 and 1 marks an empty slot.
     */
    private long[][] pendingSamples;
    /**
     * Set by encodeSampleLog to the first sample as "x,y,time,bearing"; takeRecordedLog returns
     * null while it is empty.
     */
    private String firstSample = "";
    private int currentStatus = 0;
    /**
     * Wall-clock time when the first sample entered an empty sampleLog. Status and event times are
     * written relative to it.
     */
    private long logBaseTime;
    private Vector statusLog = new Vector();
    private Vector eventLogEntries = new Vector();
    /**
     * Distance covered at the current speed within one sampleInterval. getDistance subtracts it
     * and getPredictedPosition projects it.
     */
    private double travelDistance = 0.0;
    /**
     * Reference fix for the next speed sample; lastTime null or a zero coordinate means the next
     * fix only becomes the reference.
     */
    private Date lastTime = null;
    private int prevX = 0;
    private int prevY = 0;
    /**
     * Smallest distance from the route seen in the current off-route episode. -1 means no episode
     * is open.
     */
    private double seekMinimum = -1.0;
    /**
     * Ring buffer of the last three accepted fixes, with row 0 holding step distances and row 1
     * holding time gaps in ms.
     */
    private double[][] distanceHistory;
    /**
     * Distance from the route at the first fix of the current off-route episode.
     */
    private double seekBaseline = 0.0;
    /**
     * Distances summed while state is 1. startDistance stays 0 until the start condition holds,
     * and carDistance is cleared by reset.
     */
    private int totalDistance = 0;
    private int carDistance = 0;
    private int startDistance = 0;
    /**
     * Ratio of actual to planned time from computeSpeedFactor, refreshed once per progress fifth.
     */
    private double speedFactor = 1.0;
    private double lastUpdateTime = 0.0;
    private double currentTime = 0.0;
    /**
     * fastWarned and slowWarned make each speed warning fire once per change across minSpeed.
     * fastWarned also opens dispatchManoeuvre to regular manoeuvres.
     */
    private boolean fastWarned;
    private boolean slowWarned;
    /**
     * Period in ms used for travelDistance. setParameter code 5 sets it in units of 100 ms.
     */
    private long sampleInterval = 3000L;
    /**
     * True from a reroute request until setRoute. While it is true, every manoeuvre passes
     * dispatchManoeuvre's filter.
     */
    private boolean newRouteRequested;
    private boolean rejoinTried = false;
    private int sampleIndex = 0;
    /**
     * Which off-route rule fired (1, 2, 3 or 5), included in the seek warning text.
     */
    private int lastReason = 0;
    /**
     * Fixes confirming an off-route episode. A close-range episode needs two fixes before it
     * counts.
     */
    private int seekCount = 0;
    private int nearCount = 0;
    private int rerouteCount = 0;
    private int startCount = 0;
    /**
     * Per-segment table filled by setRouteSegments and dropped by reset.
     */
    private int[][] routeInfo;
    /**
     * Lets advanceRoute skip exactly one advance before the start distance is reached; reset sets
     * it again.
     */
    private boolean firstAdvance = true;
    /**
     * When not -1, it replaces the measured time gap between fixes in updatePosition.
     */
    private int fixedDelta = -1;

    public RouteNavigator() {
    }

    /**
     * The canvas becomes the only listener, so all dispatches go to it.
     */
    public RouteNavigator(MapCanvas canvas) {
        listeners.addElement(canvas);
    }

    /**
     * GpsEventListener callback, handled the same way as a direct updateEventTimes call.
     */
    public final void onEvent(int eventType, long param) {
        updateEventTimes(eventType, param);
    }

    /**
     * eventType must be 405 or an index of eventTimes (0 to 5); 405 goes straight into the event
     * log with param as its value. Type 5 closes a cycle: each neighbouring pair j and j+1 with
     * both times set logs end minus start as event 10+j. For example, slot 0 at 1000 and slot 1 at
     * 1250 log event 10 with value 250.
     */
    public final void updateEventTimes(int eventType, long param) {
        if (eventType == 405) {
            logEventValue(eventType, (int) param);
            return;
        }

        eventTimes[eventType] = param;
        if (eventType == 5) {
            for (int j = 0; j < eventTimes.length; j++) {
                if (j != eventTimes.length - 1) {
                    long startTime = eventTimes[j];
                    long endTime = eventTimes[j + 1];
                    if (startTime != Long.MIN_VALUE
                            && endTime != Long.MIN_VALUE) {
                        long val = endTime - startTime;
                        // A negative interval is skipped without clearing its start, so the start
                        // time can pair with a later end.
                        if (val < 0L) {
                            continue;
                        }
                        switch (j) {
                            case 0:
                                logEventValue(10, (int) val);
                                break;
                            case 1:
                                logEventValue(11, (int) val);
                                break;
                            case 2:
                                logEventValue(12, (int) val);
                                break;
                            case 3:
                                logEventValue(13, (int) val);
                                break;
                            case 4:
                                logEventValue(14, (int) val);
                                break;
                            default:
                                break;
                        }
                        // Clearing the start slot means each interval is logged once; slot 5 is
                        // never cleared here and is overwritten by the next type 5 event.
                        eventTimes[j] = Long.MIN_VALUE;
                    }
                }
            }
        }
    }

    /**
     * Fills one column per segment: row 0 x, row 1 y, row 2 zero. A column whose
     * element is not a StopRecord stays all zeros, and a null vector keeps the previous table.
     */
    public final void setRouteSegments(Vector segments) {
        if (segments != null) {
            routeInfo = null;
            routeInfo = new int[3][segments.size()];
            for (int j = 0; j < segments.size(); j++) {
                if (segments.elementAt(j) instanceof StopRecord) {
                    StopRecord stopRec = (StopRecord) segments.elementAt(j);
                    routeInfo[0][j] = stopRec.x;
                    routeInfo[1][j] = stopRec.y;
                    routeInfo[2][j] = 0;
                }
            }
        }
    }

    /**
     * A status equal to the current one adds nothing to the status log.
     */
    public final void setStatus(int status) {
        if (status != currentStatus) {
            recordStatus(status);
        }
        this.currentStatus = status;
    }

    /**
     * Each status change becomes a {time, status} pair that takeRecordedLog later writes under
     * "sp".
     */
    private void recordStatus(int status) {
        long[] statusEvent = new long[2];
        statusEvent[0] = System.currentTimeMillis();
        statusEvent[1] = status;
        synchronized (sampleLog) {
            statusLog.addElement(statusEvent);
        }

        reportWarning(60, "" + status);
    }

    /**
     * Stored as {time, type, value} and later written under "esp". The value is truncated to int.
     */
    private void logEventValue(int eventType, int param) {
        long[] eventEntry = new long[3];
        eventEntry[0] = System.currentTimeMillis();
        eventEntry[1] = eventType;
        eventEntry[2] = param;
        synchronized (sampleLog) {
            eventLogEntries.addElement(eventEntry);
        }
    }

    /**
     * encodeSampleLog runs first because it rebuilds firstSample from the first sample. Without
     * samples, firstSample stays empty and null is returned. Every buffer is cleared in all cases,
     * so unreturned data is dropped.
     */
    public final String takeRecordedLog(boolean removeLineFeeds) {
        String recordedEvents = null;
        synchronized (sampleLog) {
            StringBuffer eventTimingBuffer = new StringBuffer();
            String sampleTrack = encodeSampleLog(sampleLog.toString(), true);

            // Every part is added only when a first sample exists. The result looks like
            // "&ts=x,y,t,b&sp=...&esp=...&et=...", and a part whose text is empty is left out.
            if (firstSample != null && firstSample.length() > 0) {
                eventTimingBuffer.append("&ts=").append(firstSample);
                // Status entries are written as "seconds,status" pairs; events in the next call as
                // "type,seconds,value" triples, all joined by commas.
                String encoded = buildEventString(statusLog, false);
                if (encoded != null && encoded.length() > 0) {
                    eventTimingBuffer.append("&sp=").append(encoded);
                }

                encoded = buildEventString(eventLogEntries, true);
                if (encoded != null && encoded.length() > 0) {
                    eventTimingBuffer.append("&esp=").append(encoded);
                }
                if (sampleTrack != null && sampleTrack.length() > 0) {
                    eventTimingBuffer.append("&et=").append(sampleTrack);
                }
                recordedEvents = eventTimingBuffer.toString();
            }

            statusLog.removeAllElements();
            eventLogEntries.removeAllElements();
            sampleLog.setLength(0);
            firstSample = "";

            return recordedEvents;
        }

    }

    public final void updatePosition(int x, int y, int altitude, Date date, int extra) {
        try {
            // Marks event type 3 with the wall-clock arrival time of the fix.
            updateEventTimes(3, System.currentTimeMillis());

            if (date == null) {
                speed = 0.0F;
            } else if (lastTime == null || prevX == 0 || prevY == 0) {
                lastTime = date;
                prevX = x;
                prevY = y;
            } else {
                long timeDiff = date.getTime() - lastTime.getTime();
                if (fixedDelta != -1) {
                    timeDiff = fixedDelta;
                }
                // A gap under 1 s or of 3 s or more is not used as a speed sample and only moves
                // the reference. For example, a 4000 ms gap leaves speed unchanged and restarts
                // from this fix.
                if (timeDiff < 1000L || timeDiff >= 3000L) {
                    lastTime = date;
                    prevX = x;
                    prevY = y;
                } else {
                    double distance = Geometry.distance(prevX, prevY, x, y);

                    if (state == 1) {
                        // Until the start condition holds, distance is not counted step by step;
                        // the first counted amount is the whole distance from the start point.
                        if (startDistance == 0) {
                            // the start distance is counted only after repeated fixes far from the start point
                            if (startX > 0 && startY > 0) {
                                double startDist = Geometry.distance(startX, startY, x, y);
                                // Fixes must exceed minStartDistance from the start more than
                                // three times in a row before counting starts. Once startDistance
                                // is non-zero, every later fix adds its step.
                                if (startDist > minStartDistance && ++startCount > 3) {
                                    startDistance = (int) (startDistance + startDist);
                                    carDistance = (int) (carDistance + startDist);
                                    totalDistance = (int) (totalDistance + distance);
                                }
                            }
                        } else {
                            carDistance = (int) (carDistance + distance);
                            totalDistance = (int) (totalDistance + distance);
                        }
                    }
                    // Created lazily and dropped by reset, so speed averages restart after each
                    // new route.
                    if (distanceHistory == null) {
                        distanceHistory = new double[2][3];
                        for (int index = 0; index < distanceHistory[0].length; index++) {
                            distanceHistory[0][index] = 0.0;
                            distanceHistory[1][index] = 0.0;
                        }
                        sampleIndex = 0;
                    }

                    if (sampleIndex == distanceHistory[0].length) {
                        sampleIndex = 0;
                    }

                    // The slot is overwritten in turn. Slots not yet filled hold zeros and add
                    // neither distance nor time, so early averages use fewer fixes.
                    distanceHistory[0][sampleIndex] = distance;
                    distanceHistory[1][sampleIndex] = timeDiff;

                    // average speed in km/h over the last three fixes
                    double totalDist = distanceHistory[0][0] + distanceHistory[0][1] + distanceHistory[0][2];
                    double totalTime = distanceHistory[1][0] + distanceHistory[1][1] + distanceHistory[1][2];
                    // Example: steps of 10, 12 and 11 over 1000 ms each give 0.033 km over
                    // 3000/3600000 h, which is 39.6, stored as 39.
                    double estimatedSpeed = (totalDist / 1000.0) / (totalTime / 3600000.0);

                    sampleIndex++;

                    speed = (int) estimatedSpeed;

                    if (distance > bearingThreshold) {
                        bearing = Geometry.angleBetween(prevX, prevY, x, y);
                    }

                    lastTime = date;
                    prevX = x;
                    prevY = y;
                }
            }

            // Speed warnings wait until the start distance is reached. Each crossing of minSpeed
            // flips both flags, so a warning repeats only after speed has crossed back.
            if (startDistance >= minStartDistance) {
                if (speed < minSpeed) {
                    if (!slowWarned) {
                        fastWarned = false;
                        slowWarned = true;
                        reportWarning(62, "speed: " + (int) speed + "startDist: " + startDistance);
                    }
                } else if (!fastWarned) {
                    fastWarned = true;
                    slowWarned = false;
                    reportWarning(61, "speed: " + (int) speed + "startDist: " + startDistance);

                    if (!newRouteRequested) {
                        // real navigation starts once a real speed has been detected
                        this.dispatchManoeuvre(listeners, getCurrentManoeuvre(), false);
                    }
                }
            }

            recordSample(x, y, date.getTime(), (int) bearing);
            if (sampleInterval > 0L) {
                // Example: 36 km/h with sampleInterval 3000 gives 10 per second times 3, which is
                // 30. The interval is divided in whole seconds, so 2500 ms counts as 2.
                travelDistance = speed * 1000.0F / 3600.0F * (sampleInterval / 1000L);
            } else {
                travelDistance = 0.0;
            }

            if (state == 1) {
                boolean offRoute = false;
                // Matching needs both the approach distance from the start and at least minSpeed;
                // otherwise this fix cannot trigger off-route handling.
                if (startDistance >= approachDistance && !(speed < minSpeed)) {
                    if (currentIndex <= getRoutePointCount() - 1) {
                        int xs = routePoints[0][currentIndex];
                        int ys = routePoints[1][currentIndex];
                        Geometry.distance(x, y, xs, ys);
                        distanceToNext = 0.0;
                        int xn;
                        int yn;
                        // At the first route point only the leg ahead is checked.
                        if (currentIndex == 0) {
                            xn = routePoints[0][currentIndex + 1];
                            yn = routePoints[1][currentIndex + 1];
                            distanceToNext = Geometry.distance(x, y, xn, yn);
                            legLength = getSegmentDistance(currentIndex, currentIndex + 1);
                            distanceToRoute = Geometry.distanceToLine(x, y, xs, ys, xn, yn);
                        } else if (currentIndex == getRoutePointCount() - 1) {
                            xn = routePoints[0][currentIndex];
                            yn = routePoints[1][currentIndex];
                            distanceToNext = Geometry.distance(x, y, xn, yn);
                            legLength = 0.0;
                        } else {
                            xn = routePoints[0][currentIndex + 1];
                            yn = routePoints[1][currentIndex + 1];
                            distanceToNext = Geometry.distance(x, y, xn, yn);
                            legLength = getSegmentDistance(currentIndex, currentIndex + 1);
                            int xe = routePoints[0][currentIndex - 1];
                            int ye = routePoints[1][currentIndex - 1];
                            double dist1 = Geometry.distanceToLine(x, y, xs, ys, xn, yn);
                            double dist2 = Geometry.distanceToLine(x, y, xe, ye, xs, ys);
                            distanceToRoute = Math.min(dist1, dist2);
                        }
                        routeBearing = Geometry.angleBetween(x, y, xn, yn);
                        boolean sameHeading = isSameHeading(bearing, routeBearing);
                        // currentIndex moves by at most one per fix, and only with a matching
                        // heading when the next point is close or the leg is short. It never moves
                        // onto the last point here.
                        if ((distanceToNext < closeDistance || legLength <= closeDistance)
                                && sameHeading && currentIndex < getRoutePointCount() - 1) {
                            // Passing the first route point while the start manoeuvre is current
                            // also advances to the first real manoeuvre.
                            if (currentIndex == 0 && manoeuvreIndex == 0 && getCurrentManoeuvre().getManeuver() == -1) {
                                advanceRoute();
                            }
                            ++currentIndex;
                        }

                        // Far from the route: for a reached manoeuvre it counts as off route only
                        // when the vehicle is not heading to it and the leg is longer than
                        // approachDistance (reason 1). For an upcoming one, not heading to it is
                        // enough (reason 2).
                        if (distanceToRoute > approachDistance) {
                            if (getCurrentManoeuvre().getProgress() == 1) {
                                if (!isHeadingToManoeuvre(x, y, headingTolerance) && legLength > approachDistance) {
                                    lastReason = 1;
                                    offRoute = true;
                                }
                            } else if (!isHeadingToManoeuvre(x, y, headingTolerance)) {
                                lastReason = 2;
                                offRoute = true;
                            }
                        } else if (getCurrentManoeuvre().getProgress() == 0) {
                            // Near the route but facing away from the upcoming manoeuvre (reason
                            // 5); the limit widens to maxHeadingTolerance while distToNext exceeds
                            // 100, and the manoeuvre distance becomes the deviation.
                            if (!isHeadingToManoeuvre(x, y, distToNext > 100 ? maxHeadingTolerance : headingTolerance)) {
                                offRoute = true;
                                distanceToRoute = distToNext;
                                lastReason = 5;
                            }
                        }

                        // Reason 3: after reaching a manoeuvre and moving more than
                        // approachDistance from it, heading neither toward it nor along the route.
                        if (!offRoute && getCurrentManoeuvre().getProgress() == 1 && distToNext > approachDistance) {
                            if (!isHeadingToManoeuvre(x, y, headingTolerance) && !isSameHeading(bearing, routeBearing)) {
                                offRoute = true;
                                distanceToRoute = getDistance(x, y, getCurrentManoeuvre().x, getCurrentManoeuvre().y, true);
                                lastReason = 3;
                            }
                        }
                    }

                } else {
                    offRoute = false;
                }
                if (offRoute) {
                    boolean thresholdPassed = true;
                    // The deviation has not grown beyond the episode minimum. The first off-route
                    // fix also sets the baseline, and below 200 the episode needs a second such
                    // fix before it is confirmed.
                    if (seekMinimum == -1.0 || distanceToRoute <= seekMinimum) {
                        if (seekMinimum == -1) {
                            seekMinimum = distanceToRoute;
                            seekBaseline = distanceToRoute;
                        }
                        if (distanceToRoute < seekMinimum) {
                            seekMinimum = distanceToRoute;
                        }
                        reportWarning(57, "Seek"
                                + ":" + "(" + lastReason + "," + seekCount + "," + (int) seekMinimum + ")" + ":" + (int) distanceToRoute);
                        if (distanceToRoute < 200.0) {
                            ++seekCount;
                            if (seekCount < 2) {
                                thresholdPassed = false;
                            }
                        }

                    } else {
                        // The deviation has grown. A change from the baseline smaller than the
                        // tolerance is counted like a close-range fix, while a larger change or a
                        // distance of 200 or more confirms at once. Example: baseline 80 and now
                        // 90 with seekDistance 50 gives a change of 10, so a second such fix is
                        // needed.
                        double seekDelta = Math.abs(distanceToRoute - seekBaseline);
                        if (seekDelta < (getCurrentManoeuvre().getProgress() == 1
                                ? approachDistance : seekDistance)) {
                            reportWarning(57,
                                    "Distance" + "(" + lastReason + ")" + ":" + nearCount + "," + (int) seekDelta + "," + (int) bearing + "," + (int) routeBearing + "," + (int) legLength + ",carDist:" + carDistance);
                            if (distanceToRoute < 200.0) {
                                ++nearCount;
                                if (nearCount < 2) {
                                    thresholdPassed = false;
                                }
                            }
                        }
                    }

                    if (thresholdPassed) {
                        // rejoinTried marks that a rejoin attempt was already made. The first
                        // confirmed off-route event only tries to snap back to the route, and a
                        // reroute is requested only on a later confirmed event.
                        if (rejoinTried) {
                            // Both coordinates must differ from the previous request, so repeated
                            // fixes at the same place do not ask again.
                            if (x != lastX && y != lastY) {
                                // a maneuver just passed and close by means the route loops back
                                boolean isLoop = false;
                                // If the vehicle is within 200 m of the previous manoeuvre and
                                // that manoeuvre is flagged as a loop back, the deviation is
                                // treated as the route looping back and no reroute happens.
                                if (manoeuvreIndex > 0 && getManoeuvre(manoeuvreIndex - 1).isLoopBack()) {
                                    double distanceToPrevious = Geometry.distance(getManoeuvre(manoeuvreIndex - 1).x, getManoeuvre(manoeuvreIndex - 1).y, x, y);
                                    if (distanceToPrevious < 200.0) {
                                        reportWarning(58, "isLoop");
                                        isLoop = true;
                                    }
                                }
                                if (!isLoop) {
                                    if (state == 1) {
                                        this.dispatchState(listeners, 2);
                                    } else {
                                        reportWarning(50, "Navigation not started yet!");
                                    }

                                    ++rerouteCount;

                                    lastX = x;
                                    lastY = y;
                                    // The new route is requested from the current position to the
                                    // last point of the current route.
                                    int routeLastIndex = getRoutePointCount() - 1;
                                    int routeXLast = routePoints[0][routeLastIndex];
                                    int routeYLast = routePoints[1][routeLastIndex];
                                    StopRecord startRec = new StopRecord("-1", "");
                                    startRec.x = x;
                                    startRec.y = y;
                                    StopRecord endRec = new StopRecord("-1", "");
                                    endRec.x = routeXLast;
                                    endRec.y = routeYLast;
                                    newRouteRequested = true;
                                    dispatchNewRoute(
                                            listeners, new CompositeProvider(new StopRecord[]{startRec, endRec}), distanceToRoute,
                                            (int) bearing);
                                    // A Maneuver of type Integer.MAX_VALUE always passes
                                    // dispatchManoeuvre's filter.
                                    dispatchManoeuvre(listeners, new Maneuver(Integer.MAX_VALUE), false);
                                    // With routePoints and manoeuvres cleared, later fixes skip
                                    // matching and advancing until setRouteData loads the new
                                    // route.
                                    reset();
                                }
                            }
                        } else {
                            rejoinTried = true;
                            boolean returningOnRoute = false;
                            // Rejoining searches from the current route point to the end.
                            // findNearestIndex returns -1 when the position is outside
                            // approachDistance of the nearest leg.
                            int nearestIndex = findNearestIndex(x, y, currentIndex, getRoutePointCount() - 1, true);
                            if (nearestIndex != -1) {
                                currentIndex = nearestIndex;
                                int nextIndex = findNextIndex(nearestIndex);
                                // The rejoin counts only if the next manoeuvre at or after the
                                // found point is the current one. On failure rejoinTried stays
                                // true, so the next confirmed event requests a reroute.
                                if (nextIndex == manoeuvreIndex) {
                                    returningOnRoute = true;
                                    reportWarning(
                                            59,
                                            "OK: index:" + nearestIndex + "," + nextIndex);

                                } else {
                                    reportWarning(59,
                                            "FAILED1: index:" + nearestIndex + "," + nextIndex);
                                }

                            } else {
                                reportWarning(59,
                                        "FAILED2: index:" + nearestIndex + "," + -1);
                            }

                            if (returningOnRoute) {
                                rejoinTried = false;
                                seekCount = 0;
                                nearCount = 0;
                            }
                        }
                    }
                } else {
                    // Back on route: the episode closes. rejoinTried is cleared near a reached
                    // manoeuvre's route, or when the vehicle is more than 200 from the last passed
                    // manoeuvre.
                    seekMinimum = -1.0;
                    seekBaseline = 0.0;
                    if (getCurrentManoeuvre().getProgress() == 1) {
                        if (distanceToRoute < approachDistance) {
                            rejoinTried = false;
                        }
                    } else {
                        int calculatedDistance = 0;
                        if (passedIndex >= 0) {
                            int passedX = getManoeuvre(passedIndex).x;
                            int passedY = getManoeuvre(passedIndex).y;
                            double distToPassed = Geometry.distance(x, y, passedX, passedY);
                            calculatedDistance = (int) distToPassed;
                        }
                        if (calculatedDistance > 200) {
                            rejoinTried = false;
                        }
                    }
                    seekCount = 0;
                    nearCount = 0;
                }
                boolean advanceStep = false;
                // A labelled block lets the start-manoeuvre case jump past the reach checks
                // straight to the advance.
                advanceCheck:
                {
                    if (state == 1 && manoeuvreIndex <= getManoeuvreCount() - 1) {
                        int currentX = getCurrentManoeuvre().x;
                        int currentY = getCurrentManoeuvre().y;
                        Maneuver nextManoeuvre = getNextManoeuvre();
                        int nextX = nextManoeuvre.x;
                        int nextY = nextManoeuvre.y;

                        // getDistance subtracts travelDistance for an upcoming manoeuvre, so
                        // "reached" triggers about one sample interval early.
                        distToNext = (int) getDistance(x, y, currentX, currentY, true);
                        // firstDistance keeps the distance measured when the manoeuvre became
                        // current. advanceRoute uses it to compute route progress.
                        if (firstDistance == -1) {
                            firstDistance = distToNext;
                        }

                        // The start manoeuvre is passed on the first fix that reaches this block.
                        if (manoeuvreIndex == 0 && getCurrentManoeuvre().getManeuver() == -1) {
                            double firstBearing = Geometry.angleBetween(x, y, currentX, currentY);
                            isSameHeading(this.bearing, firstBearing);
                            advanceStep = true;
                            break advanceCheck;
                        }

                        if (manoeuvreIndex == getManoeuvreCount() - 1) {
                            firstDistance = distToNext;
                        }

                        segmentDistance = Geometry.distance(currentX, currentY, nextX, nextY);
                        // Within maneuverDistance the current manoeuvre becomes reached. The route
                        // point index jumps to its route point, and all earlier manoeuvres are
                        // marked passed.
                        if (distToNext <= maneuverDistance) {
                            setManoeuvreState(manoeuvreIndex, 1);

                            int manoeuvrePoint = getCurrentManoeuvre().getPointIndex();
                            if (manoeuvrePoint != -1 && manoeuvrePoint > currentIndex) {
                                currentIndex = manoeuvrePoint;
                            }
                            markPassed(0, manoeuvreIndex, 2);
                        }

                        if (getCurrentManoeuvre().getProgress() == 1) {
                            boolean close = false;
                            // A manoeuvre that is about to be reached, followed by a short segment
                            // of 60 or less, is advanced past without a heading check.
                            if (distToNext + travelDistance < 10.0 && segmentDistance <= 60.0) {
                                close = true;
                            }

                            // After reaching, the advance waits until the vehicle moves away.
                            // Example: warnDistance 10 and travelDistance 30 advance once
                            // distToNext exceeds 40 and the heading matches the leg leaving the
                            // manoeuvre's route point.
                            if (distToNext > warnDistance + travelDistance || close) {
                                Geometry.angleBetween(currentX, currentY, nextX, nextY);
                                int xNext = getCurrentManoeuvre().x;
                                int yNext = getCurrentManoeuvre().y;
                                int legBearing = -1;
                                if (currentIndex >= 0 && currentIndex < getRoutePointCount() - 1) {
                                    int[] nextRoutePoint;
                                    if (currentIndex == getRoutePointCount() - 1) {
                                        nextRoutePoint = getRoutePoint(currentIndex);
                                    } else {
                                        nextRoutePoint = getRoutePoint(currentIndex + 1);
                                    }
                                    legBearing = Geometry.angleBetween(xNext, yNext, nextRoutePoint[0], nextRoutePoint[1]);
                                }

                                routeBearing = legBearing;
                                if (close || isSameHeading(this.bearing, routeBearing)) {
                                    advanceStep = true;
                                }
                            }
                        }
                    }

                    // The first fix after an advance records the new manoeuvre's starting
                    // distance.
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        firstDistance = distToNext;
                    }
                }

                if (advanceStep) {
                    advanceRoute();
                    Maneuver manoeuvre = getCurrentManoeuvre();
                    Maneuver nextManoeuvre = getNextManoeuvre();
                    // Refreshed so that segmentDistance refers to the new current manoeuvre and
                    // its successor.
                    segmentDistance = Geometry.distance(manoeuvre.x, manoeuvre.y, nextManoeuvre.x, nextManoeuvre.y);
                }
            }

            // Stored only after a fix completes; getPredictedPosition and the marker in
            // setRouteData read it.
            posX = x;
            posY = y;
        } catch (OutOfMemoryError memory) {
            long mem = Runtime.getRuntime().freeMemory();
            reportError(402, "Free memory: " + mem + " B");
        } catch (Throwable ex) {
            reportError(403, ex.getMessage());
        }
    }

    /**
     * Unknown codes give -1. Code 5 returns sampleInterval in units of 100 ms, so 3000 ms reads as
     * 30.
     */
    public final int getParameter(int param) {
        int value = -1;
        switch (param) {
            case 0:
                value = warnDistance;
                break;
            case 1:
                value = approachDistance;
                break;
            case 2:
                value = seekDistance;
                break;
            case 3:
                value = maneuverDistance;
                break;
            case 4:
                value = closeDistance;
                break;
            case 5:
                value = (int) (sampleInterval / 100L);
                break;
            case 6:
                value = (logEnabled ? 1 : 0);
                break;
            case 22:
                value = bearingThreshold;
                break;
            case 23:
                value = headingTolerance;
                break;
            case 24:
                value = minSpeed;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Unknown codes are ignored. For code 6 only the value 1 enables full logging, and any other
     * value disables it.
     */
    public final void setParameter(int param, int value) {
        switch (param) {
            case 0:
                warnDistance = value;
                break;
            case 1:
                approachDistance = value;
                break;
            case 2:
                seekDistance = value;
                break;
            case 3:
                maneuverDistance = value;
                break;
            case 4:
                closeDistance = value;
                break;
            case 5:
                sampleInterval = (value * 100);
                break;
            case 6:
                logEnabled = value == 1;
                break;
            case 22:
                bearingThreshold = value;
                break;
            case 23:
                headingTolerance = value;
                break;
            case 24:
                minSpeed = value;
                break;
            default:
                break;
        }
    }

    /**
     * Track recording. With full logging every sample is appended. Otherwise a two-slot buffer
     * holds the start of a straight run. A new sample is appended only when it lies more than
     * trackTolerance from the line through the buffered points; otherwise it just replaces the
     * second point.
     */
    private void recordSample(int x, int y, long time, int bearing) {
        initSampleBuffer();
        long timeSeconds = toSeconds(time);

        synchronized (sampleLog) {
            // the log time base starts with the first logged sample
            if (sampleLog.length() == 0) {
                // An empty sampleLog means this sample starts a new log, so the base time for
                // relative event times restarts here.
                logBaseTime = System.currentTimeMillis();
            }
        }

        if (logEnabled) {
            appendSample(x, y, timeSeconds, bearing);
            return;
        }

        // Fills the first empty slot in order, so the buffer holds the start of a run and then its
        // newest point.
        int index = -1;
        for (int j = 0; j < pendingSamples[0].length; j++) {
            if (pendingSamples[0][j] == -1L) {
                index = j;
                break;
            }
        }
        if (index == -1) {
            boolean limitReached = false;
            initSampleBuffer();
            boolean hasFreeSlot = false;
            for (int j = 0; j < pendingSamples[0].length; j++) {
                if (pendingSamples[0][j] == -1L && pendingSamples[1][j] == -1L) {
                    hasFreeSlot = true;
                    break;
                }
            }
            if (!hasFreeSlot) {
                // With both slots full, the new fix is compared with the line through them, and
                // the distance to that line decides.
                double deviation = Geometry.distanceToLine(x, y, (int) pendingSamples[0][0],
                        (int) pendingSamples[1][0], (int) pendingSamples[0][1], (int) pendingSamples[1][1]);
                if (deviation > trackTolerance) {
                    limitReached = true;
                } else {
                    pendingSamples[0][1] = x;
                    pendingSamples[1][1] = y;
                    pendingSamples[2][1] = timeSeconds;
                    pendingSamples[3][1] = bearing;
                }
            }
            if (limitReached) {
                // Example: buffered A and B, then C more than trackTolerance off line AB, writes
                // A, B and C. C then becomes slot 0 and slot 1 is emptied for the next run.
                for (int j = 0; j < pendingSamples[0].length; j++) {
                    appendSample((int) pendingSamples[0][j], (int) pendingSamples[1][j], pendingSamples[2][j],
                            (int) pendingSamples[3][j]);
                }
                appendSample(x, y, timeSeconds, bearing);
                pendingSamples[0][0] = x;
                pendingSamples[1][0] = y;
                pendingSamples[2][0] = timeSeconds;
                pendingSamples[3][0] = bearing;
                pendingSamples[0][1] = -1L;
                pendingSamples[1][1] = -1L;
            }
        } else {
            pendingSamples[0][index] = x;
            pendingSamples[1][index] = y;
            pendingSamples[2][index] = timeSeconds;
            pendingSamples[3][index] = bearing;
        }
    }

    /**
     * With no manoeuvres a fresh type Integer.MAX_VALUE placeholder is returned, so callers never
     * get null. Otherwise the index must be in range.
     */
    private Maneuver getManoeuvre(int index) {
        return getManoeuvreCount() > 0 ? (Maneuver) manoeuvres.elementAt(index)
                : new Maneuver(Integer.MAX_VALUE);
    }

    /**
     * Milliseconds to whole seconds via MathUtil.round.
     */
    private static long toSeconds(long time) {
        return MathUtil.round(time / 1000.0);
    }

    /**
     * Browsing stops at the last manoeuvre and is forced through dispatchManoeuvre's filter.
     */
    public final void selectNext() {
        if (getManoeuvreCount() > 0) {
            if (browseIndex < getManoeuvreCount() - 1) {
                ++browseIndex;
            }
            Maneuver manoeuvre = getManoeuvre(browseIndex);
            if (manoeuvre.getManeuver() == -2) {
                ++browseIndex;
            }
            dispatchManoeuvre(listeners, manoeuvre, true);
        }

    }

    /**
     * Browsing stops at the first manoeuvre; a type -2 entry is stepped over only above index 0.
     */
    public final void selectPrevious() {
        if (getManoeuvreCount() > 0) {
            if (browseIndex > 0) {
                --browseIndex;
            }
            Maneuver manoeuvre = getManoeuvre(browseIndex);
            if (browseIndex > 0 && manoeuvre.getManeuver() == -2) {
                --browseIndex;
            }
            dispatchManoeuvre(listeners, manoeuvre, true);
        }

    }

    public final void selectFirst() {
        if (getManoeuvreCount() > 0) {
            browseIndex = 0;
            dispatchManoeuvre(listeners, getManoeuvre(browseIndex), true);
        }

    }

    public final int getVersion() {
        return version;
    }

    /**
     * No route loaded gives 0, which keeps the matching and rejoin index ranges empty.
     */
    private int getRoutePointCount() {
        return routePoints == null ? 0 : routePoints[0].length;
    }

    private int getManoeuvreCount() {
        return manoeuvres == null ? 0 : manoeuvres.size();
    }

    public final Vector getManeuvers() {
        return manoeuvres;
    }

    /**
     * Sum of all manoeuvre distances, including the added start (0) and end records.
     */
    public final int getRouteLength() {
        int length = 0;
        for (int i = 0; i < getManoeuvreCount(); i++) {
            length += getManoeuvre(i).getDistance();
        }
        return length;
    }

    public final int[][] getRoutePoints() {
        return routePoints;
    }

    /**
     * Keeps the points inside the box, the point before each entry and the first point after each
     * exit, with a {0, 0} point between visible runs. simplifyPoints then drops points closer
     * together than precision. An empty points array gives null.
     */
    public final int[][] filterRoute(int[][] points, int minX, int minY, int maxX, int maxY, int precision) {
        if (points == null) {
            return null;
        } else {
            if (finestPrecision == Integer.MIN_VALUE) {
                finestPrecision = precision;
            }

            int pointCount = points[0].length;
            boolean wasOnScreen = false;
            boolean leftScreen = false;
            if (pointCount == 0) {
                return null;
            }
            Vector newRoutePoints = new Vector();

            for (int i = 0; i < pointCount; ++i) {
                int xRoute = points[0][i];
                int yRoute = points[1][i];
                if (xRoute >= minX && yRoute >= minY && xRoute <= maxX && yRoute <= maxY) {
                    if (leftScreen) {
                        // a {0, 0} point separates the visible parts of the route
                        newRoutePoints.addElement(new int[]{0, 0});
                        leftScreen = false;
                    }

                    if (!wasOnScreen) {
                        int prevIndex = i > 0 ? i - 1 : 0;
                        newRoutePoints.addElement(new int[]{points[0][prevIndex], points[1][prevIndex]});
                        newRoutePoints.addElement(new int[]{xRoute, yRoute});
                    }

                    newRoutePoints.addElement(new int[]{xRoute, yRoute});
                    wasOnScreen = true;
                } else if (wasOnScreen) {
                    wasOnScreen = false;
                    leftScreen = true;
                    if (i < points[0].length) {
                        newRoutePoints.addElement(new int[]{xRoute, yRoute});
                    }
                }
            }

            int size = newRoutePoints.size();
            // Nothing in view reuses the last two points kept at the finest precision, so a line
            // can still be drawn.
            if (size == 0) {
                newRoutePoints = this.lastPoints;
            } else if (size > 1) {
                // Only a call at the finest precision seen so far refreshes lastPoints, so coarse
                // views do not replace them.
                if (precision <= finestPrecision) {
                    finestPrecision = precision;
                    lastPoints.removeAllElements();
                    lastPoints.addElement(newRoutePoints.elementAt(size - 2));
                    lastPoints.addElement(newRoutePoints.elementAt(size - 1));
                }

            }

            return simplifyPoints(newRoutePoints, precision);
        }
    }

    /**
     * An index at or past the end, or an empty route, gives {-1, -1}. The index must not be
     * negative.
     */
    private int[] getRoutePoint(int routePointIndex) {
        int pointCount = getRoutePointCount();
        return pointCount <= 0 || routePointIndex >= pointCount ? new int[]{-1, -1} : new int[]{
            routePoints[0][routePointIndex], routePoints[1][routePointIndex]};
    }

    /**
     * The first child's x and y are used as the start x and y. Start-distance
     * counting begins again for the new route.
     */
    public final void setRoute(CompositeProvider route) {
        // Listeners get the route with distance -1 and bearing -1, and clearing newRouteRequested
        // restores dispatchManoeuvre's normal filter.
        dispatchNewRoute(listeners, route, -1.0, -1);
        newRouteRequested = false;
        startX = route.getChildren()[0].x;
        startY = route.getChildren()[0].y;
        startDistance = 0;
        startCount = 0;
        rerouteCount = 0;
    }

    public final void setRouteData(String data) {
        if (data == null) {
            reportError(400, "null");
        } else {
            boolean logAndReturn = false;
            if (data != null && data.indexOf("![Error:") != -1) {
                if (data.toLowerCase().indexOf("limit 'find_route_call' overrun") != -1) {
                    this.reportError(404, data);
                    if (state == 1 || state == 2) {
                        dispatchState(listeners, 3);
                        reset();
                    } else {
                        reportWarning(50, "Navigation not started yet!");
                    }
                } else {
                    reportError(400, data);
                }
                logAndReturn = true;
            }

            if (logAndReturn) {
                return;
            }

            try {
                DelimitedTokenizer tokenizer = new DelimitedTokenizer(data, "\u00a4");
                tokenizer.lookahead();
                tokenizer.setReturnDelims(true);

                int tokenCount = tokenizer.countTokens();
                String[] tokens = new String[tokenCount];
                for (int i = 0; i < tokens.length; ++i) {
                    tokens[i] = tokenizer.nextToken();
                }

                // Data without tokens falls through to the "Incorrect data." report.
                if (tokens.length > 0) {
                    // a new route replaces the manoeuvres of the previous one
                    reset();
                    searchStart = 0;
                    for (int i = 0; i < tokens.length; ++i) {
                        // Parsing stops at the first failing record and reports its number.
                        if (!parseRecord(tokenizer, tokens[i], i)) {
                            reportError(400, "Fields in record nr " + i + " not found");
                            return;
                        }
                    }

                    // The header count, less skipped type 20 records, must equal the parsed list;
                    // with one or no manoeuvres no check or completion happens.
                    if (manoeuvreCount > 1) {
                        if (manoeuvreCount != getManoeuvreCount()) {
                            reportError(400, "Incorrect manoeuvres count!");
                            return;
                        }

                        if (getManoeuvreCount() > 1 && getRoutePointCount() > 1) {
                            Maneuver firstManeuver = this.getManoeuvre(0);
                            if (firstManeuver.getManeuver() != -1) {
                                // the route always begins with a start maneuver at its first point
                                int[] xy = getRoutePoint(0);
                                Maneuver startRecord = new Maneuver();
                                startRecord.x = xy[0];
                                startRecord.y = xy[1];
                                startRecord.setManeuver(-1);
                                startRecord.setDistance(0);
                                startRecord.setStreetName(firstManeuver.getStreetName());
                                startRecord.setNextStreetName(firstManeuver.getNextStreetName());
                                startRecord.setExitNumber(0);
                                startRecord.setDestinationName(firstManeuver.getDestinationName());
                                startRecord.setMinutesFromStart(0);
                                startRecord.setProgress(1);
                                startRecord.setPointIndex(0);
                                manoeuvres.insertElementAt(startRecord, 0);
                            }

                            Maneuver lastManeuver = this.getManoeuvre(this.getManoeuvreCount() - 1);
                            if (lastManeuver.getManeuver() != -5) {
                                // the route always ends with a final maneuver at its last point
                                int[] xy1 = getRoutePoint(getRoutePointCount() - 1);
                                Maneuver endRecord = new Maneuver();
                                endRecord.x = xy1[0];
                                endRecord.y = xy1[1];
                                endRecord.setManeuver(-5);
                                endRecord.setDistance((int) (Geometry.distance(lastManeuver.x, lastManeuver.y, xy1[0], xy1[1])));
                                endRecord.setStreetName("");
                                endRecord.setNextStreetName("");
                                endRecord.setExitNumber(0);
                                endRecord.setDestinationName("");
                                endRecord.setMinutesFromStart(lastManeuver.getMinutesFromStart());
                                endRecord.setProgress(0);
                                endRecord.setPointIndex(getRoutePointCount() - 1);
                                this.manoeuvres.addElement(endRecord);
                            }
                        }

                        // Runs after the start and end records are added, so their distances and
                        // point indexes are included.
                        computeRemainingDistances();
                        markLoopBacks();
                        manoeuvreCount = getManoeuvreCount();
                    }

                    reportWarning(53, "New route loaded successfully!");
                    // A route loaded while waiting for a reroute (state 2) resumes navigation.
                    if (state == 2) {
                        dispatchState(listeners, 1);
                    } else if (state != 0) {
                        reportWarning(50, "Navigation is not paused!");
                    }

                    // A placeholder at the last fix's position is always dispatched, because its
                    // type passes the filter.
                    Maneuver positionMarker = new Maneuver(Integer.MAX_VALUE);
                    positionMarker.x = posX;
                    positionMarker.y = posY;
                    dispatchManoeuvre(listeners, positionMarker, false);
                    return;
                }
            } catch (OutOfMemoryError ooe) {
                this.reportError(402, "Not enough free memory to set route!");
                return;
            } catch (Throwable ex) {
                reportError(400, "Parsing error.");
                return;
            }

            reportError(400, "Incorrect data.");
            return;
        }
    }

    /**
     * Positive distance: keeps the first point and every point at least distance from the last
     * kept one. A {0, 0} gap restarts the anchor after it, and the final point is kept only when
     * both coordinates differ from the anchor. Example with distance 50: (10,10), (30,10),
     * (70,10), (80,10) gives (10,10), (70,10). Zero or negative distance copies the points
     * unchanged.
     */
    private static int[][] simplifyPoints(Vector route, double distance) {
        int[][] routeArray = null;
        if (distance > 0.0) {
            Vector simplified = new Vector();
            int size = route.size();
            int anchorIndex = 0;
            boolean afterGap = false;
            for (int i = 0; i < size; ++i) {
                int[] anchorPoint = (int[]) route.elementAt(anchorIndex); // last kept point
                if (i == 0 || afterGap) {
                    simplified.addElement(new int[]{anchorPoint[0], anchorPoint[1]});
                    afterGap = false;
                } else if (i == size - 1) {
                    int[] currentPoint = (int[]) route.elementAt(i);
                    if (currentPoint[0] != anchorPoint[0] && currentPoint[1] != anchorPoint[1]) {
                        simplified.addElement(new int[]{currentPoint[0], currentPoint[1]});
                    }
                } else if (anchorPoint[0] == 0 && anchorPoint[1] == 0) {
                    if (simplified.size() > 0) {
                        int[] lastPoint = (int[]) simplified.lastElement();
                        if (lastPoint[0] != 0 && lastPoint[1] != 0) {
                            simplified.addElement(new int[]{anchorPoint[0], anchorPoint[1]});
                        }
                    }
                    anchorIndex = i + 1;
                    afterGap = true;
                } else {
                    int[] currentPoint = (int[]) route.elementAt(i + 1);
                    double distToPoint = Geometry.distance(anchorPoint[0], anchorPoint[1], currentPoint[0], currentPoint[1]);
                    if (distToPoint >= distance) {
                        simplified.addElement(new int[]{currentPoint[0], currentPoint[1]});
                        anchorIndex = i + 1;
                    }
                }
            }

            // With a positive distance, an empty result gives null instead of an empty array.
            if (simplified.size() > 0) {
                routeArray = new int[2][simplified.size()];
                for (int j = 0; j < simplified.size(); ++j) {
                    int[] point = (int[]) simplified.elementAt(j);
                    routeArray[0][j] = point[0];
                    routeArray[1][j] = point[1];
                }
            }

            return routeArray;
        } else if (route == null) {
            return null;
        } else {
            routeArray = new int[2][route.size()];
            for (int j = 0; j < route.size(); ++j) {
                int[] point = (int[]) route.elementAt(j);
                routeArray[0][j] = point[0];
                routeArray[1][j] = point[1];
            }

            return routeArray;
        }
    }

    /**
     * Ratio of real to planned time between manoeuvres. The minutes from start give it: 2
     * planned minutes give 120 s, so 150 s actually taken gives 1.25. The result stays 1.0 if
     * either time is not positive.
     */
    private double computeSpeedFactor() {
        double factor = 1.0;
        currentTime = System.currentTimeMillis();
        double elapsed = currentTime - lastUpdateTime;
        double elapsedSeconds = elapsed / 1000.0;
        double expected = getCurrentManoeuvre().getMinutesFromStart() - getManoeuvre(lastSpeedIndex).getMinutesFromStart();
        double expectedSeconds = expected * 60.0;
        // The reference index and time move on each call, so the next factor measures only the
        // stretch after this one.
        lastSpeedIndex = manoeuvreIndex;
        lastUpdateTime = currentTime;
        if (elapsedSeconds > 0.0 && expectedSeconds > 0.0) {
            factor = elapsedSeconds / expectedSeconds;
        }

        return factor;
    }

    /**
     * For a type 24 manoeuvre followed by type 5 more than 100 m before the next, the type 5
     * manoeuvre is flagged as a loop back. The flag is set when its next three route points all lie
     * within 100 m of its route point, and cleared otherwise.
     */
    private void markLoopBacks() {
        int manoeuvreCount = getManoeuvreCount();

        for (int i = 0; i < manoeuvreCount - 1; ++i) {
            int currentManeuver = getManoeuvre(i).getManeuver();
            // Only type 24 followed by type 5, at least three manoeuvres before the end of the
            // list, is considered.
            if (currentManeuver == 24 && i < manoeuvreCount - 3 && getManoeuvre(i + 1).getManeuver() == 5 && getManoeuvre(i + 2).getDistance() - getManoeuvre(i + 1).getDistance() > 100) {
                int manoeuvrePoint = getManoeuvre(i + 1).getPointIndex();
                boolean loopBack = false;
                if (manoeuvrePoint < this.getRoutePointCount() - 3) {
                    loopBack = true;
                    int[] startPoint = getRoutePoint(manoeuvrePoint);
                    for (int i1 = manoeuvrePoint + 1; i1 < manoeuvrePoint + 4; ++i1) {
                        int[] point2 = getRoutePoint(i1);
                        double distBetweenPoints = Geometry.distance(startPoint[0], startPoint[1], point2[0], point2[1]);
                        if (distBetweenPoints > 100) {
                            loopBack = false;
                            break;
                        }
                    }
                }

                getManoeuvre(i + 1).setLoopBack(loopBack);
            }
        }

    }

    private void advanceRoute() {
        if (state != 1) {
            reportWarning(50, "Nawigation not running now!");
        } else {
            // Before minStartDistance is reached, only the first call is swallowed: it dispatches
            // a placeholder and keeps the current manoeuvre. Later calls advance normally.
            if (startDistance < minStartDistance) {
                if (firstAdvance) {
                    firstAdvance = false;
                    dispatchManoeuvre(listeners, new Maneuver(Integer.MAX_VALUE), false);
                    return;
                }
            }

            // The last manoeuvre is never advanced past, so manoeuvreIndex stays within the list.
            if (manoeuvreIndex < getManoeuvreCount() - 1) {
                setManoeuvreState(manoeuvreIndex, 2);
                double routeShare = 0.0;
                if (getManoeuvreCount() > 0) {
                    int remaining = 0;
                    Maneuver targetManoeuvre = getCurrentManoeuvre();
                    if (targetManoeuvre != null) {
                        remaining += targetManoeuvre.getRemainingDistance();
                        remaining += firstDistance == -1
                                ? distToNext : firstDistance;
                    }

                    // Progress in percent of the whole route. The remaining distance is the
                    // distance left after a manoeuvre. For example, first remaining distance 1000,
                    // current remaining distance 200 and 100 m to go give 100 - 30 = 70.
                    routeShare = (double) remaining / getManoeuvre(0).getRemainingDistance();
                }

                routeShare = 100.0 - routeShare * 100.0;
                int progress = (int) (routeShare >= 0.0 ? routeShare : 0.0);
                // speedFactor is recomputed only when progress enters a higher fifth. The first
                // fifth sets the timing reference and keeps the factor at 1.0.
                if (progress < 20) {
                    if (speedBucket < 0) {
                        lastUpdateTime = System.currentTimeMillis();
                        currentTime = 0.0;
                        lastSpeedIndex = 0;
                        getManoeuvre(getManoeuvreCount() - 1);
                    }
                    speedBucket = 0;
                    speedFactor = 1.0;
                } else if (progress >= 20 && progress < 40) {
                    if (speedBucket < 1) {
                        speedFactor = computeSpeedFactor();
                    }
                    speedBucket = 1;
                } else if (progress >= 40 && progress < 60) {
                    if (speedBucket < 2) {
                        speedFactor = computeSpeedFactor();
                    }
                    speedBucket = 2;
                } else if (progress >= 60 && progress < 80) {
                    if (speedBucket < 3) {
                        speedFactor = computeSpeedFactor();
                    }
                    speedBucket = 3;
                } else if (progress >= 80 && progress <= 100) {
                    if (speedBucket < 4) {
                        speedFactor = computeSpeedFactor();
                    }
                    speedBucket = 4;
                }

                double remainingTime = getManoeuvre(getManoeuvreCount() - 1).getMinutesFromStart() - getCurrentManoeuvre().getMinutesFromStart();
                MathUtil.round(remainingTime * 60.0 * speedFactor);

                ++manoeuvreIndex;

                // The new current manoeuvre is set back to upcoming even if it was marked earlier.
                setManoeuvreState(manoeuvreIndex, 0);
                dispatchManoeuvre(this.listeners, getCurrentManoeuvre(), false);
                pendingUpdate = true;
                int maneuver = getCurrentManoeuvre().getManeuver();
                // Status code is 600 plus the manoeuvre type, for example 605 for type 5;
                // placeholder types are not logged.
                if (maneuver != Integer.MIN_VALUE && maneuver != Integer.MAX_VALUE) {
                    this.recordStatus(600 + maneuver);
                }
            }

        }
    }

    /**
     * Projects travelDistance from the last position along bearing and returns {x, y, bearing}. A
     * compass bearing (0 north, clockwise) becomes a math angle of 90 minus bearing. Example:
     * bearing 90 with travelDistance 30 moves x by +30. Bearings outside 0 to 359 are converted
     * without that mapping.
     */
    public final int[] getPredictedPosition() {
        int[] position = {posX, posY, (int) bearing};
        int xn = posX;
        int yn = posY;
        int angleDeg = (int) bearing;
        double distance = travelDistance;

        double angleRad = Math.toRadians(angleDeg);
        if (angleDeg == 0) {
            angleRad = Math.toRadians(90 + angleDeg);
        } else if (angleDeg > 0 && angleDeg < 90) {
            angleRad = Math.toRadians(90 - angleDeg);
        } else if (angleDeg >= 90 && angleDeg < 180) {
            angleRad = Math.toRadians(90 - angleDeg);
        } else if (angleDeg == 180) {
            angleRad = Math.toRadians(90 + angleDeg);
        } else if (angleDeg > 180 && angleDeg < 270) {
            angleRad = Math.toRadians(90 - angleDeg);
        } else if (angleDeg == 270) {
            angleRad = Math.toRadians(angleDeg - 90);
        } else if (angleDeg > 270 && angleDeg < 360) {
            angleRad = Math.toRadians(90 - angleDeg);
        }

        double xEst = distance * Math.cos(angleRad);
        double yEst = distance * Math.sin(angleRad);
        position[0] = (int) MathUtil.round(xn + xEst);
        position[1] = (int) MathUtil.round(yn + yEst);
        return position;
    }

    /**
     * Full entries become "type,seconds,value" and short ones "seconds,status", all in one
     * comma-joined list. Example: type 11 value 250 logged 2000 ms after the base gives
     * "11,2,250".
     */
    private String buildEventString(Vector events, boolean fullInfo) {
        StringBuffer sb = new StringBuffer();
        if (events != null) {
            long seconds = 0L;

            long now = System.currentTimeMillis();

            // event times are relative to the first logged sample, or to now if none was logged yet
            long baseTime = logBaseTime == 0L ? now : logBaseTime;

            for (int i = 0; i < events.size(); ++i) {
                long[] event = (long[]) events.elementAt(i);
                seconds = toSeconds(event[0] - baseTime);
                if (fullInfo) {
                    sb.append(event[1]).append(",").append(seconds).append(",").append(event[2]);
                } else {
                    sb.append(seconds).append(",").append(event[1]);
                }

                if (i < events.size() - 1) {
                    sb.append(",");
                }
            }
        }

        return sb.toString();

    }

    /**
     * The first sample goes verbatim into firstSample. Each later sample adds four deltas against
     * the previous one, in field order, each encoded with encodeSignedValue. A field that is not a
     * number throws.
     */
    private String encodeSampleLog(String log, boolean fullInfo) {
        if (log != null && log.length() > 0) {
            StringBuffer sb = new StringBuffer();
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(log, ",");
            tokenizer.lookahead();
            tokenizer.setReturnDelims(true);

            int tokenCount = tokenizer.countTokens();
            String[] tokens = new String[tokenCount];
            for (int i = 0; i < tokens.length; ++i) {
                tokens[i] = tokenizer.nextToken();
            }

            String[] event;
            int x = 0;
            int y = 0;
            long time = 0L;
            int bearing = 0;

            int prevX = 0;
            int prevY = 0;
            long prevTime = 0L;
            int prevBearing = 0;

            int deltaX = 0;
            int deltaY = 0;
            int deltaTime = 0;
            int deltaBearing = 0;

            int eventCount = tokens.length;
            for (int k = 0; k < eventCount; ++k) {

                // split event data to fields
                tokenizer = new DelimitedTokenizer(tokens[k], " ");
                tokenizer.lookahead();
                tokenizer.setReturnDelims(true);
                event = tokenizer.allTokens();

                x = Integer.parseInt(event[0]);
                y = Integer.parseInt(event[1]);
                time = Long.parseLong(event[2]);
                bearing = Integer.parseInt(event[3]);

                // Only fullInfo stores the first sample and its reference values. Without it, the
                // first delta of the second sample is taken from zero.
                if (k == 0) {
                    if (fullInfo) {
                        firstSample = "";
                        this.firstSample += x;
                        this.firstSample += ",";
                        this.firstSample += y;
                        this.firstSample += ",";
                        this.firstSample += time;
                        this.firstSample += ",";
                        this.firstSample += bearing;

                        prevX = x;
                        prevY = y;
                        prevTime = time;
                        prevBearing = bearing;
                    }
                    continue;
                }

                // calculate diff values
                deltaX = x - prevX;
                deltaY = y - prevY;
                // Time deltas are in seconds, since samples store seconds, and are truncated to
                // int.
                deltaTime = (int) (time - prevTime);
                deltaBearing = bearing - prevBearing;

                prevX = x;
                prevY = y;
                prevTime = time;
                prevBearing = bearing;

                sb
                        .append(encodeSignedValue(deltaX))
                        .append(encodeSignedValue(deltaY))
                        .append(encodeSignedValue(deltaTime))
                        .append(encodeSignedValue(deltaBearing));
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Done only once. Later calls keep the buffered samples.
     */
    private void initSampleBuffer() {
        if (pendingSamples == null) {
            pendingSamples = new long[4][2];
            for (int i = 0; i < pendingSamples[0].length; ++i) {
                pendingSamples[0][i] = -1L;
                pendingSamples[1][i] = -1L;
                pendingSamples[2][i] = -1L;
                pendingSamples[3][i] = -1L;
            }
        }
    }

    /**
     * Entries are space-separated fields joined by commas, the format encodeSampleLog parses.
     */
    private void appendSample(int x, int y, long time, int bearing) {
        synchronized (sampleLog) {
            if (sampleLog.length() > 0) {
                sampleLog.append(",");
            }
            sampleLog.append(x).append(" ").append(y).append(" ").append(time).append(" ").append(bearing);
        }
    }

    // encodes a signed value in the encoded polyline format
    private static String encodeSignedValue(int value) {
        // Example: -3 shifts to -6, which inverts to 5, giving the single character 68. 17 shifts
        // to 34, giving 97 for its low five bits with the continuation bit set, then 64 for the
        // remaining 1.
        int encoded = value << 1;
        if (value < 0) {
            encoded = ~encoded;
        }

        StringBuffer sb = new StringBuffer();
        while (encoded >= 32) {
            sb.append((char) ((0x20 | encoded & 0x1f) + 63));
            encoded >>= 5;
        }
        sb.append((char) (encoded + 63));

        return sb.toString();
    }

    /**
     * For an upcoming manoeuvre the projected travelDistance is subtracted, unless that would go
     * below zero. Example: raw 100 with travel 30 gives 70, and raw 25 gives 25. A reached
     * manoeuvre gets the raw distance.
     */
    private double getDistance(int x1, int y1, int x2, int y2, boolean laneChange) {
        double distance = Geometry.distance(x1, y1, x2, y2);
        if (travelDistance > 0.0) {
            double adjustedDistance = distance - travelDistance;
            if (getCurrentManoeuvre().getProgress() == 1) {
                adjustedDistance = distance;
            }

            return adjustedDistance < 0.0 ? distance : adjustedDistance;
        } else {
            return distance;
        }
    }

    /**
     * Compares the heading with the bearing toward the current manoeuvre, using tolerance as the
     * angle limit in degrees.
     */
    private boolean isHeadingToManoeuvre(int x, int y, int tolerance) {
        double heading = this.bearing;
        double bearingToManoeuvre = Geometry.angleBetween(
                x, y, getCurrentManoeuvre().x, getCurrentManoeuvre().y);
        return isAngleWithin(heading, bearingToManoeuvre, tolerance);
    }

    /**
     * The remaining distance of manoeuvre i is the sum of the distances of manoeuvres i+1 up to the
     * second to last; the last one's distance is not included. The last manoeuvre keeps the
     * remaining distance it had.
     */
    private void computeRemainingDistances() {
        int totalDistance = 0;
        int manoeuvreCount = getManoeuvreCount();

        for (int i = 0; i < manoeuvreCount - 1; ++i) {
            totalDistance = 0;

            for (int j = i + 1; j < manoeuvreCount - 1; ++j) {
                totalDistance += getManoeuvre(j).getDistance();
            }

            getManoeuvre(i).setRemainingDistance(totalDistance);
        }

    }

    /**
     * Clears route and matching state for a new or a removed route. The navigation state, start and total
     * distances, listeners and logs are kept.
     */
    public final void reset() {
        version = 0;
        manoeuvreIndex = 0;
        browseIndex = 0;
        passedIndex = -1;
        manoeuvres.removeAllElements();
        manoeuvres = null;
        manoeuvres = new Vector();
        currentIndex = 0;
        routePoints = null;
        lastX = 0;
        lastY = 0;
        pendingUpdate = false;
        lastMode = -1;
        lastCount = -1;
        speedBucket = -1;
        distToNext = 0;
        segmentDistance = 0.0;
        distanceToRoute = 0.0;
        legLength = 0.0;
        distanceToNext = 0.0;
        lastTime = null;
        prevX = 0;
        prevY = 0;
        sampleIndex = 0;
        routeInfo = null;
        rejoinTried = false;
        seekCount = 0;
        nearCount = 0;
        distanceHistory = null;
        seekMinimum = -1.0;
        seekBaseline = 0.0;
        firstDistance = -1;
        carDistance = 0;
        lastReason = 0;
        // Starting the clock here makes the first speed factor cover time since the route was
        // loaded.
        lastUpdateTime = System.currentTimeMillis();
        currentTime = 0.0;
        speedFactor = 1.0;
        fastWarned = false;
        slowWarned = false;
        lastSpeedIndex = 0;
        lastSpeedIndex = 0;
        finestPrecision = Integer.MIN_VALUE;
        firstAdvance = true;
    }

    private Maneuver getCurrentManoeuvre() {
        return getManoeuvre(manoeuvreIndex);
    }

    /**
     * At the last manoeuvre, or with only one, the current manoeuvre is returned, so
     * segmentDistance becomes 0.
     */
    private Maneuver getNextManoeuvre() {
        if (manoeuvreIndex == 0) {
            return getManoeuvreCount() == 1
                    ? getCurrentManoeuvre() : getManoeuvre(manoeuvreIndex + 1);
        } else {
            return manoeuvreIndex == getManoeuvreCount() - 1 ? this.getCurrentManoeuvre()
                    : this.getManoeuvre(manoeuvreIndex + 1);
        }
    }

    private boolean isSameHeading(double firstBearing, double secondBearing) {
        return isAngleWithin(firstBearing, secondBearing, this.headingTolerance);
    }

    /**
     * Angles below 0 or above 359 get quadrant 0 and fall into the plain difference rule of
     * isAngleWithin.
     */
    private static int getQuadrant(double angle) {
        int quadrant = 0;
        if (angle >= 0.0 && angle <= 90.0) {
            quadrant = 1;
        } else if (angle > 90.0 && angle <= 180.0) {
            quadrant = 2;
        } else if (angle > 180.0 && angle <= 270.0) {
            quadrant = 3;
        } else if (angle > 270.0 && angle <= 359.0) {
            quadrant = 4;
        }

        return quadrant;
    }

    /**
     * Angles in the first and fourth quadrants are compared across north. Example: 350 and 10
     * differ by 360 - 350 + 10 = 20. All other pairs use the plain absolute difference.
     */
    private boolean isAngleWithin(double a, double b, double limit) {
        int qA = getQuadrant(a);
        int qB = getQuadrant(b);
        if (qA == qB) {
            if (Math.abs(a - b) <= limit) {
                return true;
            }
        } else if (qA == 1 && qB == 4 || qB == 1 && qA == 4) {
            // the angles lie on both sides of north
            double difference;
            if (qA == 4) {
                difference = 360.0 - a + b;
            } else {
                difference = 360.0 - b + a;
            }
            if (difference <= limit) {
                return true;
            }
        } else {
            if (Math.abs(a - b) <= limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks every manoeuvre before toIndex as passed, which leaves passedIndex at toIndex - 1.
     * Calling again with the same toIndex does nothing.
     */
    private void markPassed(int fromIndex, int toIndex, int passedState) {
        if (lastMode != 0 || lastCount != toIndex) {
            lastMode = 0;
            lastCount = toIndex;
            if (toIndex >= 0) {
                for (int i = 0; i < toIndex; ++i) {
                    setManoeuvreState(i, 2);
                }
            }
        }
    }

    /**
     * Finds the first manoeuvre after passedIndex whose route point lies between fromPoint and the
     * end. Example: passedIndex 2 and fromPoint 40 return the first of manoeuvres 3 onward with
     * point 40 or later, or -1 if there is none.
     */
    private int findNextIndex(int fromPoint) {
        int nextIndex = -1;
        int startFrom = passedIndex == -1 ? 0 : passedIndex + 1;
        int routePointCount = getRoutePointCount();
        int manoeuvreCount = getManoeuvreCount();

        for (int l = startFrom; l < manoeuvreCount; ++l) {
            int manoeuvrePoint = getManoeuvre(l).getPointIndex();
            for (int i = fromPoint; i < routePointCount; ++i) {
                if (i == manoeuvrePoint) {
                    nextIndex = l;
                    break;
                }
            }

            if (nextIndex != -1) {
                return nextIndex;
            }
        }

        return nextIndex;
    }

    /**
     * For a reached manoeuvre, this gives its route point only when it is closer than
     * approachDistance. Otherwise it is the closest route point in the range. When matching, a
     * point whose leg is further than approachDistance from the position gives -1.
     */
    private int findNearestIndex(int x, int y, int fromIndex, int toIndex, boolean matching) {
        int routeIndex = -1;
        if (matching && getCurrentManoeuvre().getProgress() == 1) {
            int manoeuvrePoint = getCurrentManoeuvre().getPointIndex();
            return manoeuvrePoint != -1 && this.distToNext < approachDistance
                    ? manoeuvrePoint : -1;
        } else {
            double minDistance = -1.0;
            for (int i = fromIndex; i <= toIndex; ++i) {
                double distance = Geometry.distance(x, y, routePoints[0][i], routePoints[1][i]);
                if (distance < minDistance || minDistance == -1.0) {
                    routeIndex = i;
                    minDistance = distance;
                }
            }

            // The leg check is skipped for the last route point.
            if (matching && routeIndex != -1 && routeIndex < getRoutePointCount() - 1) {
                int secondPointIndex;
                // Close to the start (carDistance under 100 while on point 0), matching is pinned
                // to point 0.
                if (this.currentIndex == 0 && carDistance < 100) {
                    routeIndex = 0;
                }
                // The leg is the one ahead from point 0 and otherwise the one behind. Within 200
                // of the last passed manoeuvre it is again the one ahead.
                secondPointIndex = routeIndex == 0 ? routeIndex + 1 : routeIndex - 1;
                if (routeIndex > 0 && this.passedIndex >= 0) {
                    int xManeuver = this.getManoeuvre(passedIndex).x;
                    int yManeuver = this.getManoeuvre(passedIndex).y;
                    int distToLastManeuver = (int) Geometry.distance(x, y, xManeuver, yManeuver);
                    if (distToLastManeuver < 200) {
                        secondPointIndex = routeIndex + 1;
                    }
                }
                int distToRoutePoint = (int) Geometry.distanceToLine(x, y, routePoints[0][routeIndex],
                        routePoints[1][routeIndex], routePoints[0][secondPointIndex],
                        routePoints[1][secondPointIndex]);

                if (distToRoutePoint > this.approachDistance) {
                    routeIndex = -1;
                }
            }
            return routeIndex;
        }
    }

    /**
     * Straight distance between two route points; an index past the end yields the {-1, -1} point.
     */
    private double getSegmentDistance(int startIndex, int endIndex) {
        int startPoint[] = getRoutePoint(startIndex);
        int endPoint[] = getRoutePoint(endIndex);
        return Geometry.distance(startPoint[0], startPoint[1],
                endPoint[0], endPoint[1]);
    }

    /**
     * Out-of-range indexes are ignored. Marking a manoeuvre passed also makes it the last passed
     * index.
     */
    private void setManoeuvreState(int index, int state) {
        int manoeuvreCount = getManoeuvreCount();
        if (manoeuvreCount > 0 && index < manoeuvreCount) {
            getManoeuvre(index).setProgress(state);
            if (state == 2) {
                passedIndex = index;
            }
        }
    }

    private boolean parseRecord(DelimitedTokenizer stok, String record, int recordIndex) {
        try {
            String[] fields;
            switch (recordIndex) {
                case 0:
                    stok = new DelimitedTokenizer(record, "\u00a6");
                    stok.lookahead();
                    stok.setReturnDelims(true);

                    int tokenCount = stok.countTokens();
                    fields = new String[tokenCount];
                    for (int i = 0; i < fields.length; ++i) {
                        fields[i] = stok.nextToken();
                    }

                    if (fields.length == 7) {
                        Integer.parseInt(fields[0]);
                        version = Integer.parseInt(fields[1]);
                        Integer.parseInt(fields[2]);
                        Integer.parseInt(fields[3]);
                        String points = fields[4];
                        routePoints = null;

                        points = (points == null ? "" : points);

                        // the route geometry is an encoded polyline of coordinate deltas
                        String dec = "";
                        if (points != null && points.length() != 0) {
                            // Each coordinate is a varint of 5-bit chunks with a +63 offset and
                            // 0x20 as the continuation bit. Its low bit holds the sign, and values
                            // add up as deltas. Example: "A" decodes to +1 and "@" to -1.
                            int len = points.length(), index = 0;
                            int lat = 0;
                            int lng = 0;
                            while (index < len) {
                                if (dec.length() > 0) {
                                    dec += ",";
                                }

                                int b, shift = 0, result = 0;
                                do {
                                    b = points.charAt(index++) - 63;
                                    result |= (b & 0x1f) << shift;
                                    shift += 5;
                                } while (b >= 0x20);
                                int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                                lat += dlat;

                                shift = 0;
                                result = 0;
                                do {
                                    b = points.charAt(index++) - 63;
                                    result |= (b & 0x1f) << shift;
                                    shift += 5;
                                } while (b >= 0x20);
                                int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                                lng += dlng;

                                dec += (lat + "," + lng);
                            }
                        }

                        DelimitedTokenizer pointTokenizer = new DelimitedTokenizer(dec, ",");
                        pointTokenizer.lookahead();
                        pointTokenizer.setReturnDelims(true);

                        int pointCount = pointTokenizer.countTokens();
                        // Decoded values come in x,y pairs, giving one route point per pair.
                        routePoints = new int[2][pointCount / 2];
                        for (int j = 0; j < pointCount / 2; ++j) {
                            routePoints[0][j] = Integer.parseInt(pointTokenizer.nextToken());
                            routePoints[1][j] = Integer.parseInt(pointTokenizer.nextToken());
                        }

                        parseIntArray(stok, fields[5]);
                        this.manoeuvreCount = Integer.parseInt(fields[6]);
                    } else {
                        return false;
                    }
                    break;
                default:
                    this.parseManoeuvre(stok, record);
            }

            return true;
        } catch (Throwable protocolEx) {
            return false;
        }
    }

    private static int[] parseIntArray(DelimitedTokenizer tokenizer, String array) {
        tokenizer = new DelimitedTokenizer(array, ",");
        tokenizer.lookahead();
        tokenizer.setReturnDelims(true);
        int count = tokenizer.countTokens();
        int[] values = new int[count];

        for (int i = 0; i < values.length; ++i) {
            values[i] = Integer.parseInt(tokenizer.nextToken());
        }

        return values;
    }

    /**
     * A manoeuvre record needs exactly 9 fields: x, y, type, distance, street, next street, exit
     * (empty means 0), destination and minutes from start. A type 20 record is dropped and the
     * expected count lowered to match.
     */
    private boolean parseManoeuvre(DelimitedTokenizer tokenizer, String data) {
        tokenizer = new DelimitedTokenizer(data, "\u00a6");
        tokenizer.lookahead();
        tokenizer.setReturnDelims(true);

        int tokenCount = tokenizer.countTokens();
        String[] tokens = new String[tokenCount];
        for (int i = 0; i < tokens.length; ++i) {
            tokens[i] = tokenizer.nextToken();
        }

        Maneuver manoeuvre = null;
        if (tokens.length == 9) {
            manoeuvre = new Maneuver();
            manoeuvre.x = Integer.parseInt(tokens[0]);
            manoeuvre.y = Integer.parseInt(tokens[1]);
            manoeuvre.setManeuver(Integer.parseInt(tokens[2]));
            manoeuvre.setDistance(Integer.parseInt(tokens[3]));
            manoeuvre.setStreetName(tokens[4]);
            manoeuvre.setNextStreetName(tokens[5]);
            manoeuvre.setExitNumber(Integer.parseInt(tokens[6].length() == 0 ? "0" : tokens[6]));
            manoeuvre.setDestinationName(tokens[7]);
            manoeuvre.setMinutesFromStart(Integer.parseInt(tokens[8]));

            manoeuvre.setProgress(0);
            // The search starts at the previous manoeuvre's point, so manoeuvre points never go
            // backwards. -1 is stored when no point is found.
            int index = this.findNearestIndex(manoeuvre.x, manoeuvre.y, this.searchStart, getRoutePointCount() - 1, false);
            if (index != -1) {
                this.searchStart = index;
            }

            manoeuvre.setPointIndex(index);
        }

        if (manoeuvre != null) {
            if (manoeuvre.getManeuver() != 20) {
                this.manoeuvres.addElement(manoeuvre);
            } else {
                --manoeuvreCount;
            }
            return true;
        } else {
            reportError(400, "Invalid manoeuvre data!");
            return false;
        }
    }

    private void dispatchManoeuvre(Vector listeners, Maneuver manoeuvre, boolean forceUpdate) {
        if (manoeuvre == null) {
            return;
        }

        // Regular manoeuvres reach listeners only once fastWarned is set, during a reroute, or
        // when forced by browsing; the Integer placeholder types always pass. An exception stops
        // delivery to the remaining listeners and is reported as 407.
        if (newRouteRequested || (!newRouteRequested && fastWarned) || manoeuvre.getManeuver() == Integer.MIN_VALUE || manoeuvre.getManeuver() == Integer.MAX_VALUE || forceUpdate) {
            try {
                for (Enumeration elementsEnum = listeners.elements(); elementsEnum.hasMoreElements();) {
                    MapCanvas mapCanvas = (MapCanvas) elementsEnum.nextElement();
                    mapCanvas.setManeuver(manoeuvre);
                }
            } catch (Throwable ex) {
                this.reportError(407, "navigatorCommand: " + ex.getMessage());
            }
        }
    }

    private void dispatchNewRoute(Vector listeners, CompositeProvider startAndEndLocations, double distanceToRoute, int bearing) {
        try {
            for (Enumeration elementsEnum = listeners.elements(); elementsEnum.hasMoreElements();) {
                MapCanvas mapCanvas = (MapCanvas) elementsEnum.nextElement();
                // Each listener is asked to find a route through the given stops, starting from
                // the given bearing.
                mapCanvas.findRoute(
                        startAndEndLocations, bearing);
            }
        } catch (Throwable ex) {
            this.reportError(407, "navigatorNewRouteNeeded: " + ex.getMessage());
        }

    }

    private void dispatchState(Vector listeners, int state) {
        try {
            // The state is changed before the listeners are walked, so it holds even if that walk
            // fails.
            this.state = state;
            for (Enumeration elementsEnum = listeners.elements(); elementsEnum.hasMoreElements();) {
                elementsEnum.nextElement();
            }
        } catch (Throwable ex) {
            this.reportError(407, "navigatorStateChanged: " + ex.getMessage());
        }

    }

    private void reportError(int errCode, String errMessage) {
        try {
            Enumeration elementsEnum = listeners.elements();
            while (elementsEnum.hasMoreElements()) {
                elementsEnum.nextElement();
            }
            // The error code enters the status log and appears under "sp" in the next
            // takeRecordedLog.
            recordStatus(errCode);
        } catch (Throwable ex) {
            // failures while reporting are ignored
        }
    }

    private void reportWarning(int errCode, String errMessage) {
        try {
            for (Enumeration elementsEnum = listeners.elements(); elementsEnum.hasMoreElements();) {
                elementsEnum.nextElement();
            }
        } catch (Throwable ex) {
            // A failure here is passed to reportError as code 407.
            reportError(407, "navigatorWarning: " + ex.getMessage());
        }
    }
}
