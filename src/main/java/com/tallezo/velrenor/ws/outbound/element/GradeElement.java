package com.tallezo.velrenor.ws.outbound.element;

/**
 * One user's grade of an assignment (date in ms), with the data the LMS gave at launch.
 */
public class GradeElement {

	private String userLogin;
	private Double score;
	private long dateGraded;
	private String externalData;

	public String getUserLogin() { return userLogin; }
	public void setUserLogin(String userLogin) { this.userLogin = userLogin; }
	public Double getScore() { return score; }
	public void setScore(Double score) { this.score = score; }
	public long getDateGraded() { return dateGraded; }
	public void setDateGraded(long dateGraded) { this.dateGraded = dateGraded; }
	public String getExternalData() { return externalData; }
	public void setExternalData(String externalData) { this.externalData = externalData; }
}
