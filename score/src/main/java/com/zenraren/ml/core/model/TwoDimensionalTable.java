/*
 * Holds a grid of doubles labelled by row and column headers, the shape ScoreBinomial uses for its
 * confusion matrix, and gives it value equality: two tables match when all three of their lists
 * are equal element by element.
 */
package com.zenraren.ml.core.model;

import java.util.List;

public class TwoDimensionalTable {

	List<String> rowHeaders;
	List<String> columnHeaders;
	/**
	 * One list per row header, one value per column header.
	 */
	List<List<Double>> cellValues;

	/**
	 * Keeps the three lists by reference, with no check that cellValues has one row per row header
	 * or one cell per column header.
	 */
	public TwoDimensionalTable(List<String> rowHeaders, List<String> columnHeaders, List<List<Double>> cellValues) {
		this.rowHeaders = rowHeaders;
		this.columnHeaders = columnHeaders;
		this.cellValues = cellValues;
	}

	public List<String> getRowHeaders() {
		return this.rowHeaders;
	}
	public List<String> getColumnHeaders() {
		return this.columnHeaders;
	}
	public List<List<Double>> getCellValues() {
		return this.cellValues;
	}
	public String toString() {
		return "TwoDimensionalTable(rowHeaders=" + this.getRowHeaders() + ", columnHeaders=" + this.getColumnHeaders() + ", cellValues=" + this.getCellValues() + ")";
	}
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TwoDimensionalTable)) return false;
		final TwoDimensionalTable other = (TwoDimensionalTable) o;
		return java.util.Objects.equals(this.getRowHeaders(), other.getRowHeaders())
				&& java.util.Objects.equals(this.getColumnHeaders(), other.getColumnHeaders())
				&& java.util.Objects.equals(this.getCellValues(), other.getCellValues());
	}

	public int hashCode() {
		return java.util.Objects.hash(this.getRowHeaders(), this.getColumnHeaders(), this.getCellValues());
	}
}
