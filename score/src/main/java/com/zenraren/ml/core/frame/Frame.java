/*
 * A frame's metadata as the client reads it from the server: its name, column names and types in
 * matching order, its total row count, and rows only when they were asked for.
 */
package com.zenraren.ml.core.frame;

import java.util.List;

public class Frame {

	String name;
	List<String> columnNames;
	List<String> columnTypes;
	/**
	 * The frame's full row count, kept even when rows is null or holds only a page.
	 */
	long rowCount;
	/**
	 * Null unless the rows were asked for; each row holds its values as text, in column order.
	 */
	List<List<String>> rows;

	public Frame(String name, List<String> columnNames, List<String> columnTypes, long rowCount, List<List<String>> rows) {
		this.name = name;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.rowCount = rowCount;
		this.rows = rows;
	}

	public String getName() {
		return this.name;
	}
	public List<String> getColumnNames() {
		return this.columnNames;
	}
	public List<String> getColumnTypes() {
		return this.columnTypes;
	}
	public long getRowCount() {
		return this.rowCount;
	}
	public List<List<String>> getRows() {
		return this.rows;
	}
	/**
	 * Leaves out rows, so the text stays short however many rows were fetched.
	 */
	public String toString() {
		return "Frame(name=" + this.getName() + ", columnNames=" + this.getColumnNames() + ", columnTypes=" + this.getColumnTypes() + ", rowCount=" + this.getRowCount() + ")";
	}
}
