package com.zenraren.ml.core.job;

public class Job {

	String name;
	/**
	 * RUNNING, DONE, FAILED or ABORTED.
	 */
	String status;
	/**
	 * The name of the frame or model that the job makes.
	 */
	String destinationName;

	public Job(String name, String status, String destinationName) {
		this.name = name;
		this.status = status;
		this.destinationName = destinationName;
	}

	public String getName() {
		return this.name;
	}
	public String getStatus() {
		return this.status;
	}
	public String getDestinationName() {
		return this.destinationName;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String toString() {
		return "Job(name=" + this.getName() + ", status=" + this.getStatus() + ", destinationName=" + this.getDestinationName() + ")";
	}
}
