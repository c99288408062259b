package com.tallezo.velrenor.pm.dto.base;

/**
 * Marks the objects whose changes are tracked by uid across instances (question groups,
 * assignments), so that they can be listed together.
 */
public interface ITrackedObject {
}
