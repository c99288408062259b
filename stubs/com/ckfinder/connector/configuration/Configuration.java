/*
 * Stand-in for the CKFinder file-browser connector's configuration (com.ckfinder.connector,
 * not served by any reachable registry): only the members this program calls. The resource
 * types (Files, Images, Flash) come from the servlet init-param "resourceTypes", a list of
 * name:ext,ext;... entries, or from these defaults.
 */
package com.ckfinder.connector.configuration;

import com.ckfinder.connector.data.ResourceType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

public class Configuration {

    protected ServletConfig servletConf;

    private Map<String, ResourceType> types;

    public Configuration(ServletConfig servletConfig) {
        this.servletConf = servletConfig;
    }

    protected Configuration createConfigurationInstance() {
        return new Configuration(servletConf);
    }

    public Map<String, ResourceType> getTypes() {
        if (types == null) {
            types = new LinkedHashMap<String, ResourceType>();
            String list = servletConf == null ? null : servletConf.getInitParameter("resourceTypes");
            if (list == null) {
                list = "Files:pdf,doc,txt,zip,png,jpg,gif;Images:png,jpg,jpeg,gif;Flash:swf";
            }
            for (String entry : list.split(";")) {
                int colon = entry.indexOf(':');
                if (colon > 0) {
                    String name = entry.substring(0, colon).trim();
                    types.put(name, new ResourceType(entry.substring(colon + 1)));
                }
            }
        }
        return types;
    }
}
