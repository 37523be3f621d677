/*
 * Shared base state for the model aggregators: an enable switch, a row cap defaulting to 500,
 * flags for being full and for collecting after full, an output marker and an upload flag, all
 * exposed through plain accessors. The volatile fields can be changed by one thread and read by
 * collecting threads without locking, while isFullOuputted and needToUpload are plain fields.
 */
package com.netease.sentry.javaagent.collector.api;

import java.util.List;
import java.util.Map;

public abstract class AbstractAggregator implements ModelAggregator {

    protected volatile boolean isEnable = true;
    protected volatile int maxRowCount = 500;
    protected volatile boolean isFull = false;
    protected volatile boolean isCollectorAfterFull = false;
    protected boolean isFullOuputted = false;
    protected boolean needToUpload=true;

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean isFullOuputted() {
        return isFullOuputted;
    }

    public void setFullOuputted(boolean isFullOuputted) {
        this.isFullOuputted = isFullOuputted;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int rowCount) {
        this.maxRowCount = rowCount;
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean isFull) {
        this.isFull = isFull;
    }

    public boolean isCollectAfterFull() {
        return isCollectorAfterFull;
    }

    public void setCollectAfterFull(boolean isCollectorAfterFull) {
        this.isCollectorAfterFull = isCollectorAfterFull;
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // No post-harvest rows by default; a subclass overrides this to add them.
        return null;
    }
    
    public boolean isNeedToUpload(){
        return this.needToUpload;
    }
    public void setNeedToUpload(boolean needToUpload){
        this.needToUpload=needToUpload;
    }

}
