package com.tallezo.velrenor.gateway.monitor;

import gateway.AssignmentContent;

/**
 * One assignment content held by the AssignmentCache, with the time it was last used.
 */
public class AssignmentContentCacheBean {

    private final AssignmentContent content;
    private volatile long accessTime = System.currentTimeMillis();

    public AssignmentContentCacheBean(AssignmentContent content) {
        this.content = content;
    }

    public AssignmentContent getContent() {
        return content;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void updateAccessTime() {
        accessTime = System.currentTimeMillis();
    }
}
