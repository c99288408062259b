/*
 * Declares a system-property service: it reads all properties as a key-to-value map and writes a
 * map back. It also finds one property by key, builds and saves a form, and sets modified dates on
 * DTOs. Every method except setModifiedDate declares ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.systemproperty;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;
import com.tallezo.velrenor.systemadmin.struts.actionform.SystemPropertiesActionForm;

import java.util.List;
import java.util.Map;

public interface ISystemPropertyServiceProvider extends IBaseServiceProvider {

	Map<String, String> retrieveProperties() throws ServiceProviderException;

	void updateProperties(Map<String, String> form) throws ServiceProviderException;

    public SystemPropertyDTO findByKey(String key) throws ServiceProviderException;

    public SystemPropertiesActionForm populateActionForm() throws ServiceProviderException;

    /**
     * Overloads the Map version of updateProperties, which returns nothing; this one takes the
     * form and returns a list of DTOs.
     */
    public List<SystemPropertyDTO> updateProperties(SystemPropertiesActionForm form) throws ServiceProviderException;
    
    public void setModifiedDate(List<SystemPropertyDTO> dtos);
}
