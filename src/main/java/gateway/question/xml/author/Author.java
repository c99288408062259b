/*
 * Holds an author's identifiers and display name as a serializable value. It is filled either from
 * an AuthorDTO, with each UUID wrapped in a UID, or from a UID string plus fixed sample values.
 */
package gateway.question.xml.author;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AuthorDTO;

import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.UUID;

public class Author implements Serializable{

	private static final long serialVersionUID = 1L;
	public UID uid;
	public String displayName;
	public UID instanceUid;
	public UID defaultSchool;
	
	public Author() {
		
	}
	
	// Builds the author element from the given author DTO.
	public Author(AuthorDTO authorDTO) throws ServiceProviderException {
		// A UUID is wrapped only when the DTO has one, so missing DTO values leave the matching
		// field null.
		UUID uuid = authorDTO.getUid();
		if (uuid != null){
			this.uid = new UID(uuid);
		}
		String name = authorDTO.getDisplayName();
		// An empty display name is treated like null and leaves the field null.
		if (name != null && name.length() > 0){
			this.displayName = name;
		}
		uuid = authorDTO.getInstanceUid();
		if (uuid != null){
			this.instanceUid = new UID(uuid);
		}
		uuid = authorDTO.getDefaultSchool();
		if (uuid != null){
			this.defaultSchool = new UID(uuid);
		}
	}
	
	// test constructor
	public Author(String aUidStr) {
		// UUID.fromString throws IllegalArgumentException on a malformed string, and a null
		// argument fails at trim.
		this.uid = new UID(UUID.fromString(aUidStr.trim()));
		this.displayName = "Sample Author";
		
		this.instanceUid = new UID(UUID.fromString("680a32bd-1436-46be-a486-300d520f13c0"));
		this.defaultSchool = new UID(UUID.fromString("7478a0a1-5656-45b4-be34-87efcc06bfe0"));
	}

}
