/*
 * Spherical geometry helpers for map coordinates: conversion between degrees and normalized Web
 * Mercator values, great-circle distance in metres, initial bearing in degrees, heading
 * difference, and snapping a position to the nearest point of a polyline. snap combines clamp,
 * valid, distance and bearing, and fills a Snap record whose defaults mean no segment was found.
 */
package br.com.alrevik.gps;

public final class Geo
{
    public static final class Snap
    {
        /**
         * An index of -1 and a distance of Double.MAX_VALUE mark a Snap that matched no segment;
         * snap never writes accepted.
         */
        public int index=-1;
        public double lat;
        public double lon;
        public double along;
        public double distance=Double.MAX_VALUE;
        public double bearing;
        public double fraction;
        public boolean accepted;
    }

    public static double clamp(double value,double lower,double upper)
    {
        return Math.max(lower,Math.min(upper,value));
    }

    // Normalized Web Mercator x in [0,1]
    public static double x(double lon)
    {
        return(lon+180)/360;
    }

    // Normalized Web Mercator y in [0,1]
    public static double y(double lat)
    {
        // Clamping to the Web Mercator latitude limit keeps tan and 1/cos finite; latitude 0 gives
        // 0.5.
        double radians=Math.toRadians(clamp(lat,-85.05112878,85.05112878));

        return(1-Math.log(Math.tan(radians)+1/Math.cos(radians))/Math.PI)/2;
    }

    public static double lon(double tileX)
    {
        return tileX*360-180;
    }

    public static double lat(double tileY)
    {
        // This inverts y: tileY 0.5 gives 0 degrees, and tileY 0 gives about 85.05 degrees.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI*(1-2*tileY))));
    }

    public static double distance(double aLat,double aLon,double bLat,double bLon)
    {
        double latitude=Math.toRadians(bLat-aLat);
        double longitude=Math.toRadians(bLon-aLon);
        double haversine=Math.sin(latitude/2)*Math.sin(latitude/2)+Math.cos(Math.toRadians(aLat))*Math.cos(Math.toRadians(bLat))*Math.sin(longitude/2)*Math.sin(longitude/2);

        // This is the haversine formula with an Earth radius of 6371000 m; max(0, …) stops
        // rounding from pushing 1-haversine below zero.
        return 2*6371000*Math.atan2(Math.sqrt(haversine),Math.sqrt(Math.max(0,1-haversine)));
    }

    public static double bearing(double aLat,double aLon,double bLat,double bLon)
    {
        double longitude=Math.toRadians(bLon-aLon);
        double y=Math.sin(longitude)*Math.cos(Math.toRadians(bLat));
        double x=Math.cos(Math.toRadians(aLat))*Math.sin(Math.toRadians(bLat))-Math.sin(Math.toRadians(aLat))*Math.cos(Math.toRadians(bLat))*Math.cos(longitude);

        // atan2 returns values from -180 to 180; adding 360 and taking %360 maps that into
        // [0,360), so -90 becomes 270.
        return(Math.toDegrees(Math.atan2(y,x))+360)%360;
    }

    public static double angle(double a,double b)
    {
        // For headings in [0,360) this is the smallest absolute difference, in [0,180]: a=10 and
        // b=350 give |200%360-180| = 20.
        return Math.abs((a-b+540)%360-180);
    }

    public static boolean valid(double lat,double lon)
    {
        return!Double.isNaN(lat)&&!Double.isNaN(lon)&&lat>=-90&&lat<=90&&lon>=-180&&lon<=180;
    }

    // Projects the point onto each segment in [first,last) using a local equirectangular approximation
    public static Snap snap(double lat,double lon,double[][]path,double[]offsets,int first,int last)
    {
        Snap best=new Snap();

        // The empty Snap is returned when the path has fewer than two points or offsets does not
        // have one entry per point.
        if(path==null||offsets==null||path.length<2||offsets.length!=path.length)return best;

        // Longitude differences are scaled by cos(lat), so both axes are roughly the same ground
        // unit near the query point.
        double scale=Math.cos(Math.toRadians(lat));
        int start=Math.max(0,first);
        // Segment i runs from point i to point i+1, so end is capped at path.length-1; first and
        // last values outside the path are clipped.
        int end=Math.min(path.length-1,last);

        for(int i=start;i<end;i++)
        {
            if(!valid(path[i][0],path[i][1])||!valid(path[i+1][0],path[i+1][1]))continue;

            // Coordinates are shifted so the query point is the origin; the projection parameter
            // is then -(p0·d)/|d|².
            double x0=(path[i][1]-lon)*scale;
            double y0=path[i][0]-lat;
            double x1=(path[i+1][1]-lon)*scale;
            double y1=path[i+1][0]-lat;
            double dx=x1-x0;
            double dy=y1-y0;
            double length=dx*dx+dy*dy;
            // A segment of near-zero length uses its start point; the clamp keeps the foot on the
            // segment, so -0.3 becomes 0 and 1.4 becomes 1.
            double fraction=length<1e-20?0:clamp(-(x0*dx+y0*dy)/length,0,1);
            double projectedLat=path[i][0]+(path[i+1][0]-path[i][0])*fraction;
            double projectedLon=path[i][1]+(path[i+1][1]-path[i][1])*fraction;
            // The distance to the projected point is measured with haversine, not in the flat
            // local frame.
            double distance=distance(lat,lon,projectedLat,projectedLon);

            // The strict < keeps the earlier segment when two are equally close.
            if(distance<best.distance)
            {
                best.distance=distance;
                best.index=i;
                best.fraction=fraction;
                // along is offsets interpolated at the same fraction: offsets 100 and 200 with
                // fraction 0.25 give 125.
                best.along=offsets[i]+(offsets[i+1]-offsets[i])*fraction;
                best.lat=projectedLat;
                best.lon=projectedLon;
                best.bearing=bearing(path[i][0],path[i][1],path[i+1][0],path[i+1][1]);
            }
        }

        return best;
    }

    private Geo()
    {
    }
}
