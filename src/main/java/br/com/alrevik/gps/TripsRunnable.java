package br.com.alrevik.gps;

/**
 * Holds a history item, its index and three strings, and passes them unchanged to MainActivity on
 * run.
 */
final class TripsRunnable implements Runnable
{
    final MainActivity activity;
    final DestinationHistory.Item item;
    final int index;
    final String list;
    final String nodes;
    final String items;

    TripsRunnable(MainActivity activity,DestinationHistory.Item item,int index,String list,String nodes,String items)
    {
        this.activity=activity;
        this.item=item;
        this.index=index;
        this.list=list;
        this.nodes=nodes;
        this.items=items;
    }

    @Override
    public void run()
    {
        activity._lambda$showTrips$64$br_com_alrevik_gps_MainActivity(item,index,list,nodes,items);
    }
}
