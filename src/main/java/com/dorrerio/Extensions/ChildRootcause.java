/*
 * Copies a grouped incident's children into a new list built from incident.getChildIncidents()
 * alone, so callers can add to or drop from the returned list without changing the incident. A
 * null child list gives an empty list.
 */
package com.dorrerio.Extensions;

import db.schema.Incident;

import java.util.ArrayList;

/**
 * Child incidents of a grouped incident, one whose id starts with "T".
 */
public class ChildRootcause
{
    /**
     * Returns the child incidents that the dashboard attached to grouped incident id, the one
     * passed in, in order; an empty list when it has none. Children whose probable root cause is
     * "NA" are kept, and the extensions skip them.
     */
    public static ArrayList<Incident> getRoot(String id, Incident incident)
    {
        ArrayList<Incident> children = new ArrayList<>();
        if (incident.getChildIncidents() != null)
        {
            children.addAll(incident.getChildIncidents());
        }
        return children;
    }
}
