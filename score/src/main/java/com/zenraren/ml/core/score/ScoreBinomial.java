/*
 * Extends Score with the binomial metrics and a confusion matrix table. Unlike its base it has
 * setters, but only for the five added fields. Equality and hashing cover those same five fields,
 * and the inherited names, time, mse and rmse take no part in equals, hashCode or toString.
 */
package com.zenraren.ml.core.score;

import com.zenraren.ml.core.model.TwoDimensionalTable;

public class ScoreBinomial extends Score {

	double r2;
	double logloss;
	double auc;
	double meanPerClassError;
	TwoDimensionalTable confusionMatrix;

	/**
	 * Passes the seven shared fields up to Score, then sets the five binomial ones.
	 */
	public ScoreBinomial(String modelName, String frameName, String description, String modelCategory,
			long scoringTime, double mse, double rmse, double r2, double logloss, double auc, double meanPerClassError,
			TwoDimensionalTable confusionMatrix) {
		super(modelName, frameName, description, modelCategory, scoringTime, mse, rmse);
		this.r2 = r2;
		this.logloss = logloss;
		this.auc = auc;
		this.meanPerClassError = meanPerClassError;
		this.confusionMatrix = confusionMatrix;
	}

	public double getR2() {
		return this.r2;
	}
	public double getLogloss() {
		return this.logloss;
	}
	public double getAuc() {
		return this.auc;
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
	public void setAuc(double auc) {
		this.auc = auc;
	}
	public void setMeanPerClassError(double meanPerClassError) {
		this.meanPerClassError = meanPerClassError;
	}
	public void setConfusionMatrix(TwoDimensionalTable confusionMatrix) {
		this.confusionMatrix = confusionMatrix;
	}
	public String toString() {
		return "ScoreBinomial(r2=" + this.getR2() + ", logloss=" + this.getLogloss() + ", auc=" + this.getAuc() + ", meanPerClassError=" + this.getMeanPerClassError() + ", confusionMatrix=" + this.getConfusionMatrix() + ")";
	}

	/**
	 * All fields stay at their defaults: zeros and a null confusionMatrix, which equals and
	 * hashCode both handle.
	 */
	public ScoreBinomial() {
	}

	/**
	 * Only the five fields declared here are compared, as in ScoreMultinomial.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ScoreBinomial)) return false;
		final ScoreBinomial other = (ScoreBinomial) o;
		// Asks the other side too, so a subclass that narrows canEqual cannot equal a plain
		// ScoreBinomial in one direction only.
		if (!other.canEqual(this)) return false;
		// Uses Double.compare rather than ==, so NaN matches NaN and 0.0 differs from -0.0, in
		// step with doubleToLongBits in hashCode.
		if (Double.compare(this.getR2(), other.getR2()) != 0) return false;
		if (Double.compare(this.getLogloss(), other.getLogloss()) != 0) return false;
		if (Double.compare(this.getAuc(), other.getAuc()) != 0) return false;
		if (Double.compare(this.getMeanPerClassError(), other.getMeanPerClassError()) != 0) return false;
		final Object this$confusionMatrix = this.getConfusionMatrix();
		final Object other$confusionMatrix = other.getConfusionMatrix();
		if (this$confusionMatrix == null ? other$confusionMatrix != null : !this$confusionMatrix.equals(other$confusionMatrix)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof ScoreBinomial;
	}

	public int hashCode() {
		// The result starts at 1 and is multiplied by 59 before each field is added. For the
		// no-argument instance every double has zero bits and the null matrix adds 43, giving 59^5
		// + 43 = 714924342.
		final int PRIME = 59;
		int result = 1;
		final long $r2 = Double.doubleToLongBits(this.getR2());
		// Folds the 64 bits into an int by XORing the high half onto the low half.
		result = result * PRIME + (int) ($r2 >>> 32 ^ $r2);
		final long $logloss = Double.doubleToLongBits(this.getLogloss());
		result = result * PRIME + (int) ($logloss >>> 32 ^ $logloss);
		final long $auc = Double.doubleToLongBits(this.getAuc());
		result = result * PRIME + (int) ($auc >>> 32 ^ $auc);
		final long $meanPerClassError = Double.doubleToLongBits(this.getMeanPerClassError());
		result = result * PRIME + (int) ($meanPerClassError >>> 32 ^ $meanPerClassError);
		final Object $confusionMatrix = this.getConfusionMatrix();
		result = result * PRIME + ($confusionMatrix == null ? 43 : $confusionMatrix.hashCode());
		return result;
	}
}
