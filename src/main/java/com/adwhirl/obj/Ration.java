package com.adwhirl.obj;

import org.json.JSONArray;

/**
 * One ad network entry of a placement. Rations sort by priority, lowest first.
 */
public class Ration implements Comparable<Ration> {
    public int type;
    public String name;
    public int weight;
    public int priority;
    public String key;
    public JSONArray alternatives;

    @Override
    public int compareTo(Ration another) {
        return Integer.compare(priority, another.priority);
    }
}
