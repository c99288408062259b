package com.tallezo.velrenor.ldap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * TA attribute names mapped to the values read from a directory entry.
 */
public class TaAttributeCollection extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Sets each attribute on the bean property of the same name (a UserDTO or a user form);
     * attributes the bean has no property for are skipped.
     */
    public void setProperties(Object bean) throws Exception {
        for (Map.Entry<String, String> entry : entrySet()) {
            if (PropertyUtils.isWriteable(bean, entry.getKey())) {
                BeanUtils.setProperty(bean, entry.getKey(), entry.getValue());
            }
        }
    }
}
