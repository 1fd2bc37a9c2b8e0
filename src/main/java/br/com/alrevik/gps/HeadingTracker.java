/*
 * Keeps a smoothed travel heading from successive location fixes. Each update rejects poor or
 * out-of-order fixes. It then takes the receiver's bearing when that looks reliable, or else a
 * bearing derived from movement since a stored anchor point, and blends each new value into the
 * previous heading once one exists. The anchor moves while nearly stationary, when it is missing
 * or expired, and after each long enough movement.
 */
package br.com.alrevik.gps;

public final class HeadingTracker
{
    private double heading;
    private boolean oriented;
    private boolean anchored;

    private double anchorLat;
    private double anchorLon;
    private double anchorAccuracy;
    private long anchorTime;
    private long lastTime;

    public double update(double lat,double lon,double horizontal,long time,boolean hasSpeed,double speed,boolean hasBearing,double bearing,boolean hasBearingAccuracy,double bearingAccuracy)
    {
        // Fixes worse than 25 m, and any time not after the last accepted one, leave all state
        // untouched; lastTime starts at 0, so the first time must be positive.
        if(!Geo.valid(lat,lon)||!Double.isFinite(horizontal)||horizontal<0||horizontal>25||time<=lastTime)return heading;

        lastTime=time;

        // A non-finite or negative speed is treated as absent.
        if(!Double.isFinite(speed)||speed<0)hasSpeed=false;

        // Nearly stationary: only move the reference point
        if(hasSpeed&&speed<0.65)
        {
            anchor(lat,lon,horizontal,time);
            return heading;
        }

        // Reference point is usable for 20 s (time in nanoseconds)
        boolean reference=anchored&&time-anchorTime<=20_000_000_000L;
        double movement=reference?Geo.distance(anchorLat,anchorLon,lat,lon):0;
        // The movement must exceed the combined accuracy of both fixes, with a floor of 4 m:
        // accuracies of 6 and 8 m require 10 m.
        double minimum=Math.max(4,Math.hypot(anchorAccuracy,horizontal));
        boolean enoughMovement=reference&&movement>=minimum;

        // With hasBearingAccuracy, the GPS bearing also needs bearingAccuracy within 0–35.
        // Otherwise it needs speed ≥1.5 or enough movement.
        boolean gpsBearingReliable=hasBearingAccuracy?hasBearing&&Double.isFinite(bearing)&&bearing>=0&&bearing<360&&hasSpeed&&speed>=.8&&horizontal<=20&&Double.isFinite(bearingAccuracy)&&bearingAccuracy>=0&&bearingAccuracy<=35:hasBearing&&Double.isFinite(bearing)&&bearing>=0&&bearing<360&&hasSpeed&&speed>=.8&&horizontal<=20&&(speed>=1.5||enoughMovement);

        // The receiver bearing takes precedence; the anchor-to-fix bearing is used only after
        // enough movement, and with neither the heading stays unchanged.
        if(gpsBearingReliable)accept(bearing);
        else if(enoughMovement)accept(Geo.bearing(anchorLat,anchorLon,lat,lon));

        // A missing or expired anchor is replaced by this fix; a current one is kept until
        // movement is enough, so slow drift adds up against the same point.
        if(!reference||enoughMovement)anchor(lat,lon,horizontal,time);

        return heading;
    }

    private void anchor(double lat,double lon,double horizontal,long time)
    {
        anchorLat=lat;
        anchorLon=lon;
        anchorAccuracy=horizontal;
        anchorTime=time;
        anchored=true;
    }

    private void accept(double target)
    {
        // The first accepted bearing is taken as is; later ones go through FollowPolicy.heading
        // with factor .55, and the result is normalized into [0,360).
        heading=MapGesturePolicy.normalizeHeading(oriented?FollowPolicy.heading(heading,target,.55):target);
        oriented=true;
    }

    public double current()
    {
        return heading;
    }
}
