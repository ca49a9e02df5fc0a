/*
 * Moves one vehicle's map marker between position reports. Each report enters through update.
 * Update either snaps the marker to the reported point or, when the tracker places the report on
 * its route path, fits a speed ramp in applyUpdate so the drawn position drifts onto the reported
 * one over about eight seconds. A TimeAnimator then calls onTimeUpdate on each frame, which thins
 * frames by frameSkip, refreshes the fade and walks the path in updatePosition using offsetAt. Map
 * bearing, animation mode and the frame-skip floor are static and shared by every instance.
 */
package ua.in.citybus.model;

import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;

import androidx.core.math.MathUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import com.google.maps.android.SphericalUtil;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;

public class BusMarker implements TimeAnimator.TimeListener
{
    public static int smallOffset = 150;
    /**
     * Largest gap in metres between drawn and reported position that applyUpdate corrects by
     * ramping; a larger error is zeroed, so the marker jumps to the reported distance.
     */
    public static int maxPositionError = 300;
    /**
     * Age in ms over which updateAlpha fades the marker.
     */
    public static float fadeWindowMs = 150000;

    private static int minFrameSkip;
    private static int mapBearing;
    /**
     * 0 snaps the marker to each report and 2 animates every frame; other values place the marker
     * once per report through refresh.
     */
    private static int animationMode = 2;
    private final VehicleTracker trip;
    /**
     * Frames since the last drawn frame; compared with frameSkip in onTimeUpdate and reset to 0 on
     * each drawn frame.
     */
    private int frameCounter = 0;
    private Bitmap icon;
    private LatLng position;
    private Marker marker;
    public boolean selected = false;
    private boolean paused = false;
    /**
     * True until a report is placed on the path; while true, onTimeUpdate copies the tracker's
     * position instead of walking the path.
     */
    private boolean stationary = true;
    /**
     * Path point index of the drawn position, -1 when unknown; applyUpdate measures an error only
     * when it is set.
     */
    private int segmentIndex = -1;
    /**
     * Metres past the start point of segmentIndex's segment.
     */
    private double segmentOffset;
    private double speed;
    private long lastUpdateMs;
    private long nowMs;
    /**
     * Signed metres by which the report is ahead of the drawn position; the ramp in offsetAt
     * absorbs it by the end of rampSeconds.
     */
    private double positionError;
    private double startSpeed;
    private double endSpeed;
    /**
     * Ramp length in seconds; 1000 marks a ramp with zero speed that never finishes.
     */
    private double rampSeconds = 8.f;
    private long lastFadeMs = 0;
    private TimeAnimator animator;

    BusMarker(VehicleTracker trip)
    {
        this.trip = trip;
    }

    private void startAnimation()
    {
        // Restarting the fade clock delays the next unforced alpha update by 2500 ms.
        lastFadeMs = MapUtils.currentTimeMillis();
        if(animator != null && !animator.isStarted()) animator.start();
        resume();
    }

    private void updatePosition()
    {
        nowMs = MapUtils.currentTimeMillis();

        RoutePath path = trip.getPath();
        int index = trip.getLastStopIndex();

        // Seconds since the last report, turned by offsetAt into metres moved along the ramp.
        double delta = (nowMs - lastUpdateMs) / 1000.d;
        delta = offsetAt(delta);
        // Distance past the last matched stop that the report implied at lastUpdateMs, with the
        // error taken out; offsetAt adds it back as the ramp ends.
        double distance = trip.getLastDistance() + speed * (lastUpdateMs - trip.getAdjustedTime()) * 0.001 - positionError;

        distance += delta;

        // A negative distance walks back over previous segments, adding each length until the
        // position falls inside one.
        while (distance < 0)
        {
            index = path.previousIndex(index);
            delta = path.getPoint(index).getSegmentLength();
            distance += delta;
        }

        // Then forward: each segment shorter than the remaining distance is consumed. Reaching
        // index 0 means the path wrapped, so the walk stops there.
        while (path.getPoint(index).getSegmentLength() < distance)
        {
            delta = path.getPoint(index).getSegmentLength();
            distance -= delta;
            index = path.nextIndex(index);
            if (index == 0) break;
        }

        LatLng pos;
        // A wrap to index 0 from a stop in the second half of the path holds the marker on the
        // path's first point.
        if(index == 0 && trip.getLastStopIndex() > path.size()/2)
        {
            segmentIndex = 0;
            segmentOffset = 0.f;
            pos = path.getPoint(index).getPosition();
        }
        else
        {
            segmentIndex = index;
            PathPoint point = path.getPoint(index);
            segmentOffset = distance;
            pos = SphericalUtil.computeOffset(point.getPosition(), distance, point.getBearing());
        }
        position = pos;

        if(marker != null)marker.setPosition(position);
    }

