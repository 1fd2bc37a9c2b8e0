/*
 * Holds one autocomplete suggestion's route flag, coordinates, label, place object, remember flag,
 * score, text and title, so that a tap on its view passes all of them, plus the tapped view, to
 * the activity's chooseSuggestion in one call.
 */
package br.com.alrevik.gps;

import android.view.View;

import org.json.JSONObject;

final class AutocompleteClickListener implements View.OnClickListener
{
    final MainActivity activity;
    final boolean route;
    final double lat;
    final double lon;
    final String label;
    final JSONObject place;
    final boolean remember;
    final double score;
    final String text;
    final String title;

    /**
     * Every field is final and set only here, so each click replays exactly these values; showing
     * a different suggestion needs a new listener.
     */
    AutocompleteClickListener(MainActivity activity,boolean route,double lat,double lon,String label,JSONObject place,boolean remember,double score,String text,String title)
    {
        this.activity=activity;
        this.route=route;
        this.lat=lat;
        this.lon=lon;
        this.label=label;
        this.place=place;
        this.remember=remember;
        this.score=score;
        this.text=text;
        this.title=title;
    }

    @Override
    public void onClick(View view)
    {
        activity.chooseSuggestion(route,lat,lon,label,place,remember,score,text,title,view);
    }
}
