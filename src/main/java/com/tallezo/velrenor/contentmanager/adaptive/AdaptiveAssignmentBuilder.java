package com.tallezo.velrenor.contentmanager.adaptive;

import com.tallezo.velrenor.contentmanager.assignment.bean.InformationFieldBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.util.LabelValueBean;

/**
 * What the adaptive assignment editor remembers per branch while an assignment is built: the
 * information fields of the questions offered and the information search made so far.
 */
public class AdaptiveAssignmentBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, ArrayList<InformationFieldBean>> informationFields = new HashMap<Integer, ArrayList<InformationFieldBean>>();
    private final Map<Integer, ArrayList<LabelValueBean>> informationSearchHistory = new HashMap<Integer, ArrayList<LabelValueBean>>();

    /** null until set for the branch. */
    public List<InformationFieldBean> getInformationFields(int branch) {
        return informationFields.get(branch);
    }

    public void setInformationFields(int branch, ArrayList<InformationFieldBean> fields) {
        informationFields.put(branch, fields);
    }

    /** null until set for the branch. */
    public List<LabelValueBean> getInformationSearchHistory(int branch) {
        return informationSearchHistory.get(branch);
    }

    public void setInformationSearchHistory(int branch, ArrayList<LabelValueBean> history) {
        informationSearchHistory.put(branch, history);
    }
}