    private void updateAlpha(boolean force)
    {
        long curTimeMs = MapUtils.currentTimeMillis();

        // Unforced calls are throttled to one per 2500 ms.
        if (!force && curTimeMs - lastFadeMs <= 2500) return;
        lastFadeMs = curTimeMs;

        // Mode 0 measures age from the adjusted time, other modes from the tracker's last time.
        long diffMs = MapUtils.currentTimeMillis() - (animationMode == 0 ? trip.getAdjustedTime() : trip.getLastTime());

        // With fadeWindowMs 150000, age 0 gives 1.15, clamped to 1. Age 75000 gives 0.65, and age
        // 135000 or more hits the 0.25 floor.
        if(marker != null)marker.setAlpha(MathUtils.clamp(1.15f - diffMs / fadeWindowMs, 0.25f, 1.f));
    }

    private void pause()
    {
        paused = true;
    }

    private void resume()
    {
        paused = false;
    }

    // find ramp equation for moving between points
    private void applyUpdate(Vehicle vehicle)
    {
        double dt = (nowMs - lastUpdateMs) / 1000.0;
        // If the previous ramp is still running, the new one starts from its current speed so
        // speed stays continuous; a finished or endless ramp starts from the plain speed.
        startSpeed = dt < rampSeconds && rampSeconds < 1000 ? speedAt(dt) : speed;

        speed = cubeRoot(vehicle.getSpeedMetersPerSecond());

        if(isAnimating() && segmentIndex > -1)
        {
            lastUpdateMs = nowMs;
            // dj carries the reported distance forward from the report's timestamp to now.
            double dj = speed * 0.001 * (lastUpdateMs - vehicle.getTimeMs());
            RoutePath path = trip.getPath();
            double distance = trip.getLastDistance() + path.getPoint(trip.getLastStopIndex()).getCumulativeDistance() + dj;
            double nDistance = path.getPoint(segmentIndex).getCumulativeDistance() + segmentOffset;
            double delta = distance - nDistance;

            // The shorter way round a closed path is used: with a 10000 m path, a delta of 9000
            // becomes -1000.
            positionError = Math.abs(delta) <= path.getLength() / 2.0 ? delta : delta - Math.signum(delta) * path.getLength();
        }
        else
        {
            positionError = 0;
            lastUpdateMs = nowMs;
            startSpeed = speed;
        }

        if(Math.abs(positionError) > maxPositionError)
        {
            positionError = 0;
            startSpeed = speed;
        }

        // endSpeed makes the ramp pieces in offsetAt meet at t = 7: (startSpeed+endSpeed)/2 +
        // 6*endSpeed + (endSpeed+speed)/2 equals 8*speed + error. Example: speed 10, startSpeed 10
        // and error 70 give (80 + 70 - 10) / 7 = 20.
        endSpeed = (speed * 8.0 + positionError - (startSpeed + speed) * 0.5) * (1.0 / 7.0);

        if(endSpeed < 0)
        {
            endSpeed = 0;
            // A negative endSpeed is held at 0, and the ramp length is chosen so speed *
            // rampSeconds + error equals (startSpeed + speed) / 2; speed 0 gives the 1000 s
            // sentinel.
            rampSeconds = speed == 0 ? 1000 : ((startSpeed + speed) * 0.5 - positionError) / speed;
        }
        else
        {
            rampSeconds = 8;
        }

    }

    private void refresh()
    {
        updatePosition();
        redrawIcon();
    }

    void attachMarker(Marker marker)
    {
        this.marker = marker;
        marker.setVisible(visible);
        // Creates the animator on first attach and starts it if already tracking in mode 2.
        initAnimator();
    }

