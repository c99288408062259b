package com.tallezo.velrenor.gateway.monitor;

import gateway.Assignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The assignments of one class as the AssignmentCache loaded them, keyed by their
 * assignment-class id, with the time they were loaded and last used.
 */
public class ClassAssignmentCacheBean {

    private final Map<Long, Assignment> assignments;
    private final long loadTime = System.currentTimeMillis();
    private volatile long accessTime = loadTime;

    /** An empty bean that counts as never loaded. */
    public ClassAssignmentCacheBean() {
        this(null);
    }

    public ClassAssignmentCacheBean(HashMap<Long, Assignment> assignments) {
        this.assignments = assignments == null ? new HashMap<Long, Assignment>() : assignments;
    }

    public synchronized void put(Assignment assignment) {
        assignments.put(assignment.getAssignmentClassId(), assignment);
    }

    public synchronized Assignment getAssignmentByAssignmentClassId(long assignmentClassId) {
        return assignments.get(assignmentClassId);
    }

    public synchronized Assignment getAssignmentByContentId(long contentId) {
        for (Assignment a : assignments.values()) {
            if (a.getContentId() == contentId)
                return a;
        }
        return null;
    }

    /** The assignments in their order in the class. */
    public synchronized List<Assignment> getAssignmentList() {
        List<Assignment> list = new ArrayList<Assignment>(assignments.values());
        java.util.Collections.sort(list, new java.util.Comparator<Assignment>() {
            public int compare(Assignment a, Assignment b) {
                int c = a.getOrderId() - b.getOrderId();
                return c != 0 ? c : Long.compare(a.getAssignmentClassId(), b.getAssignmentClassId());
            }
        });
        return list;
    }

    /** When the bean was built. */
    public long getLoadTime() {
        return loadTime;
    }

    public synchronized int size() {
        return assignments.size();
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void updateAccessTime() {
        accessTime = System.currentTimeMillis();
    }
}
