/*
 * Base result for one model scored on one frame: the identity fields, the category, the time and
 * the two error metrics that every kind shares. ScoreBinomial builds on it through super. Score
 * itself has no setters and no equals, so its instances compare by identity.
 */
package com.zenraren.ml.core.score;

public class Score {

	String modelName;
	String frameName;
	String description;
	String modelCategory;
	/**
	 * When the score was made, in milliseconds since the epoch.
	 */
	long scoringTime;
	double mse;
	/**
	 * Stored as given; nothing here keeps it equal to the square root of mse.
	 */
	double rmse;

	public Score(String modelName, String frameName, String description, String modelCategory, long scoringTime,
			double mse, double rmse) {
		this.modelName = modelName;
		this.frameName = frameName;
		this.description = description;
		this.modelCategory = modelCategory;
		this.scoringTime = scoringTime;
		this.mse = mse;
		this.rmse = rmse;
	}

	/**
	 * Leaves strings null and numbers zero; ScoreBinomial's no-argument constructor reaches it
	 * implicitly.
	 */
	public Score() {
	}

	public String getModelName() {
		return this.modelName;
	}
	public String getFrameName() {
		return this.frameName;
	}
	public String getDescription() {
		return this.description;
	}
	public String getModelCategory() {
		return this.modelCategory;
	}
	public long getScoringTime() {
		return this.scoringTime;
	}
	public double getMse() {
		return this.mse;
	}
	public double getRmse() {
		return this.rmse;
	}
	public String toString() {
		return "Score(modelName=" + this.getModelName() + ", frameName=" + this.getFrameName() + ", description=" + this.getDescription() + ", modelCategory=" + this.getModelCategory() + ", scoringTime=" + this.getScoringTime() + ", mse=" + this.getMse() + ", rmse=" + this.getRmse() + ")";
	}
}
