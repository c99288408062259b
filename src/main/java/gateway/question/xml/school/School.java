/*
 * Copies a school record into a serializable form holding its uid, name and parent uid, setting
 * only values that are present; a second constructor fills fixed sample values around a given uid.
 */
package gateway.question.xml.school;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SchoolDTO;

import gateway.question.xml.name.Name;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.UUID;

public class School implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
     * The School's UID.
     */
    public UID uid;
    
    /**
     * The School's name. 
     */
    public Name name;
    
    public UID parentUid;

    
    public School() {}
    
    public School(SchoolDTO schoolDTO) throws ServiceProviderException { 
    	
    	// A null uid or parent uid, or a null or empty name, leaves that field null.
    	UUID u = schoolDTO.getUid();
    	if (u != null) {
    		this.uid = new UID(u);    		
    	}
    	
    	String s = schoolDTO.getName();
    	if (s != null && s.length() > 0) {
    		this.name = new Name(s);
    	}
    	
    	u = schoolDTO.getParentUid();
    	if (u != null) {
    		this.parentUid = new UID(u);
    	}    
    }
    
    /**
     * Builds a school with fixed sample data.
     */
    public School(String sUidStr)
    {
    	// UUID.fromString throws IllegalArgumentException when the trimmed string is not a valid
    	// UUID.
    	this.uid = new UID(UUID.fromString(sUidStr.trim()));
        this.name = new Name("Sample College");
        this.parentUid = new UID(UUID.fromString("c40ad0f8-8380-430d-81e3-20914b624eb0"));
    }
}
