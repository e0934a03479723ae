package com.zenraren.ml.core.model;

import java.util.Map;

public class Row {

	/**
	 * Column name to value; it must be mutable, since predicting drops its null and empty values.
	 */
	Map<String, Object> data;

	public Row(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getData() {
		return this.data;
	}
	public String toString() {
		return "Row(data=" + this.getData() + ")";
	}
}
