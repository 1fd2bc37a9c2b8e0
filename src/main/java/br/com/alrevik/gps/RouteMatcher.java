/*
 * Tracks progress along a route polyline from successive fixes and returns the best snap for each
 * one. Each call searches only the segments inside a distance window around the stored progress.
 * Candidates are scored on distance, heading difference and jump size. Progress and index advance
 * only when the winner is within tolerance, and they never move backwards.
 */
package br.com.alrevik.gps;

public final class RouteMatcher {
    public double progress; public int index=-1; private long last=-1; private double previousLat,previousLon; private boolean initialized;
    public Geo.Snap update(double lat,double lon,double accuracy,double speed,double bearing,boolean hasBearing,long now,double[][] route,double[] cumulative){if(route==null||cumulative==null||route.length<2||cumulative.length!=route.length||!Geo.valid(lat,lon)||!Double.isFinite(accuracy)||accuracy<0||!Double.isFinite(speed)||speed<0||now<=last)return new Geo.Snap();
        // The window reaches 25 behind progress and forward by the movement since the last fix
        // plus max(18, 1.5·accuracy), capped at 300. On the first fix the forward reach is max(80,
        // 2·accuracy). For example, accuracy 10 with 12 moved gives 30.
        double movement=initialized?Geo.distance(previousLat,previousLon,lat,lon):0,slack=initialized?Math.min(300,movement+Math.max(18,accuracy*1.5)):Math.max(80,2*accuracy); double minimum=Math.max(0,progress-25),maximum=Math.min(cumulative[cumulative.length-1],progress+slack); Geo.Snap best=new Geo.Snap(); double bestScore=Double.MAX_VALUE;
        int low=0,high=route.length-1; while(low<high){int middle=(low+high)>>>1;if(cumulative[middle]<minimum)low=middle+1;else high=middle;} // Scan segments by distance window, not by a fixed point count.
        // A candidate's score is its distance, plus 0.25 per degree of heading difference, plus
        // 0.035 per unit away from progress. Candidates turned more than 100 degrees away are
        // skipped.
        for(int i=Math.max(0,low-1);i<route.length-1&&cumulative[i]<=maximum;i++){if(cumulative[i+1]<minimum||cumulative[i]>maximum)continue;Geo.Snap candidate=Geo.snap(lat,lon,route,cumulative,i,i+1);if(candidate.index<0||candidate.along<minimum||candidate.along>maximum)continue;double deviation=hasBearing?Geo.angle(bearing,candidate.bearing):0;if(hasBearing&&deviation>100)continue;double score=candidate.distance+deviation*.25+Math.abs(candidate.along-progress)*.035;if(score<bestScore){bestScore=score;best=candidate;}}
        // With no candidate, a whole-route snap is returned with a penalised distance and the
        // unchanged progress and index, and it is not marked accepted here.
        if(best.index<0){best=Geo.snap(lat,lon,route,cumulative,0,route.length-1);best.distance=Math.max(best.distance,46+1.5*accuracy);best.along=progress;best.index=index;return best;}
        // Tolerance is 1.25·accuracy clamped to 30..45, so accuracy 40 gives 45.
        double tolerance=Math.min(45,Math.max(30,1.25*accuracy));best.accepted=best.distance<=tolerance;if(best.accepted){progress=Math.max(progress,best.along);index=Math.max(index,best.index);}if(now>last){last=now;previousLat=lat;previousLon=lon;initialized=true;}return best;}
}
