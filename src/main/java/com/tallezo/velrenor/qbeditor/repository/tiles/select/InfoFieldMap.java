/*
 * Collects the information fields found in a list of question info texts into one bean per field
 * name, adding every value seen. Texts that fail to parse are skipped, and a null list leaves the
 * map empty. getBeans returns the collected beans as a new sorted list.
 */
package com.tallezo.velrenor.qbeditor.repository.tiles.select;

import com.tallezo.velrenor.contentmanager.assignment.bean.InformationFieldBean;

import gateway.question.Information;
import gateway.question.InformationField;
import gateway.question.InitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * The information fields found in the info texts ("name=value;...") of a set of questions, each
 * with the values it takes. Unreadable texts are skipped.
 */
public class InfoFieldMap {

    /**
     * A TreeMap keyed by field name, so each name maps to exactly one bean however many texts
     * contain it.
     */
    private final TreeMap<String, InformationFieldBean> fields = new TreeMap<String, InformationFieldBean>();

    public InfoFieldMap(List<String> infos) {
        if (infos == null) {
            return;
        }
        for (String info : infos) {
            Information information;
            try {
                // Information parses the whole text up front. An InitException drops that text
                // only, and the remaining texts are still read.
                information = new Information(info);
            } catch (InitException e) {
                continue;
            }
            for (int i = 0; i < information.size(); i++) {
                InformationField field = information.getInformationField(i);
                // The first occurrence of a name creates its bean. Later occurrences, in the same
                // or another text, call addValue on that bean, so two texts with colour=red and
                // colour=blue give one "colour" bean with both values.
                InformationFieldBean bean = fields.get(field.getName());
                if (bean == null) {
                    bean = new InformationFieldBean(field.getName());
                    fields.put(field.getName(), bean);
                }
                bean.addValue(field.getValue());
            }
        }
    }

    /** The fields in name order. */
    public List<InformationFieldBean> getBeans() {
        // Copying into a new list means callers can reorder or trim it without changing the map.
        // The beans themselves are still shared.
        List<InformationFieldBean> beans = new ArrayList<InformationFieldBean>(fields.values());
        // Ordering follows InformationFieldBean's own Comparable, not the map's key order.
        Collections.sort(beans);
        return beans;
    }
}
