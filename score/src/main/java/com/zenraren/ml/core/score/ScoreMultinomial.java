/*
 * Holds the results of a multinomial scoring run (r2, log loss, mean per-class error and a
 * confusion matrix) on top of the values Score keeps. Instances come from one of three
 * constructors and are then read or changed through getters and setters. equals and hashCode are
 * built from these four fields, and canEqual lets a subclass refuse equality with this type.
 */
package com.zenraren.ml.core.score;

import com.zenraren.ml.core.model.TwoDimensionalTable;

public class ScoreMultinomial extends Score {

	double r2;
	double logloss;
	double meanPerClassError;
	TwoDimensionalTable confusionMatrix;
	
	public ScoreMultinomial(String modelName, String frameName, String description, String modelCategory,
			long scoringTime, double mse, double rmse, double r2, double logloss, double meanPerClassError,
			TwoDimensionalTable confusionMatrix) {
		super(modelName, frameName, description, modelCategory, scoringTime, mse, rmse);
		this.r2 = r2;
		this.logloss = logloss;
		this.meanPerClassError = meanPerClassError;
		this.confusionMatrix = confusionMatrix;
	}

	public double getR2() {
		return this.r2;
	}
	public double getLogloss() {
		return this.logloss;
	}
	public double getMeanPerClassError() {
		return this.meanPerClassError;
	}
	public TwoDimensionalTable getConfusionMatrix() {
		return this.confusionMatrix;
	}
	public void setR2(double r2) {
		this.r2 = r2;
	}
	public void setLogloss(double logloss) {
		this.logloss = logloss;
	}
	public void setMeanPerClassError(double meanPerClassError) {
		this.meanPerClassError = meanPerClassError;
	}
	public void setConfusionMatrix(TwoDimensionalTable confusionMatrix) {
		this.confusionMatrix = confusionMatrix;
	}
	public String toString() {
		return "ScoreMultinomial(r2=" + this.getR2() + ", logloss=" + this.getLogloss() + ", meanPerClassError=" + this.getMeanPerClassError() + ", confusionMatrix=" + this.getConfusionMatrix() + ")";
	}
	/**
	 * Java implicitly calls Score's no-argument constructor here, so only the four multinomial
	 * fields are filled by this constructor.
	 */
	public ScoreMultinomial(double r2, double logloss, double meanPerClassError, TwoDimensionalTable confusionMatrix) {
		this.r2 = r2;
		this.logloss = logloss;
		this.meanPerClassError = meanPerClassError;
		this.confusionMatrix = confusionMatrix;
	}

	public ScoreMultinomial() {
	}
	
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ScoreMultinomial)) return false;
		final ScoreMultinomial other = (ScoreMultinomial) o;
		// Asking the other object whether it accepts this one keeps equals symmetric when a
		// subclass overrides canEqual.
		if (!other.canEqual(this)) return false;
		// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
		// doubleToLongBits values used in hashCode.
		if (Double.compare(this.getR2(), other.getR2()) != 0) return false;
		if (Double.compare(this.getLogloss(), other.getLogloss()) != 0) return false;
		if (Double.compare(this.getMeanPerClassError(), other.getMeanPerClassError()) != 0) return false;
		final Object this$confusionMatrix = this.getConfusionMatrix();
		final Object other$confusionMatrix = other.getConfusionMatrix();
		// Two null matrices count as equal; otherwise the table's own equals decides.
		if (this$confusionMatrix == null ? other$confusionMatrix != null : !this$confusionMatrix.equals(other$confusionMatrix)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof ScoreMultinomial;
	}

	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final long $r2 = Double.doubleToLongBits(this.getR2());
		// XOR of the high and low halves folds the 64-bit pattern into an int, e.g. bits
		// 0x00000001_00000002 give 3.
		result = result * PRIME + (int) ($r2 >>> 32 ^ $r2);
		final long $logloss = Double.doubleToLongBits(this.getLogloss());
		result = result * PRIME + (int) ($logloss >>> 32 ^ $logloss);
		final long $meanPerClassError = Double.doubleToLongBits(this.getMeanPerClassError());
		result = result * PRIME + (int) ($meanPerClassError >>> 32 ^ $meanPerClassError);
		final Object $confusionMatrix = this.getConfusionMatrix();
		// A null matrix adds the fixed 43, so it still changes the hash.
		result = result * PRIME + ($confusionMatrix == null ? 43 : $confusionMatrix.hashCode());
		return result;
	}
}
