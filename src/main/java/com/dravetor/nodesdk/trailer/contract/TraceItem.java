package com.dravetor.nodesdk.trailer.contract;

import java.util.Date;

/**
 * One trace entry: its level (INFO or ERROR), the class name an error call names (null
 * otherwise), the description and the time it was recorded.
 */
public class TraceItem {
    /**
     * Holds "INFO" or "ERROR" as TrailerImpl sets it.
     */
    private String level;
    /**
     * Null for info and for the error calls that take no class name.
     */
    private String className;
    private String description;
    /**
     * Written to JSON with the Gson date format TrailerImpl sets.
     */
    private Date time;

    public String getLevel() {
        return level;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public Date getTime() {
        return time;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
