/*
 * A trained model's metadata as the client reads it: its name, algorithm, category, the frame it
 * was trained on, its response column and its columns.
 */
package com.zenraren.ml.core.model;

import java.util.List;

public class Model {

	String name;
	AlgorithmType algorithmType;
	/**
	 * Binomial, Multinomial, Regression or Clustering, as the model tests show; it decides which
	 * scoring and prediction types fit the model.
	 */
	String modelCategory;
	String trainingFrameName;
	String responseColumnName;
	/**
	 * All columns of the training frame, the response column included, in frame order.
	 */
	List<String> columnNames;

	public Model(String name, AlgorithmType algorithmType, String modelCategory, String trainingFrameName,
			String responseColumnName, List<String> columnNames) {
		this.name = name;
		this.algorithmType = algorithmType;
		this.modelCategory = modelCategory;
		this.trainingFrameName = trainingFrameName;
		this.responseColumnName = responseColumnName;
		this.columnNames = columnNames;
	}

	public String getName() {
		return this.name;
	}
	public AlgorithmType getAlgorithmType() {
		return this.algorithmType;
	}
	public String getModelCategory() {
		return this.modelCategory;
	}
	public String getTrainingFrameName() {
		return this.trainingFrameName;
	}
	public String getResponseColumnName() {
		return this.responseColumnName;
	}
	public List<String> getColumnNames() {
		return this.columnNames;
	}
	public String toString() {
		return "Model(name=" + this.getName() + ", algorithmType=" + this.getAlgorithmType() + ", modelCategory=" + this.getModelCategory() + ", trainingFrameName=" + this.getTrainingFrameName() + ", responseColumnName=" + this.getResponseColumnName() + ", columnNames=" + this.getColumnNames() + ")";
	}
}