    private void applyVehicle(Vehicle vehicle)
    {
        trip.update(vehicle);
        if(marker != null)
        {
            marker.setPosition(vehicle.getPosition());
            redrawIcon();
        }
    }

    /**
     * Metres moved t seconds after the report: one second of linear change from startSpeed to
     * endSpeed, endSpeed until the last second, one second blending to speed, then speed plus the
     * full error.
     */
    private double offsetAt(double t)
    {
        if (t >= rampSeconds)
        {
            // offset = v * t + error
            return speed * t + positionError;
        }
        if (t > rampSeconds - 1)
        {
            // last second of the ramp: blend from the ramp speed to the target speed
            double remaining = rampSeconds - t;
            double mu = (endSpeed - speed) * remaining / 1 + speed;
            return rampSeconds * speed + positionError - (mu + speed) * 0.5 * remaining;
        }
        else if (t >= 1)
        {
            // offset = M + v * (t - 1)
            return 0.5 * (startSpeed + endSpeed) * 1 + endSpeed * (t - 1);
        }
        else
        {
            double mu = startSpeed + (t / 1) * (endSpeed - startSpeed);
            return t * (startSpeed + mu) * 0.5;
        }
    }

    /**
     * Speed on the same piecewise ramp that offsetAt sums; applyUpdate uses it to start a new ramp
     * from mid-ramp.
     */
    private double speedAt(double t)
    {
        if(t < 1) return startSpeed + (t / 1) * (endSpeed - startSpeed);
        else if(t > rampSeconds - 1)
        {
            if(t >= rampSeconds) return speed;
            else return endSpeed + ((t - (rampSeconds - 1)) / 1) * (speed - endSpeed);
        }
        else return endSpeed;
    }

    public static int getMapBearing() { return mapBearing; }

    /**
     * Truncates to whole degrees and returns true only when the degree changes, so fractional
     * bearing steps cause no redraw.
     */
    static boolean setMapBearing(float value)
    {
        int intValue = (int) value;
        if (mapBearing == intValue) return false;

        mapBearing = intValue;
        return true;
    }

    public static void setMinFrameSkip(int minFrameSkip)
    {
        BusMarker.minFrameSkip = minFrameSkip;
    }

    private double cubeRoot(double x) { return Math.pow(x * 18.0625, 1.0 / 3.0); }

    void removeMarker()
    {
        // The animator is kept, so a later attachMarker reuses it.
        pauseAnimation();
        if(marker != null)
        {
            marker.remove();
            marker = null;
        }
    }

