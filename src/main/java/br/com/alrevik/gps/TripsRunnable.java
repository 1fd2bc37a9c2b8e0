/*
 * Holds a destination history item with its index, list name, label and record text, so that a
 * later run can pass them unchanged to the activity's showTrip.
 */
package br.com.alrevik.gps;

final class TripsRunnable implements Runnable
{
    final MainActivity activity;
    final DestinationHistory.Item item;
    final int index;
    final String list;
    final String label;
    final String record;

    TripsRunnable(MainActivity activity,DestinationHistory.Item item,int index,String list,String label,String record)
    {
        this.activity=activity;
        this.item=item;
        this.index=index;
        this.list=list;
        this.label=label;
        this.record=record;
    }

    @Override
    public void run()
    {
        activity.showTrip(item,index,list,label,record);
    }
}
