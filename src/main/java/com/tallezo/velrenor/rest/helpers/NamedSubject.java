package com.tallezo.velrenor.rest.helpers;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A subject with its name in one language (the first name it has when none is in that language).
 * As a POST body only its uid is needed.
 */
@XmlRootElement
public class NamedSubject {
	private UUID uid;
	private String name;
	private SubjectDTO subject;

	public NamedSubject() {
	}

	public NamedSubject(SubjectDTO subject, String lang) throws ServiceProviderException {
		this.subject = subject;
		this.uid = subject.getUid();
		if (subject.getNames() != null) {
			for (SubjectNameDTO n : subject.getNames()) {
				if (this.name == null || (lang != null && lang.equalsIgnoreCase(n.getLanguage()))) {
					this.name = n.getName();
				}
			}
		}
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The subject, loaded by uid when this one came as a request body.
	 */
	@JsonIgnore
	public SubjectDTO getSubject() throws ServiceProviderException {
		if (subject == null && uid != null) {
			subject = ServiceFactory.subjectService().getSubject(uid);
		}
		return subject;
	}
}
