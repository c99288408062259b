/*
 * Collects the distinct values of one named field in sorted order. The name alone decides
 * comparison, equality and hash.
 */
package com.tallezo.velrenor.contentmanager.assignment.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * An information field of the questions and the values it takes among them. Beans are equal,
 * and ordered, by field name.
 */
public class InformationFieldBean implements Serializable, Comparable<InformationFieldBean> {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The TreeSet keeps the values sorted and drops duplicates.
     */
    private TreeSet<String> values = new TreeSet<String>();

    public InformationFieldBean(String name) {
        this.name = name;
    }

    public void addValue(String value) {
        // Null values are skipped, since the TreeSet could not compare them.
        if (value != null) {
            values.add(value);
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getValues() {
        // Returns a sorted copy, so changes to the list do not reach the bean.
        return new ArrayList<String>(values);
    }

    public int compareTo(InformationFieldBean other) {
        // String.valueOf turns a null name into "null", so a bean with a null name compares equal
        // to one named "null".
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InformationFieldBean && String.valueOf(name).equals(String.valueOf(((InformationFieldBean) o).name));
    }

    @Override
    public int hashCode() {
        // The hash uses the same String.valueOf form as equals, so equal beans hash alike.
        return String.valueOf(name).hashCode();
    }
}
