/*
 * Keeps at most three spoken messages and hands them out in order, only to the session that queued
 * them. clear bumps a generation number, so older entries are discarded when polled. Entries
 * stamped later than the poll time or more than 5000 earlier are also dropped.
 */
package br.com.alrevik.gps;

import java.util.ArrayDeque;

public final class SpeechPolicy {
    public static final class Entry { public final String text, session; public final long created; public final int generation; Entry(String t,String s,long c,int g){text=t;session=s;created=c;generation=g;} }
    private int generation; private final ArrayDeque<Entry> entries=new ArrayDeque<>();
    public void clear(){entries.clear(); generation++;}
    /**
     * With interrupt set, the queue is cleared first, even when the new text is rejected.
     */
    public void add(String text,String session,long timestamp,boolean interrupt){if(interrupt)clear(); if(text==null||text.trim().isEmpty()||session==null||session.isEmpty())return; while(entries.size()>=3)entries.removeFirst(); entries.addLast(new Entry(text,session,timestamp,generation));}
    public Entry poll(String session,long timestamp,boolean active){if(!active){clear();return null;}while(!entries.isEmpty()){var e=entries.removeFirst(); if(e.generation==generation&&e.session.equals(session)&&timestamp>=e.created&&timestamp-e.created<=5000)return e;}return null;}
}
