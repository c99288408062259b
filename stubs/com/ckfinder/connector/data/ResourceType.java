/*
 * Stand-in for the CKFinder connector's resource type (com.ckfinder.connector, not served by any
 * reachable registry): a named kind of file with the extensions allowed for it.
 */
package com.ckfinder.connector.data;

public class ResourceType {

    private final String name;
    private String allowedExtensions;

    public ResourceType(String name, String allowedExtensions) {
        this.name = name;
        this.allowedExtensions = allowedExtensions;
    }

    public String getName() {
        return name;
    }

    public String getAllowedExtensions() {
        return allowedExtensions;
    }

    public void setAllowedExtensions(String allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }
}
