package br.com.alrevik.gps;

import android.location.Location;

import java.util.List;

/**
 * Captures the route request values. On run, it passes them unchanged, in constructor order, to
 * MainActivity and does nothing else.
 */
final class RequestRoutesTask implements Runnable
{
    final MainActivity activity;
    final int generation;
    final double fromLat;
    final double fromLon;
    final Location auto;
    final double toLat;
    final double toLon;
    final List routes;
    final boolean auto2;

    RequestRoutesTask(MainActivity activity,int generation,double fromLat,double fromLon,Location auto,double toLat,double toLon,List routes,boolean auto2)
    {
        this.activity=activity;
        this.generation=generation;
        this.fromLat=fromLat;
        this.fromLon=fromLon;
        this.auto=auto;
        this.toLat=toLat;
        this.toLon=toLon;
        this.routes=routes;
        this.auto2=auto2;
    }

    @Override
    public void run()
    {
        // Several arguments share a type, so swapping two of them still compiles.
        activity._lambda$requestRoutes$123$br_com_alrevik_gps_MainActivity(generation,fromLat,fromLon,auto,toLat,toLon,routes,auto2);
    }
}
