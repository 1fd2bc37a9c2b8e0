/*
 * Holds fuel station records tagged with a fixed source name, builds a string key for a station
 * inside a map tile, and shortens names for display.
 */
package br.com.alrevik.gps;

public final class FuelStations
{
    public static final String SOURCE="OpenStreetMap";

    public static final class Station
    {
        public final String name;
        public final float x;
        public final float y;
        public final String source=SOURCE;

        public Station(String name,float x,float y)
        {
            // A null name becomes empty, so key never appends the text "null".
            this.name=name==null?"":name;
            this.x=x;
            this.y=y;
        }
    }

    public static String key(int zoom,int x,int y,Station station)
    {
        // Station coordinates are rounded, so two stations in the same tile at x 10.4 and 10.2
        // with the same name and y share one key, such as "15/3/7/10/20/Name".
        return zoom+"/"+x+"/"+y+"/"+Math.round(station.x)+"/"+Math.round(station.y)+"/"+station.name;
    }

    public static String label(String name)
    {
        if(name==null)return"";
        name=name.trim();
        // The name is trimmed first; a name longer than 30 characters is cut to 29 characters plus
        // an ellipsis, giving 30 in all.
        return name.length()>30?name.substring(0,29)+"…":name;
    }

    private FuelStations()
    {
    }
}
