/*
 * Keeps a static table of ClassConf by class id, guarded by the class lock. The build, add, remove
 * and update methods keep it in step with the database, and the getters read it. getClassConf by
 * id falls back to the classes service on a miss and caches what it finds, unless that class is
 * deleted. The name and directory lookups search only classes already loaded. Ancestors are found
 * upward through each ClassConf's getParent, and descendants downward through the DTOs' parent
 * ids.
 */
package com.tallezo.velrenor.gateway.system;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.ClassDTO;

import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded classes and how they share: a class whose parent is another class (a shared class)
 * descends from it. Classes not yet loaded are read from the database when asked for by id.
 */
public class ClassRelationshipManager {

    /**
     * A LinkedHashMap, so getAllClasses and the searches by name see the classes in the order they
     * were put.
     */
    private static final Map<Long, ClassConf> classes = new LinkedHashMap<Long, ClassConf>();

    public static synchronized void buildClassDependencyTable(Collection<ClassDTO> dtos) {
        // Cleared first, so a class missing from the new list drops out of the table.
        classes.clear();
        for (ClassDTO dto : dtos)
            classes.put(dto.getCid(), new ClassConf(dto));
    }

    public static void rebuildClassDependencyTable(List<ClassDTO> dtos) {
        buildClassDependencyTable(dtos);
    }

    public static synchronized void addClass2DependencyTable(ClassConf cc) {
        classes.put(cc.getClassId(), cc);
    }

    public static synchronized void removeClassFromDependencyTable(ClassDTO dto) {
        classes.remove(dto.getCid());
    }

    public static synchronized void updateClassDependencyTable(ClassDTO dto) {
        // A loaded class is updated in place, so anyone already holding that ClassConf sees the
        // new DTO; a class that is not loaded yet is added.
        ClassConf cc = classes.get(dto.getCid());
        if (cc == null)
            classes.put(dto.getCid(), new ClassConf(dto));
        else
            cc.setClassDTO(dto);
    }

    public static synchronized Collection<ClassConf> getAllClasses() {
        return new ArrayList<ClassConf>(classes.values());
    }

    public static ClassConf getClassConf(Long classId) {
        return classId == null ? null : getClassConf(classId.longValue());
    }

    public static synchronized ClassConf getClassConf(long classId) {
        ClassConf cc = classes.get(classId);
        if (cc == null) {
            try {
                // On a miss the class is read from the database. A null or deleted result is not
                // cached, so this method returns null and the next call asks the database again.
                ClassDTO dto = ServiceFactory.classesService().findByID(classId);
                if (dto != null && !dto.isDeleted()) {
                    cc = new ClassConf(dto);
                    classes.put(classId, cc);
                }
            } catch (Exception e) {
                // Any failure of the lookup is rethrown unchecked, with the cause kept.
                throw new IllegalStateException(e);
            }
        }
        return cc;
    }

    /** The class of that name. */
    public static synchronized ClassConf getClassConf(String className) {
        // Only loaded classes are searched, and the first match in table order wins, so a class
        // that exists only in the database is not found.
        if (className == null)
            return null;
        for (ClassConf cc : classes.values())
            if (className.equals(cc.getClassName()))
                return cc;
        return null;
    }

    public static ClassDTO getClassDTO(Long classId) {
        return classId == null ? null : getClassDTO(classId.longValue());
    }

    public static ClassDTO getClassDTO(long classId) {
        ClassConf cc = getClassConf(classId);
        return cc == null ? null : cc.getClassDTO();
    }

    /**
     * A null dirName matches nothing, so the method returns null.
     */
    public static synchronized ClassDTO getClassDTOByDirName(String dirName) {
        for (ClassConf cc : classes.values())
            if (dirName != null && dirName.equals(cc.getClassDTO().getDirName()))
                return cc.getClassDTO();
        return null;
    }

    /** Adds the class itself, then its parent, its parent's parent and so on, nearest first. */
    public static List<ClassDTO> addAncestors(long classId, ArrayList<ClassDTO> list) {
        ClassConf cc = getClassConf(classId);
        // Stops at the root or at a DTO already in the list, which also ends the walk if parents
        // loop. For example, class 5 with parent 3, whose parent is root 1, appends 5, 3, 1.
        for (ClassConf p = cc; p != null && !list.contains(p.getClassDTO()); p = p.getParent())
            list.add(p.getClassDTO());
        return list;
    }

    /** Adds every class that shares this one, directly or through another. */
    public static List<ClassDTO> addDescendents(long classId, ArrayList<ClassDTO> list) {
        // Descendants come out depth-first: each child is followed at once by its own descendants,
        // before the next child.
        for (ClassConf cc : addCCDescendents(classId, new ArrayList<ClassConf>()))
            list.add(cc.getClassDTO());
        return list;
    }

    public static synchronized List<ClassConf> addCCDescendents(long classId, ArrayList<ClassConf> list) {
        // Each level scans the whole table, and only loaded classes are found. The recursive call
        // takes the same class lock again, which Java allows for the thread that already holds it.
        for (ClassConf cc : classes.values()) {
            Long parent = cc.getClassDTO().getParentId();
            // The contains check keeps a class from being added twice and ends the recursion if
            // parent ids form a cycle.
            if (parent != null && parent.longValue() == classId && !list.contains(cc)) {
                list.add(cc);
                addCCDescendents(cc.getClassId(), list);
            }
        }
        return list;
    }
}
