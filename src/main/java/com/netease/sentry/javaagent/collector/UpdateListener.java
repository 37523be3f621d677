/*
 * Callback contract for work the update thread repeats at a fixed interval.
 */
package com.netease.sentry.javaagent.collector;

/**
 * 需要定期更新的任务都需要实现这个接口, 对应的实例需要调用UpdateThread.registerListener()注册.
 *
 */
public interface UpdateListener {
    public void update();
}
