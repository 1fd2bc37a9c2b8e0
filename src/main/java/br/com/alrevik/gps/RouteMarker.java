/*
 * Gives the position and heading to draw, snapping the raw fix onto the active route while
 * navigating. A RouteMatcher and cumulative distances are rebuilt whenever a different route array
 * is passed. The latest snap is cached, so a second call with the same timestamp reuses it. If any
 * gate fails, the raw position and bearing are returned with snapped false.
 */
package br.com.alrevik.gps;

public final class RouteMarker {
    public static final class Position { public double lat,lon,heading; public boolean snapped; Position(double lat,double lon,double heading){this.lat=lat;this.lon=lon;this.heading=heading;} }
    private RouteMatcher matcher=new RouteMatcher(); private double[][] route; private double[] cumulative; private long last=-1;
    private double lockedHeading=Double.NaN; private Geo.Snap cached;
    public Position update(double rawLat,double rawLon,double accuracy,double speed,double bearing,boolean hasBearing,long now,double[][] activeRoute,boolean navigating){
        var position=new Position(rawLat,rawLon,bearing);
        if(!navigating||activeRoute==null||activeRoute.length<2||!Double.isFinite(accuracy)||accuracy<0||accuracy>20)return position;
        // The arrays are compared by reference, so a new array resets all tracking state.
        if(route!=activeRoute){route=activeRoute; matcher=new RouteMatcher(); last=-1; cached=null; lockedHeading=Double.NaN; cumulative=new double[route.length]; for(int i=1;i<route.length;i++)cumulative[i]=cumulative[i-1]+Geo.distance(route[i-1][0],route[i-1][1],route[i][0],route[i][1]);}
        // Older timestamps are ignored. Without a bearing, nothing snaps until some heading has
        // been locked.
        if(now<last||!hasBearing&&!Double.isFinite(lockedHeading))return position;
        if(now>last){cached=matcher.update(rawLat,rawLon,accuracy,speed,bearing,hasBearing,now,activeRoute,cumulative);last=now;}
        // The snap limit is accuracy clamped to 5..15, so accuracy 30 gives 15 and accuracy 3
        // gives 5.
        var s=cached; double maxSnapDistance=Math.min(15,Math.max(5,accuracy));
        if(s==null||!s.accepted||s.distance>maxSnapDistance||hasBearing&&Geo.angle(bearing,s.bearing)>50)return position;
        position.lat=s.lat; position.lon=s.lon; position.snapped=true;
        // Below walking speed the last route heading stays in place, so a still phone does not jump.
        if(speed>=0.65||!Double.isFinite(lockedHeading))lockedHeading=s.bearing;
        position.heading=lockedHeading; return position;
    }
}
