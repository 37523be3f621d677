/*
 * Builds java.util.logging loggers for the collector that share one handler chosen by initLog,
 * either a console handler or a file handler passed in. A logger fetched while that handler is
 * null gets no handler until getLogger is called again for it, so initLog should run first. When
 * debug is not forced on, a listener polled by UpdateThread switches all loggers between INFO and
 * SEVERE depending on whether a log.info.enable file exists in the agent home.
 */
package com.netease.sentry.javaagent.collector;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.log.PlainConsoleHandler;
import com.netease.sentry.javaagent.collector.config.log.SimpleLoggerFormatter;
import com.netease.sentry.javaagent.collector.util.ArrayUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * 收集器日志工厂
 **/
public class CollectorLogFactory {

    /**
     * Shared handler attached to each logger that getLogger configures. It is null when the
     * appender is not console and no file handler was supplied.
     */
    public static Handler logHandler;

    /**
     * debug模式全局开启标志
     */
    private static boolean initDebugState;

    /**
     * 初始化日志handler
     */
    public static void initLog(Map<String, Object> parameters, Properties properties) {
        // When true, loggers start at INFO and the file-based level switch below is not
        // registered.
        initDebugState = "true".equalsIgnoreCase(properties.getProperty("isDebugEnable"));

        // "console" writes to the console. Any other value, or none, uses the FileHandler passed
        // in as "log_file_handler"; without one, loggers get no shared handler.
        String appender = properties.getProperty("logger.appender","file");
        if("console".equals(appender)) {
            logHandler = new PlainConsoleHandler(new SimpleLoggerFormatter());
        }else {
            logHandler = null == parameters ? null : (FileHandler) parameters.get("log_file_handler");
            if (null != logHandler) {
                logHandler.setFormatter(new SimpleLoggerFormatter());
            }
        }
        String javaagentHome = null == parameters ? null : (String)parameters.get("sentry_javaagent_home");

        //如果初始化时没有强制打开日志，则尝试注册一个update listener会在需要时输出更多的日志帮助排查问题
        if(!initDebugState && StringUtils.isNotBlank(javaagentHome)){
            // The listener's logger is kept in updateListenerLogger so that refreshLoggerLevel
            // leaves it at INFO.
            UpdateThread.getInstance().registerListener(new LogConfigListener(javaagentHome,
                    updateListenerLogger = getLogger(LogConfigListener.class),
                    Level.SEVERE));
        }
    }

    public static Logger getLogger(Class<?> c) {
        Logger logger = Logger.getLogger(shortClassName(c.getCanonicalName()));
        // A logger is configured only once. If it already has handlers it is returned as is, so
        // later calls never reset its level.
        if (ArrayUtil.size(logger.getHandlers()) == 0 && logHandler != null) {
            logger.addHandler(logHandler);
            logger.setUseParentHandlers(false);
            // The level follows the debug flags at configuration time: INFO when either flag is
            // on, otherwise only SEVERE messages pass.
            logger.setLevel(initDebugState || ConfigManager.isDebugEnable()? Level.INFO : Level.SEVERE);
        }
        return logger;
    }

    /**
     * 获取短类名,主要目的是减少日志里面的包名长度
     */
    private static String shortClassName(String clsName) {
        // Strips the agent root package and keeps the leading dot, so a collector class is logged
        // as .collector.AgentLog.
        String pkgName = "com.netease.sentry.javaagent";
        if (clsName.startsWith(pkgName)) {
            return clsName.substring(pkgName.length());
        }
        return clsName;
    }

    public static String getFileEncoding() {
        if (logHandler != null) {
            return logHandler.getEncoding();
        } else {
            return "none";
        }
    }

    private static Logger updateListenerLogger;
    
    /**
     * 动态更新(开启关闭)日志输出等级
     */
    private static void refreshLoggerLevel(Level level){
    	// Sets the level of every logger known to the LogManager, not only the collector's own
    	// loggers.
    	LogManager logManager = LogManager.getLogManager(); 
    	Enumeration<String> names = logManager.getLoggerNames(); 
    	if(names != null){
    		while(names.hasMoreElements()){ 
    			String name = names.nextElement(); 
    			Logger logger = logManager.getLogger(name);
    			if(logger == updateListenerLogger)
    				continue;//这个logger不动
    			if(logger != null){
    				logger.setLevel(level); 
    			}
    		}
    	}
    }
    
    /**
     * Polled through UpdateThread. It changes levels only on a transition, so repeated updates
     * with the file state unchanged do nothing.
     */
    private static class LogConfigListener implements UpdateListener{
    	
    	private String logEnableFilePath;
    	
    	private Logger logger;
    	
    	private Level currentLevel;
    	
    	public LogConfigListener(String javaagentHomePath,Logger logger,Level initLevel){
            this.logEnableFilePath = javaagentHomePath + File.separator + "log.info.enable";
            this.logger = logger;
            // Its own logger is kept at INFO so that switch messages are always written.
            logger.setLevel(Level.INFO);
            this.currentLevel = initLevel;
            logger.info("log config listener listen path=>" + logEnableFilePath);
    	}

		@Override
		public void update() {
			try{
				File file = new File(logEnableFilePath);
				// If the file exists while the level is not INFO, INFO and debug are turned on; if
				// the file is absent while the level is not SEVERE, both are turned off.
				// currentLevel starts as SEVERE, so an existing file takes effect on the first
				// update.
				if(currentLevel != Level.INFO && file.exists()){
					logger.info("enable info log");//之前关闭，要开启
					refreshLoggerLevel(currentLevel = Level.INFO);
					ConfigManager.setIsDebugEnable(true);
				}else if(currentLevel != Level.SEVERE && !file.exists()){
					logger.info("disable info log");//之前开启,要关闭
					refreshLoggerLevel(currentLevel = Level.SEVERE);//关闭
					ConfigManager.setIsDebugEnable(false);
				}
			}catch(Throwable e){
				logger.severe("log config update failed:"+e);
			}
			
		}
    	
    }
    
}
