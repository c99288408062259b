package com.tallezo.velrenor.ldap;

import java.util.regex.Pattern;

/**
 * Maps one TA (user profile) attribute to the LDAP attribute it is read from, with an optional
 * parser whose group 1 gives the value.
 */
public class TaAttributeMapping {

    String name;
    String dataSource;
    Pattern parser;

    public TaAttributeMapping(String name, String dataSource, Pattern parser) {
        this.name = name;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    public String getDataSource() {
        return dataSource;
    }

    public Pattern getParser() {
        return parser;
    }
}
