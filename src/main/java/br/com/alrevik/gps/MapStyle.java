/*
 * Maps highway class strings to a rank from 0 to 4, and turns a rank plus a night flag into stroke
 * widths and opaque ARGB colors for drawing the map.
 */
package br.com.alrevik.gps;

public final class MapStyle
{
    private MapStyle()
    {
    }

    public static int rank(String highway)
    {
        // motorway and trunk share rank 4; null and every other value get 0.
        if("motorway".equals(highway)||"trunk".equals(highway))return 4;
        if("primary".equals(highway))return 3;
        if("secondary".equals(highway))return 2;
        if("tertiary".equals(highway))return 1;
        return 0;
    }

    public static float width(int rank)
    {
        // Width falls with rank, from 6.2 for rank 4 to 2.45 for rank 0 or any unlisted rank.
        if(rank==4)return 6.2f;
        if(rank==3)return 5.25f;
        if(rank==2)return 4.55f;
        if(rank==1)return 3.65f;
        return 2.45f;
    }

    public static int fill(int rank,boolean night)
    {
        // Fill colors fall into three bands (ranks 3–4, ranks 1–2, and rank 0), while edge uses
        // only two bands, split at rank 3.
        if(night)
            return rank>=3?0xffc9b78f:rank>=1?0xff8796a3:0xff596b7b;

        return rank>=3?0xfff3d59a:rank>=1?0xfff8ead0:0xfffcfcfa;
    }

    public static int edge(int rank,boolean night)
    {
        if(night)
            return rank>=3?0xff665f55:0xff394a58;

        return rank>=3?0xffc5a976:0xffc6ced1;
    }

    public static int background(boolean night)
    {
        return night?0xff1d2933:0xffedf0eb;
    }

    public static int water(boolean night)
    {
        return night?0xff21485f:0xffb9ddeb;
    }

    public static int land(boolean night)
    {
        return night?0xff2d4b3c:0xffcfe0c7;
    }

    public static int building(boolean night)
    {
        return night?0xff3b4751:0xffd9ddda;
    }

    public static int label(boolean night)
    {
        return night?0xffe7eef4:0xff243742;
    }

    public static int labelHalo(boolean night)
    {
        // Halo colors equal the background colors for the same mode.
        return night?0xff1d2933:0xffedf0eb;
    }
}
