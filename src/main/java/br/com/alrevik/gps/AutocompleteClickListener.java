package br.com.alrevik.gps;

import android.view.View;

import org.json.JSONObject;

/**
 * Holds the suggestion values from creation and passes them, with the clicked view, to
 * MainActivity on each click.
 */
final class AutocompleteClickListener implements View.OnClickListener
{
    final MainActivity activity;
    final boolean auto;
    final double lat;
    final double lon;
    final String auto2;
    final JSONObject name;
    final boolean lat2;
    final double lon2;
    final String name2;
    final String auto4;

    AutocompleteClickListener(MainActivity activity,boolean auto,double lat,double lon,String auto2,JSONObject name,boolean lat2,double lon2,String name2,String auto4)
    {
        this.activity=activity;
        this.auto=auto;
        this.lat=lat;
        this.lon=lon;
        this.auto2=auto2;
        this.name=name;
        this.lat2=lat2;
        this.lon2=lon2;
        this.name2=name2;
        this.auto4=auto4;
    }

    @Override
    public void onClick(View view)
    {
        // Argument order must match the MainActivity parameter list. Adjacent fields share types,
        // so a swap compiles silently.
        activity._lambda$autocomplete$115$br_com_alrevik_gps_MainActivity(auto,lat,lon,auto2,name,lat2,lon2,name2,auto4,view);
    }
}
