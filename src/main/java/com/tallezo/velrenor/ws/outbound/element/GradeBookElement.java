/*
 * Describes one assignment as a gradebook column. It holds the assignment's id and class, its
 * name, its mode as a number with a description, its passing score, total points, weight, time
 * limit and policy, and its start and end times. A list of per-user grades goes with it. The
 * getters and setters pass the fields straight through, and addElement appends to whatever list is
 * held at that moment.
 */
package com.tallezo.velrenor.ws.outbound.element;

import java.util.ArrayList;
import java.util.List;

/**
 * An assignment of a class as a gradebook column (dates in ms), with the grades of its users.
 */
public class GradeBookElement {

	private long id;
	private long classId;
	private String name;
	private int mode;
	private String modeDescription;
	private int passingScore;
	/**
	 * This is a Double, unlike the other numbers, so an unset total stays null, while the int and
	 * long fields read 0.
	 */
	private Double totalPoints;
	private int weight;
	private int timeLimit;
	private String policy;
	/**
	 * These are times in milliseconds, and both are 0 when never set.
	 */
	private long start;
	private long end;
	/**
	 * The list starts empty. addElement adds to the list held at call time, so a list given to
	 * setList receives later additions, and a null list makes addElement throw
	 * NullPointerException.
	 */
	private List<GradeElement> list = new ArrayList<GradeElement>();

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getClassId() { return classId; }
	public void setClassId(long classId) { this.classId = classId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public String getModeDescription() { return modeDescription; }
	public void setModeDescription(String modeDescription) { this.modeDescription = modeDescription; }
	public int getPassingScore() { return passingScore; }
	public void setPassingScore(int passingScore) { this.passingScore = passingScore; }
	public Double getTotalPoints() { return totalPoints; }
	public void setTotalPoints(Double totalPoints) { this.totalPoints = totalPoints; }
	public int getWeight() { return weight; }
	public void setWeight(int weight) { this.weight = weight; }
	public int getTimeLimit() { return timeLimit; }
	public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
	public String getPolicy() { return policy; }
	public void setPolicy(String policy) { this.policy = policy; }
	public long getStart() { return start; }
	public void setStart(long start) { this.start = start; }
	public long getEnd() { return end; }
	public void setEnd(long end) { this.end = end; }
	/**
	 * Returns the live list, so changes made through it change this element.
	 */
	public List<GradeElement> getList() { return list; }
	public void setList(List<GradeElement> list) { this.list = list; }

	public void addElement(GradeElement element) {
		list.add(element);
	}
}
