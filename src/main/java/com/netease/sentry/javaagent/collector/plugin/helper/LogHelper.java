/*
 * Static helpers that log a throwable at SEVERE through the collector's logger and ignore null
 * throwables. The two-argument form prefixes the throwable's message with the caller's text and a
 * comma, for example "put failed,timeout". The errorIfDebugEnable variants log only while
 * ConfigManager reports debug mode, and then delegate to the plain error methods.
 */
package com.netease.sentry.javaagent.collector.plugin.helper;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志辅助类
 */
public class LogHelper {
	private static Logger LOG = CollectorLogFactory.getLogger(LogHelper.class);
	
	@DoNotChange
	public static void error(Throwable e){
		if(null==e){
			return;
		}
		LOG.log(Level.SEVERE, e.getMessage(),e);
	}
	
	@DoNotChange
	public static void error(String info,Throwable e){
		if(null==e){
			return;
		}
		LOG.log(Level.SEVERE, info+","+e.getMessage(),e);
	}
	@DoNotChange
	public static void errorIfDebugEnable(Throwable e){
		if(ConfigManager.isDebugEnable()){
			error(e);
		}
	}
	@DoNotChange
	public static void errorIfDebugEnable(String info,Throwable e){
		if(ConfigManager.isDebugEnable()){
			error(info, e);
		}
	}

}
