/*
 * Turns route step fields into Portuguese driving instructions and builds the query string of
 * routing options from accuracy, speed and heading. instruction picks one phrase by testing type
 * and modifier in a fixed order and then appends the road name. routeOptions sizes the start
 * radius from horizontal accuracy and adds a heading constraint only when the motion is reliable.
 */
package br.com.alrevik.gps;

public final class GuidancePolicy
{
    public static String instruction(String type,String modifier,String road,int exit)
    {
        type=type==null?"":type;
        modifier=modifier==null?"":modifier;

        // The side is derived once from the modifier; a modifier containing neither "left" nor
        // "right" reads as straight ahead, and "slight left" gives left.
        String side=modifier.contains("left")?"à esquerda":modifier.contains("right")?"à direita":"em frente";
        String action;

        // arrive returns here, before any road name is appended.
        if(type.equals("arrive"))return"Aproxime-se do ponto final da rota";
        // Order matters: type "turn" with modifier "slight right" reaches the slight branch first,
        // and a uturn modifier wins over the merge, ramp and fork types but not over roundabouts.
        // Unknown types, and turns with no side, fall back to the unconfirmed-manoeuvre warning.
        if(type.equals("depart"))action="Siga pela via indicada";
        else if(type.equals("exit roundabout")||type.equals("exit rotary"))action="Saia da rotatória "+side;
        else if(type.equals("roundabout turn"))action=exit>0?"Na rotatória, pegue a saída "+exit:"Na rotatória, siga até o ponto indicado";
        else if(type.equals("roundabout")||type.equals("rotary"))action=exit>0?"Na rotatória, pegue a saída "+exit:"Siga pela rotatória até o ponto indicado";
        else if(modifier.equals("uturn"))action="Faça o retorno indicado na rota, somente se permitido pela sinalização";
        else if(type.equals("merge"))action="Entre na via "+side;
        else if(type.contains("ramp"))action="Pegue o acesso "+side;
        else if(type.equals("fork"))action="Mantenha-se "+side;
        else if(type.equals("continue")||type.equals("new name")||type.equals("notification"))action="Continue na via";
        else if(modifier.equals("straight"))action="Siga em frente";
        else if(modifier.startsWith("slight"))action="Mantenha-se levemente "+side;
        else if(modifier.startsWith("sharp"))action="Faça a curva acentuada "+side;
        else if(type.equals("turn")||type.equals("end of road"))
            action=modifier.contains("left")||modifier.contains("right")?"Vire "+side:"Manobra não confirmada. Confira a rota em local seguro";
        else action="Manobra não confirmada. Confira a rota em local seguro";

        // A null or empty road leaves the action as is; otherwise " na " and the road are
        // appended.
        return road==null||road.isEmpty()?action:action+" na "+road;
    }

    public static String routeOptions(double horizontal,double speed,double heading,boolean movingDirectionReliable)
    {
        // The radius is 1.5 times horizontal accuracy, clamped to 25–60 m and truncated: 30 m
        // gives 45, 10 m gives 25, and non-finite or negative accuracy counts as 25, giving 37.
        int accuracy=(int)Math.max(25,Math.min(60,(Double.isFinite(horizontal)&&horizontal>=0?horizontal:25)*1.5));

        // radiuses has two entries separated by ";": the computed start radius and 150 for the
        // second coordinate.
        StringBuilder options=new StringBuilder("?alternatives=true&steps=true&overview=full&geometries=geojson&annotations=false&continue_straight=true&radiuses=").append(accuracy).append(";150");

        // A bearing is added only for a fix within 25 m, moving at 2.5 m/s or more, with a
        // reliable direction. The heading is normalized to 0–360 with a tolerance of 60, so -10
        // becomes 350, and the trailing ";" leaves the second coordinate unconstrained.
        if(movingDirectionReliable&&horizontal<=25&&speed>=2.5&&Double.isFinite(heading))
            options.append("&bearings=").append(Math.round((heading%360+360)%360)).append(",60;");

        return options.toString();
    }

    private GuidancePolicy()
    {
    }
}
