package com.tallezo.velrenor.ws.inbound.response;

import com.tallezo.velrenor.ws.outbound.element.GradeBookElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to a grade request: one element per assignment, each with the grades of its users.
 */
public class GradeResponse extends InboundStatusResponse {

	private List<GradeBookElement> list = new ArrayList<GradeBookElement>();

	public List<GradeBookElement> getList() { return list; }
	public void setList(List<GradeBookElement> list) { this.list = list; }

	public void addElement(GradeBookElement element) {
		list.add(element);
	}
}
