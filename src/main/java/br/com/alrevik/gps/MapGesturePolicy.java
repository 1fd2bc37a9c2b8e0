/*
 * Numeric helpers for map gestures and camera movement: heading normalization and shortest turn,
 * finger distance, zoom-ratio checks, latitude clamping, longitude wrapping, step limits, tile
 * wrapping, and conversion between screen anchors and normalized positions. Most helpers return a
 * neutral value (0, false, origin or NaN) for non-finite input instead of passing it on.
 */
package br.com.alrevik.gps;

public final class MapGesturePolicy
{
    private MapGesturePolicy()
    {
    }

    public static double normalizeHeading(double degrees)
    {
        if(!Double.isFinite(degrees))
            return 0;

        degrees=degrees%360;

        // % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330.
        return degrees<0?degrees+360:degrees;
    }

    public static double angleDelta(double currentDegrees,double targetDegrees)
    {
        double delta=normalizeHeading(targetDegrees)-normalizeHeading(currentDegrees);

        // The result lies in (-180,180]: current 350 and target 10 give -340+360 = 20 rather than
        // -340.
        if(delta<=-180)
            delta+=360;
        else if(delta>180)
            delta-=360;

        return delta;
    }

    public static double distance(float firstX,float firstY,float secondX,float secondY)
    {
        return Math.hypot(secondX-firstX,secondY-firstY);
    }

    public static boolean usableScale(double current,double target)
    {
        if(!Double.isFinite(current)||
           !Double.isFinite(target)||
           current<1||target<1)
            return false;

        // Both scales must be at least 1 and differ by less than a factor of 4: 2 to 7 (ratio 3.5)
        // passes, while 2 to 9 fails.
        double ratio=target/current;

        return Double.isFinite(ratio)&&ratio>.25&&ratio<4;
    }

    public static double clampLatitude(double latitude)
    {
        if(!Double.isFinite(latitude))
            return 0;

        return Math.max(-85.05112878,Math.min(85.05112878,latitude));
    }

    public static double wrapLongitude(double longitude)
    {
        if(!Double.isFinite(longitude))
            return 0;

        // Shifting by 180 before % gives a result in [-180,180): 190 maps to -170, and -190 maps
        // to 170.
        longitude=(longitude+180)%360;

        return(longitude<0?longitude+360:longitude)-180;
    }

    public static double boundedDelta(double delta,double limit)
    {
        if(!Double.isFinite(delta)||!Double.isFinite(limit)||limit<=0)
            return 0;

        return Math.max(-limit,Math.min(limit,delta));
    }

    public static int nextFallbackZoom(int current,int cappedTarget,boolean finalStep)
    {
        // Only the final step jumps to the capped target; earlier steps keep the current zoom.
        return finalStep?cappedTarget:current;
    }

    public static int nearestWrappedTileX(int origin,int tileCount,double rawTileX)
    {
        if(tileCount<1||!Double.isFinite(rawTileX))
            return origin;

        // This picks the copy of origin, shifted by whole multiples of tileCount, nearest
        // rawTileX: origin 3, count 8 and raw 13.7 give rint(1.3)=1, so 11.
        int wrappedSteps=(int)Math.rint((rawTileX-origin)/tileCount);

        return origin+wrappedSteps*tileCount;
    }

    public static double normalizedPoint(double x,double y,double scale)
    {
        if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(scale)||scale<=0)
            return Double.NaN;

        // centerForAnchor inverts this: centerForAnchor(normalizedPoint(x,y,s),y,s) returns x.
        return(x+y)/scale;
    }

    public static double centerForAnchor(double normalized,double anchor,double scale)
    {
        if(!Double.isFinite(normalized)||!Double.isFinite(anchor)||!Double.isFinite(scale)||scale<=0)
            return Double.NaN;

        return normalized*scale-anchor;
    }
}
