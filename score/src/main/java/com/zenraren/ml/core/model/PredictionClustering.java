/*
 * A clustering prediction for one row: the index of its cluster.
 */
package com.zenraren.ml.core.model;

public class PredictionClustering implements IPrediction {

	int cluster;

	public PredictionClustering(int cluster) {
		this.cluster = cluster;
	}

	public int getCluster() {
		return this.cluster;
	}
}
