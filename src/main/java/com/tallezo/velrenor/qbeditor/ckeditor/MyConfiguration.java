/*
 * Replaces, every time resource types are requested, each CKFinder type's allowed extensions with
 * the FILE_EXTENSIONS system property, so all types share one list.
 */
package com.tallezo.velrenor.qbeditor.ckeditor;

import com.ckfinder.connector.configuration.Configuration;
import com.ckfinder.connector.data.ResourceType;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;

public class MyConfiguration extends Configuration{
    public MyConfiguration(ServletConfig servletConfig)
    {
        super(servletConfig);
    }
 
    protected Configuration createConfigurationInstance()
    {
        // Building this subclass rather than the parent keeps the extension override on new
        // instances.
        return new MyConfiguration(servletConf);
    }
    
    @Override
    public Map<String, ResourceType> getTypes(){
        Map<String, ResourceType> types = super.getTypes();
        if (types!=null){
            Set<String> keys = types.keySet();
            for (String key : keys){
                ResourceType type = types.get(key);
                // Spaces are removed, so "jpg, png" becomes "jpg,png"; an unset property gives the
                // empty default.
                type.setAllowedExtensions(VelreNorSystemConfiguration.getProperty("FILE_EXTENSIONS", "").replaceAll(" ", ""));
            }
            return types;
        }
        return types;
    }
}
