/*
 * Turns a leg/step JSON route into a MainActivity.Route, checks it, and converts it to and from a
 * compact saved form. parseRoute flattens every step's geometry into one point list with a running
 * distance per point and records each manoeuvre's offset along that list. decode rebuilds the same
 * arrays from the saved form. Both finish with validateSteps, which requires every step to sit
 * near the polyline at its stated offset and the last step to be an arrival at the final point.
 * Any failed check throws, so callers get either a consistent route or an exception.
 */
package br.com.alrevik.gps;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteCodec {
    private RouteCodec() {}
    static MainActivity.Route parseRoute(JSONObject json) throws Exception {
        var route=new MainActivity.Route();
        route.distance=json.getDouble("distance"); route.duration=json.getDouble("duration");
        // pts holds the kept [lat,lon] pairs, cum holds the running distance at each kept point,
        // along is the running total, and summary joins the leg summaries with ", ".
        var pts=new ArrayList<double[]>(); var cum=new ArrayList<Double>(); double along=0; var summary=new StringBuilder();
        var legs=json.getJSONArray("legs");
        for(int l=0;l<legs.length();l++){
            var leg=legs.getJSONObject(l); if(summary.length()>0)summary.append(", "); summary.append(leg.optString("summary"));
            var steps=leg.getJSONArray("steps");
            for(int s=0;s<steps.length();s++){
                var step=steps.getJSONObject(s); var maneuver=step.getJSONObject("maneuver"); var loc=maneuver.getJSONArray("location");
                // Input coordinates are [lon,lat], so index 1 is latitude. along is read before
                // this step's geometry is added, so it is the offset where the manoeuvre begins.
                var st=new MainActivity.Step(); st.lat=loc.getDouble(1); st.lon=loc.getDouble(0); st.instruction=instruction(step); st.type=maneuver.optString("type"); st.along=along;
                var g=step.getJSONObject("geometry").getJSONArray("coordinates");
                if(g.length()<1)throw new Exception("Passo sem geometria");
                // The manoeuvre must have a type, and its location must be within 5 of the step's
                // first geometry point.
                if(!Geo.valid(st.lat,st.lon)||st.type.isEmpty()||Geo.distance(st.lat,st.lon,g.getJSONArray(0).getDouble(1),g.getJSONArray(0).getDouble(0))>5)throw new Exception("Manobra incompatível com geometria");
                for(int p=0;p<g.length();p++){
                    double lat=g.getJSONArray(p).getDouble(1),lon=g.getJSONArray(p).getDouble(0);
                    if(!Geo.valid(lat,lon))throw new Exception("Geometria inválida");
                    // The first point of each later step must lie within 3 of the previous kept
                    // point. Points closer than .01 are dropped, which keeps cum strictly
                    // increasing. For example, points 0.005 and then 10 away from the last kept
                    // point give cum entries of 0 and 10 only.
                    if(!pts.isEmpty()){double[] last=pts.get(pts.size()-1);double d=Geo.distance(last[0],last[1],lat,lon);if(p==0&&d>3)throw new Exception("Geometria descontínua");if(d<.01)continue;along+=d;}
                    pts.add(new double[]{lat,lon}); cum.add(along);
                }
                route.steps.add(st);
            }
        }
        if(pts.size()<2||along<=0||!Double.isFinite(route.distance)||!Double.isFinite(route.duration)||route.duration<0||route.distance<=0||route.steps.isEmpty()||!route.steps.get(route.steps.size()-1).type.equals("arrive"))throw new Exception("Rota inválida");
        route.points=pts.toArray(new double[0][]); route.cumulative=new double[cum.size()]; for(int i=0;i<cum.size();i++)route.cumulative[i]=cum.get(i); route.summary=summary.toString(); validateSteps(route); return route;
    }
    /**
     * For each step, a binary search finds the first point whose cumulative is at least along-8,
     * and the window then grows while cumulative stays at most along+8. The snap range is widened
     * by one point at each end. Example: with along 100 and cumulative [0,50,95,104,120], first is
     * 2, last reaches 4, and the search covers points 1..4. The snap must lie within 5 of the step
     * and within 8 of its offset. The last step must be "arrive" near the final point and final
     * total.
     */
    static void validateSteps(MainActivity.Route route)throws Exception{double total=route.cumulative[route.cumulative.length-1]; for(var st:route.steps){int idx=route.cumulative.length-1; int first=0; while(first<idx){int mid=(first+idx)>>>1; if(route.cumulative[mid]<Math.max(0,st.along-8))first=mid+1;else idx=mid;} int last=first; while(last<route.cumulative.length-1&&route.cumulative[last]<=st.along+8)last++; Geo.Snap s=Geo.snap(st.lat,st.lon,route.points,route.cumulative,Math.max(0,first-1),Math.min(route.points.length-1,last)); if(s.index<0||s.distance>5||Math.abs(s.along-st.along)>8)throw new Exception("Manobra fora da geometria");} var last=route.steps.get(route.steps.size()-1); var end=route.points[route.points.length-1]; if(!"arrive".equals(last.type)||Geo.distance(last.lat,last.lon,end[0],end[1])>5||Math.abs(last.along-total)>8)throw new Exception("Chegada fora do fim da rota");}
    /**
     * Exit defaults to 0 when absent.
     */
    static String instruction(JSONObject step) throws Exception{var m=step.getJSONObject("maneuver");return GuidancePolicy.instruction(m.optString("type"),m.optString("modifier"),step.optString("name"),m.optInt("exit",0));}
    /**
     * Points are written as [lat,lon], which is the reverse of the input order. Steps are stored
     * without geometry, and cumulative is not stored because decode recomputes it.
     */
    static JSONObject encode(MainActivity.Route route,String destination,double lat,double lon,boolean voice)throws Exception{var value=new JSONObject();value.put("destination",destination);value.put("lat",lat);value.put("lon",lon);value.put("voice",voice);value.put("distance",route.distance);value.put("duration",route.duration);value.put("summary",route.summary);var pointsValue=new JSONArray();for(var p:route.points)pointsValue.put(new JSONArray().put(p[0]).put(p[1]));value.put("points",pointsValue);var stepsValue=new JSONArray();for(var s:route.steps)stepsValue.put(new JSONObject().put("along",s.along).put("lat",s.lat).put("lon",s.lon).put("instruction",s.instruction).put("type",s.type));value.put("steps",stepsValue);return value;}
    /**
     * Points closer than .01 are rejected. Step offsets must be non-decreasing, non-negative and
     * at most 1 past the route total, and each step needs a non-empty instruction and type. These
     * exceptions carry no message.
     */
    static MainActivity.Route decode(JSONObject value)throws Exception{var route=new MainActivity.Route();route.distance=value.getDouble("distance");route.duration=value.getDouble("duration");if(!Double.isFinite(route.distance)||!Double.isFinite(route.duration)||route.distance<=0||route.duration<0)throw new Exception();route.summary=value.optString("summary");var pointsValue=value.getJSONArray("points");if(pointsValue.length()<2)throw new Exception();route.points=new double[pointsValue.length()][2];route.cumulative=new double[pointsValue.length()];for(int i=0;i<pointsValue.length();i++){route.points[i][0]=pointsValue.getJSONArray(i).getDouble(0);route.points[i][1]=pointsValue.getJSONArray(i).getDouble(1);if(!Geo.valid(route.points[i][0],route.points[i][1]))throw new Exception();if(i>0){double d=Geo.distance(route.points[i-1][0],route.points[i-1][1],route.points[i][0],route.points[i][1]);if(!Double.isFinite(d)||d<.01)throw new Exception();route.cumulative[i]=route.cumulative[i-1]+d;}}var stepsValue=value.getJSONArray("steps");if(stepsValue.length()==0)throw new Exception();double previous=-1;for(int i=0;i<stepsValue.length();i++){var item=stepsValue.getJSONObject(i);var step=new MainActivity.Step();step.along=item.getDouble("along");step.lat=item.getDouble("lat");step.lon=item.getDouble("lon");step.instruction=item.getString("instruction");step.type=item.optString("type");if(!Double.isFinite(step.along)||step.along<previous||step.along<0||step.along>route.cumulative[route.cumulative.length-1]+1||!Geo.valid(step.lat,step.lon)||step.instruction.isEmpty()||step.type.isEmpty())throw new Exception();previous=step.along;route.steps.add(step);}if(!"arrive".equals(route.steps.get(route.steps.size()-1).type))throw new Exception();validateSteps(route);return route;}
}