    void redrawIcon()
    {
        if(marker == null) return;

        Bitmap newIcon;
        Route route = trip.getRoute();

        // Without a heading and not moving: the plain icon is used, tinted only when
        // selected.
        if (!trip.hasHeading() && trip.getSpeed() <= 0)
        {
            newIcon = selected ? IconFactory.tintIcon(icon, route.getColor()) : icon;
        }
        else
        {
            // Heading is drawn relative to the map bearing; 30 is passed when the tracker has no
            // speed.
            newIcon = IconFactory.decorateIcon(
                icon,
                route.getColor(),
                trip.getHeading() - mapBearing,
                trip.hasSpeed() ? trip.getSpeed() : 30,
                selected,
                false
            );
        }

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(newIcon));
        // Only a bitmap built here is recycled after it is handed to the marker; the base icon
        // belongs to the manager's cache.
        if (!newIcon.equals(icon)){
            newIcon.recycle();
        }
        // Forced so the new icon gets the current fade at once.
        updateAlpha(true);
    }

    void pauseAnimation()
    {
        pause();
        if(isAnimating())
        {
            animator.cancel();
        }
    }

    public VehicleTracker getTrip()
    {
        return trip;
    }

    Marker getMarker()
    {
        return marker;
    }
    private int frameSkip = 0;
    private boolean visible = true;

    public static void setAnimationMode(int mode)
    {
        BusMarker.animationMode = mode;
    }

    boolean shouldRemove(ArrayList<Long> routeIds, boolean markersVisible, boolean inBounds, boolean force, int timeFilterThresholdMs)
    {
        Route route = getTrip().getRoute();
        boolean contains = routeIds.contains(route.getId());
        boolean shown = markersVisible && inBounds;
        boolean expired = MapUtils.currentTimeMillis() - getTrip().getAdjustedTime() > timeFilterThresholdMs;

        // Removed when its route left routeIds and it is not shown, or when forced and older than
        // the threshold. A marker on a dropped route that is still in view at a tracking zoom
        // stays until it expires.
        return !contains && !shown || force && expired;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime)
    {
        // skip rendering while paused once a position is known
        if(paused && position != null){
            return;
        }

        // With frameSkip 2 the counter reads 0 and 1 on skipped frames and 2 on the drawn one, so
        // every third frame is drawn.
        if (frameSkip > frameCounter++)
        {
            return;
        }

        // Hidden markers also wait until the counter reaches 60.
        if (!visible && 60 > frameCounter)
        {
            return;
        }

        frameCounter = 0;

        updateAlpha(false);

        if(stationary)
        {
            LatLng mPosition = trip.getPosition();
            position = mPosition;
            if(marker != null)marker.setPosition(mPosition);
        }
        else updatePosition();
    }

    boolean isInBounds(LatLngBounds bounds)
    {
        if(bounds != null)
        {
            // Falls back to the tracker's position before a frame has set one; null bounds count
            // as in bounds.
            return bounds.contains(position == null ? getTrip().getPosition(): position);
        }
        else return true;
    }

    synchronized void update(Vehicle vehicle)
    {
        // A report with no time gets one: 5 s ago if speed, heading or position differs from the
        // tracker, else the tracker's adjusted time.
        if(vehicle.getTimeMs() == 0)
        {
            boolean dataChanged = vehicle.getSpeed() != trip.getSpeed()
                    || vehicle.getHeading() != trip.getHeading()
                    || !vehicle.getPosition().equals(trip.getPosition());

            vehicle.setTimeMs(dataChanged ? MapUtils.currentTimeMillis() - 5000 : trip.getAdjustedTime());
        }
        else if(vehicle.getTimeMs() <= trip.getAdjustedTime())
        {
            updateAlpha(true);
            return;
        }

        if (animationMode == 0)
        {
            applyVehicle(vehicle);
            return;
        }

        pause();

        // A report the tracker can place on its path is animated; otherwise the marker snaps and
        // becomes stationary.
        if (trip.matchStop(vehicle) > -1)
        {
            startTracking(vehicle);
        }
        else
        {
            resetTracking(vehicle);
        }
    }

    private void startTracking(Vehicle vehicle)
    {
        stationary = false;
        applyUpdate(vehicle);
        trip.update(vehicle);
        // Mode 2 hands motion to the animator; other modes place the marker once.
        if (animationMode == 2) startAnimation();
        else refresh();
        redrawIcon();
    }

    private void resetTracking(Vehicle vehicle)
    {
        pauseAnimation();
        stationary = true;
        // Clearing segmentIndex makes the next applyUpdate skip the error measurement.
        segmentIndex = -1;
        applyVehicle(vehicle);
    }

    private boolean isAnimating()
    {
        return animator != null && animator.isStarted();
    }

    private void initAnimator()
    {
        if (animator == null)
        {
            animator = new TimeAnimator();
            animator.setTimeListener(this);
            animator.setInterpolator(null);
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (animationMode == 2 && !stationary && !animator.isStarted()) startAnimation();
    }

    /**
     * In bounds at zoom 14.5 gives 2 (every third frame), and above 16 gives 0. minFrameSkip acts as a
     * floor. Out of bounds always gives 5.
     */
    void updateFrameSkip(boolean isInBounds, float zoom)
    {
        if (!isInBounds)
        {
            frameSkip = 5;
        }
        else
        {
            int skipLevel = 0;
            if (zoom <= 13) skipLevel = 5;
            else if (zoom <= 14) skipLevel = 3;
            else if (zoom <= 15) skipLevel = 2;
            else if (zoom <= 16) skipLevel = 1;
            this.frameSkip = Math.max(minFrameSkip, skipLevel);
        }
    }

    public void setVisible(boolean isVisible)
    {
        visible = isVisible;
        if(marker != null && marker.isVisible() != isVisible) marker.setVisible(isVisible);
    }

    void setIcon(Bitmap newIcon)
    {
        icon = newIcon;
        redrawIcon();
    }
}
