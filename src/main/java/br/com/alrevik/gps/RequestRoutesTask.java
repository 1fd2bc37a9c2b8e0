/*
 * Packages one route request (generation, origin, current fix, destination, earlier routes and
 * retry flag) so it can be queued as a Runnable; run passes the values unchanged to the activity's
 * fetchRoutes.
 */
package br.com.alrevik.gps;

import android.location.Location;

import java.util.List;

final class RequestRoutesTask implements Runnable
{
    final MainActivity activity;
    final int generation;
    final double fromLat;
    final double fromLon;
    final Location fix;
    final double toLat;
    final double toLon;
    final List routes;
    final boolean retry;

    RequestRoutesTask(MainActivity activity,int generation,double fromLat,double fromLon,Location fix,double toLat,double toLon,List routes,boolean retry)
    {
        this.activity=activity;
        this.generation=generation;
        this.fromLat=fromLat;
        this.fromLon=fromLon;
        this.fix=fix;
        this.toLat=toLat;
        this.toLon=toLon;
        // routes is stored as the same raw List reference, not a copy.
        this.routes=routes;
        this.retry=retry;
    }

    @Override
    public void run()
    {
        activity.fetchRoutes(generation,fromLat,fromLon,fix,toLat,toLon,routes,retry);
    }
}
