/*
 * Stores user-added cameras as a JSON array under "items" in the private "localCameras"
 * preferences, and combines them with the regionally merged cameras. load reads and filters the
 * list, and save writes it back. merge drops "local:" keyed entries returned by
 * RegionalCameras.merge and then appends the stored ones, so the stored list is the only source of
 * local cameras.
 */
package br.com.alrevik.gps;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalCameras
{
    static List<MainActivity.Cam>load(Context context)
    {
        List<MainActivity.Cam>result=new ArrayList<>();

        try
        {
            // A missing entry reads as "[]", giving an empty list; text that is not a JSON array
            // also yields an empty list through the catch.
            JSONArray stored=new JSONArray(context.getSharedPreferences("localCameras",Context.MODE_PRIVATE).getString("items","[]"));

            for(int i=0;i<stored.length();i++)
            {
                JSONObject item=stored.getJSONObject(i);
                MainActivity.Cam camera=new MainActivity.Cam();
                // id, lat and lon are required; a missing one throws and ends the loop, leaving
                // only the cameras read before it.
                camera.key=item.getString("id");
                camera.lat=item.getDouble("lat");
                camera.lon=item.getDouble("lon");
                camera.signal=item.optBoolean("signal");
                camera.limit=CameraTags.limit(item.optString("limit"));
                camera.direction=CameraTags.direction(item.optString("direction"));

                // Entries with NaN or out-of-range coordinates are dropped silently.
                if(Geo.valid(camera.lat,camera.lon))result.add(camera);
            }
        }
        catch(Exception ignored)
        {
        }

        // Parse errors are swallowed, so callers get a list that may be partial, never an
        // exception.
        return result;
    }

    static void save(Context context,List<MainActivity.Cam>cameras)
    {
        JSONArray stored=new JSONArray();

        try
        {
            for(MainActivity.Cam camera:cameras)
            {
                JSONObject object=new JSONObject().put("id",camera.key).put("lat",camera.lat).put("lon",camera.lon).put("signal",camera.signal).put("limit",camera.limit);
                // direction is written, as a string, only when it is not NaN; load reads it back
                // through CameraTags.direction.
                if(!Double.isNaN(camera.direction))object.put("direction",String.valueOf(camera.direction));
                stored.put(object);
            }

            // apply commits asynchronously; a JSON error such as a non-finite lat is rethrown as
            // IllegalStateException before anything is stored.
            context.getSharedPreferences("localCameras",Context.MODE_PRIVATE).edit().putString("items",stored.toString()).apply();
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    // Replaces any "local:" cameras from the regional merge with the locally stored ones
    static List<MainActivity.Cam>merge(Context context,List<MainActivity.Cam>loaded)
    {
        List<MainActivity.Cam>result=new ArrayList<>();

        // Filtering runs on the output of RegionalCameras.merge, so local cameras it returns are
        // replaced rather than duplicated.
        for(MainActivity.Cam camera:RegionalCameras.merge(context,loaded))
            if(!camera.key.startsWith("local:"))result.add(camera);

        result.addAll(load(context));

        return result;
    }
}
