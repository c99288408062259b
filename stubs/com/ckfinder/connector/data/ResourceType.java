/*
 * Stand-in for the CKFinder connector's resource type (com.ckfinder.connector, not served by any
 * reachable registry): a kind of file, with the extensions allowed for it.
 */
package com.ckfinder.connector.data;

public class ResourceType {

    private String allowedExtensions;

    public ResourceType(String allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    public String getAllowedExtensions() {
        return allowedExtensions;
    }

    public void setAllowedExtensions(String allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }
}
