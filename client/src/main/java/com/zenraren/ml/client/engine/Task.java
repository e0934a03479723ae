package com.zenraren.ml.client.engine;

import com.google.gson.JsonObject;

/**
 * A task kept by the scheduler.
 */
public class Task {

    private String name;
    private String cronTrigger;
    private String taskType;
    /**
     * The group, name, version, rulePath and body of the engine task, as Client.toJsonObject builds them.
     */
    private JsonObject taskInput;
    private String status;

    public String getName() {
        return name;
    }

    public String getCronTrigger() {
        return cronTrigger;
    }

    public String getTaskType() {
        return taskType;
    }

    public JsonObject getTaskInput() {
        return taskInput;
    }

    public String getStatus() {
        return status;
    }

}
