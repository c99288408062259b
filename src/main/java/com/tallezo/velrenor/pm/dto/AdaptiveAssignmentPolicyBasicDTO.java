/*
 * Holds the numbers and switches of an assignment's basic adaptive policy as a plain serializable
 * bean with no logic: every getter returns its field and every setter overwrites it. A new
 * instance has a null algorithm, all counts 0 and all switches false.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The basic adaptive policy of an assignment: when to branch, when to change difficulty and when to stop.
 */
public class AdaptiveAssignmentPolicyBasicDTO implements Serializable {

	/**
	 * Kept at 1 so serialized copies stay readable after recompiling; an incompatible change to
	 * the fields needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String algorithm;
	/**
	 * Counts are plain ints with no range checks, so negative values are stored as given.
	 */
	private int branchComplete;
	private int exitQuestionsCorrect;
	private int exitQuestionsIncorrect;
	/**
	 * Each exitQuestions count pairs with the exitOnQuestions switch of the same ending; the bean
	 * never ties them, so a count is kept even while its switch is false.
	 */
	private int exitQuestionsSeen;
	private int increaseDifficulty;
	private int decreaseDifficulty;
	private boolean exitOnQuestionsCorrect;
	private boolean exitOnQuestionsIncorrect;
	private boolean exitOnQuestionsSeen;
	/**
	 * The two Streak switches sit beside increaseDifficulty and decreaseDifficulty; as with the
	 * exit pairs, nothing here reads one when setting the other.
	 */
	private boolean increaseDifficultyStreak;
	private boolean decreaseDifficultyStreak;

	/**
	 * Null until set; the bean does not check the name against any known algorithm.
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public int getBranchComplete() {
		return branchComplete;
	}

	public void setBranchComplete(int branchComplete) {
		this.branchComplete = branchComplete;
	}

	public int getExitQuestionsCorrect() {
		return exitQuestionsCorrect;
	}

	public void setExitQuestionsCorrect(int exitQuestionsCorrect) {
		this.exitQuestionsCorrect = exitQuestionsCorrect;
	}

	public int getExitQuestionsIncorrect() {
		return exitQuestionsIncorrect;
	}

	public void setExitQuestionsIncorrect(int exitQuestionsIncorrect) {
		this.exitQuestionsIncorrect = exitQuestionsIncorrect;
	}

	public int getExitQuestionsSeen() {
		return exitQuestionsSeen;
	}

	public void setExitQuestionsSeen(int exitQuestionsSeen) {
		this.exitQuestionsSeen = exitQuestionsSeen;
	}

	public int getIncreaseDifficulty() {
		return increaseDifficulty;
	}

	public void setIncreaseDifficulty(int increaseDifficulty) {
		this.increaseDifficulty = increaseDifficulty;
	}

	public int getDecreaseDifficulty() {
		return decreaseDifficulty;
	}

	public void setDecreaseDifficulty(int decreaseDifficulty) {
		this.decreaseDifficulty = decreaseDifficulty;
	}

	public boolean isExitOnQuestionsCorrect() {
		return exitOnQuestionsCorrect;
	}

	public void setExitOnQuestionsCorrect(boolean exitOnQuestionsCorrect) {
		this.exitOnQuestionsCorrect = exitOnQuestionsCorrect;
	}

	public boolean isExitOnQuestionsIncorrect() {
		return exitOnQuestionsIncorrect;
	}

	public void setExitOnQuestionsIncorrect(boolean exitOnQuestionsIncorrect) {
		this.exitOnQuestionsIncorrect = exitOnQuestionsIncorrect;
	}

	public boolean isExitOnQuestionsSeen() {
		return exitOnQuestionsSeen;
	}

	public void setExitOnQuestionsSeen(boolean exitOnQuestionsSeen) {
		this.exitOnQuestionsSeen = exitOnQuestionsSeen;
	}

	public boolean isIncreaseDifficultyStreak() {
		return increaseDifficultyStreak;
	}

	public void setIncreaseDifficultyStreak(boolean increaseDifficultyStreak) {
		this.increaseDifficultyStreak = increaseDifficultyStreak;
	}

	public boolean isDecreaseDifficultyStreak() {
		return decreaseDifficultyStreak;
	}

	public void setDecreaseDifficultyStreak(boolean decreaseDifficultyStreak) {
		this.decreaseDifficultyStreak = decreaseDifficultyStreak;
	}
}
