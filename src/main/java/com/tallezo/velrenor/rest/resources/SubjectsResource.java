/*
 * Picks one language for the request and wraps each subject with its name in that language.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.rest.helpers.NamedSubject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Subjects as the question resources see them.
 */
public class SubjectsResource extends RestResource {

	/**
	 * The subjects named in the request's language (parameter lang, else the browser's).
	 */
	public static List<NamedSubject> getSubjectNames(List<SubjectDTO> subjects, HttpServletRequest request)
			throws ServiceProviderException {
		String lang = request.getParameter("lang");
		// An empty lang parameter counts as absent; with no request locale the language falls back
		// to "en".
		if (lang == null || lang.length() == 0) {
			lang = request.getLocale() == null ? "en" : request.getLocale().getLanguage();
		}
		List<NamedSubject> names = new ArrayList<NamedSubject>();
		// A null list yields an empty result.
		if (subjects != null) {
			for (SubjectDTO subject : subjects) {
				// NamedSubject falls back to the subject's first name when none matches lang.
				names.add(new NamedSubject(subject, lang));
			}
		}
		return names;
	}
}
