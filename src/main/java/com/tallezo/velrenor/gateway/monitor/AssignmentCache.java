/*
 * Two caches keep assignments in memory: one maps a class id to a bean of that class's
 * assignments, keyed by assignment class, and the other maps a content id to its assignment
 * content. Every read goes through a Memorizer's compute, which calls one of the two anonymous
 * Computables below. Each Computable asks the persistence services whether the stored entry is
 * stale and then rebuilds it or returns it as is. A class rebuild calls getContent for each
 * assignment, so loading a class also fills the content cache. Access times are updated on reads
 * so that AssignmentCacheMonitor can evict idle entries through the protected entry sets.
 */
package com.tallezo.velrenor.gateway.monitor;

import com.tallezo.velrenor.gateway.cache.base.Computable;
import com.tallezo.velrenor.gateway.cache.base.Memorizer;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;
import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.Assignment;
import gateway.AssignmentContent;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssignmentCache {
    /**
     * Name of the request attribute that setForceRefresh, resetForceRefresh and isForceRefresh
     * read and write.
     */
    public static final String ASSIGNMENT_CACHE_FORCE_REFRESH = "ASSIGNMENT_CACHE_FORCE_REFRESH";
    
    // A computable for class ids and their assignments.
    private final Computable<Long, ClassAssignmentCacheBean> classAssignmentCacheEntry =
        new Computable<Long, ClassAssignmentCacheBean>() {
            // Returns the stored bean unless isClassAssignmentCacheExpired says the database has
            // changed, in which case a new bean is built and stored, reusing unchanged assignments
            // from the old bean.
            public ClassAssignmentCacheBean compute(Long classId) throws InterruptedException {
                Assignment assignment = null;
                // Reads the stored entry directly with get rather than compute, so this call does
                // not re-enter the computation.
                ClassAssignmentCacheBean cachedBean = getCachedClassAssignmentEntry(classId);
                
                if (cachedBean == null)
                    cachedBean = new ClassAssignmentCacheBean();
                
                if (isClassAssignmentCacheExpired(classId, cachedBean)) {
                    ClassAssignmentCacheBean bean = new ClassAssignmentCacheBean(new HashMap<>());
                    ClassConf classConf = SystemConf.getClassConf(classId);
                    // for every assignment class check if we have an assignment
                    try {
                        List<AssignmentClassDTO> dtoList = ServiceFactory.assignmentClassService().findByClassId(classId);
                        for (AssignmentClassDTO dto : dtoList) {
                            // Looks up the old assignment for this assignment class so that an
                            // unchanged one can be carried into the new bean without a reload.
                            Assignment cachedAssignment = cachedBean.getAssignmentByAssignmentClassId(dto.getId());
                            
                            // Reuse happens only when the row is not newer than the cached copy;
                            // for example, a row modified at 5000 against a cached copy modified
                            // at 5000 reuses the copy, while 5001 reloads it.
                            if (cachedAssignment != null && dto.getLastModified().getTime() <= cachedAssignment.getLastModified().getTime()) {
                                // use the cached object
                                bean.put(cachedAssignment);
                            } else {
                                AssignmentContent content = getContent(dto.getAssignmentId());
                                // When no content can be loaded, this assignment class is left out
                                // of the new bean, so the bean holds fewer entries than the
                                // service lists.
                                if (content != null) {
                                    assignment = Assignment.getAssignment(classConf, content).loadFromDb(dto);
                                    bean.put(assignment);
                                }
                            }
                        }
                    } 
                    catch (Exception e) {
                        e.printStackTrace();
                        return cachedBean;
                    }
                    
                    // The new bean is stored only after every assignment class has been processed,
                    // so readers never see a half-built bean.
                    classAssignmentCache.put(classId, bean);
                    return bean;
                }
                
                return cachedBean;
            }
            
            // Treats the bean as stale when the service reports no date, when the newest row date
            // is later than the bean's load time, when the row count differs from the bean's size,
            // or when the lookup throws. For example, a bean with 3 entries against a count of 4
            // is stale.
            private boolean isClassAssignmentCacheExpired(long classId, ClassAssignmentCacheBean bean) {
                CountDateDTO dto = null;
                
                if (bean != null) {
                    try {
                        dto = ServiceFactory.assignmentClassService().countAndMaxDateByClassId(classId);
                        if (bean != null && dto.getDate() != null) {                        
                            if ((dto.getDate() != null && dto.getDate().getTime() > bean.getLoadTime()) || dto.getCount().intValue() != bean.size()) { 
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else {
                    return true;
                }
                
                return false;
            }
        };
        
    // A computable for assignment content ids and their content.
    private final Computable<Long, AssignmentContentCacheBean> assignmentContentCacheEntry =
        new Computable<Long, AssignmentContentCacheBean>() {
            // Loads the content row on every call and rebuilds the stored bean only when there is
            // none or the row is newer than the cached content; a null row yields null.
            public AssignmentContentCacheBean compute(Long contentId) throws InterruptedException {
                AssignmentContentCacheBean cachedBean = getCachedAssignmentContentEntry(contentId);
                AssignmentDTO dto = loadContentDTO(contentId);
                
                if (dto == null) {
                    return null;
                }
                
                if (dto != null) {
                    // A row with a null modified date never replaces an existing entry.
                    if (cachedBean == null || (dto.getModified() != null && dto.getModified().getTime() > cachedBean.getContent().getLastModified().getTime())) {
                        AssignmentContentCacheBean bean = new AssignmentContentCacheBean(AssignmentContent.getAssignmentContent(dto));

                        assignmentContentCache.put(contentId, bean);
                        return bean;
                    }
                }
                
                return cachedBean;
            }
            
            // Returns null when the service throws ServiceProviderException, so a failed lookup
            // looks the same as a missing row to compute.
            private AssignmentDTO loadContentDTO(Long id) {
                AssignmentDTO dto = null;

                try {
                    dto = ServiceFactory.assignmentService().findById(id);
                } catch (ServiceProviderException e) {
                    e.printStackTrace();
                }
                
                return dto;
            }
        };
        
    /**
     * Each Memorizer instance below is created per AssignmentCache, and this single static
     * instance is the one that getInstance hands out.
     */
    private static final AssignmentCache instance = new AssignmentCache();
    
    /**
     * The computables are declared above, so they are already assigned when these initializers
     * pass them in.
     */
    private final Memorizer<Long, ClassAssignmentCacheBean> classAssignmentCache = new Memorizer<Long, ClassAssignmentCacheBean>(classAssignmentCacheEntry);
    private final Memorizer<Long, AssignmentContentCacheBean> assignmentContentCache = new Memorizer<Long, AssignmentContentCacheBean>(assignmentContentCacheEntry);
    
    public static AssignmentCache getInstance() { return instance; }
    
    /**
     * Never returns null: a null result or an interrupt gives a new empty bean, which is not
     * stored.
     */
    public ClassAssignmentCacheBean getClassAssignmentCacheBean(long classId) {
        try {
            ClassAssignmentCacheBean bean = classAssignmentCache.compute(classId);
            if (bean != null) {
                return bean;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return new ClassAssignmentCacheBean();
    }
    
    /**
     * Appends the class's assignments to the given list, or to a new list when null is passed, and
     * returns that list. Among the methods here, only this one refreshes the class bean's access
     * time, which keeps the bean from being evicted by the monitor.
     */
    public List<Assignment> getAssignments(long classId, List<Assignment> list) {
        if (list == null)
            list = new ArrayList<Assignment>();

        try {
            ClassAssignmentCacheBean bean = classAssignmentCache.compute(classId);
            if (bean != null) {
                bean.updateAccessTime();
                list.addAll(bean.getAssignmentList());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return list;
    }
    
    /**
     * Returns null when the content row is missing or cannot be loaded, or when the thread is
     * interrupted.
     */
    public AssignmentContent getContent(long contentId) {
        try {
            AssignmentContentCacheBean bean = assignmentContentCache.compute(contentId);
            if (bean == null)
                return null;
            else
                return bean.getContent();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    public void unloadClass(long classId) {
        // After removal, the next request rebuilds the class bean from scratch, with no cached
        // assignments left to reuse.
        classAssignmentCache.remove(classId);
    }
    
    public Assignment getAssignmentByContentId(long classId, long contentId) {
        // getClassAssignmentCacheBean never returns null, so this lookup is safe for an unknown
        // class, though the assignment found may be null.
        Assignment assignment = getClassAssignmentCacheBean(classId).getAssignmentByContentId(contentId);
        
        touchAssignmentContent(assignment);
        
        return assignment;
    }
    
    public Assignment getAssignmentByAssignmentClassId(long classId, long assignmentClassId) {
        Assignment assignment =  getClassAssignmentCacheBean(classId).getAssignmentByAssignmentClassId(assignmentClassId);
        
        touchAssignmentContent(assignment);
        
        return assignment;
    }
    
    /**
     * Refreshes the access time of the content entry behind an assignment so that the monitor
     * keeps it. It uses get rather than compute, so it never loads content, and it swallows any
     * exception so a lookup still succeeds.
     */
    private void touchAssignmentContent(Assignment assignment) {
        try {
            if (assignment != null) {
                AssignmentContentCacheBean entry = getCachedAssignmentContentEntry(assignment.getAssignmentContentId());

                if (entry != null) {
                    entry.updateAccessTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * AssignmentCacheMonitor sweeps this set and removes stale entries through its iterator.
     */
    protected Set<Map.Entry<Long, ClassAssignmentCacheBean>> classAssignmentEntrySet() {
        return classAssignmentCache.entrySet();
    }
    
    protected Set<Map.Entry<Long, AssignmentContentCacheBean>> assignmentContentEntrySet() {
        return assignmentContentCache.entrySet();
    }
    
    private ClassAssignmentCacheBean getCachedClassAssignmentEntry(Long classId) {
        return classAssignmentCache.get(classId);
    }
    
    private AssignmentContentCacheBean getCachedAssignmentContentEntry(Long contentId) {
        return assignmentContentCache.get(contentId);
    }
    
    // Marks the current request so that the cache is forcefully refreshed.
    public static void setForceRefresh() {
        // The flag is scoped to the current HTTP request; with no web context, for example on a
        // background thread, nothing is set.
        DefaultWebContext context = UTF8Filter.webContext();
        if (context != null)
            context.getHttpServletRequest().setAttribute(ASSIGNMENT_CACHE_FORCE_REFRESH, true);
    }
    
    public static void resetForceRefresh() {
        DefaultWebContext context = UTF8Filter.webContext();
        if (context != null)
            context.getHttpServletRequest().setAttribute(ASSIGNMENT_CACHE_FORCE_REFRESH, false);
    }
    
    /**
     * A missing attribute or an absent web context both read as false.
     */
    public static boolean isForceRefresh() {
        DefaultWebContext context = UTF8Filter.webContext();
        if (context != null) {
            Boolean forceRefresh = (Boolean)context.getHttpServletRequest().getAttribute(ASSIGNMENT_CACHE_FORCE_REFRESH);
            return forceRefresh == null ? false : forceRefresh.booleanValue();
        }
        
        return false;
    }
}
