/*
 * Runs one daemon thread that registers repeatedly with the master service. Each loop sleeps,
 * reads the host service tag, calls registerMaster, passes the result to ConfigData.setStatus, and
 * then fetches extra configuration. The first five sleeps are 30 seconds; after that, the delay is
 * the normal or the failure interval from ConfigManager, chosen by the last response. On success,
 * registerMaster publishes the cluster and host ids as system properties, and getConfigExtra reads
 * the cluster id back. stopThread interrupts the thread and waits for it to end.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigExtraRequest;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigExtraResponse;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigRequest;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.MasterInvokerService;
import com.netease.sentry.javaagent.collector.plugin.tomcat.TomcatCollector;
import com.netease.sentry.javaagent.collector.util.Constants;
import com.netease.sentry.javaagent.collector.util.ServiceTagUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.trace.TraceInfoCollector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterTimer extends Thread {

    private static Logger LOG = CollectorLogFactory.getLogger(RegisterTimer.class);
    /**
     * A single instance is created when the class loads; a Thread can start only once, so a second
     * startRegister call throws IllegalThreadStateException.
     */
    private static RegisterTimer thread = new RegisterTimer();
    /**
     * Daemon, so this thread never keeps the JVM alive by itself.
     */
    private RegisterTimer(){ setDaemon(true); }
    /**
     * Counts loop iterations and is never reset; it only decides when the 30-second warm-up ends.
     */
    private static int counter = 0;
    public static void startRegister() {
        thread.start();
    }
    
    public static void stopThread(){    
        try{        
            LOG.log(Level.INFO, "began to stop register thread!");
            // The interrupt makes Thread.sleep throw, and run's catch then ends the loop; join
            // waits for that. If the flag is still set when a call returns, the next sleep throws
            // at once.
            thread.interrupt();
            thread.join();
        }catch(Exception e){
            LOG.log(Level.SEVERE, "failed to stop!",e);
        }   
    }   
    
   /**
    * The previous iteration's response, read to pick the next sleep.
    */
   private AppMasterConfigResponse response = null;
    
    @Override
    public void run() {
        try {
            
            while(true){
                counter++;
                long sleepTime = 0;
                // Iterations 1 to 5 sleep 30000 ms. From the sixth, a configured interval of 10
                // seconds gives 10000 ms, using the failure interval when the last response was
                // null or had a nonzero error code.
                if(counter<6){
                    sleepTime =30000;
                }else {
                    if(response==null || response.getErrorCode()!=0){
                        sleepTime=ConfigManager.getJavaagentRegisterFailInterval()*1000;                    
                    }else{
                        sleepTime=ConfigManager.getJavaagentRegisterInterval() * 1000;                                            
                    }
                }
                
                Thread.sleep(sleepTime);
                String serviceTag = ServiceTagUtil.getHostServiceTag();
                response = registerMaster(serviceTag);
                // The status is passed on even when the response is null.
                ConfigData.setStatus(response);
                // Runs after registerMaster, which sets the cluster id property only on success;
                // until then getConfigExtra logs and returns early.
                getConfigExtra();
            }
            
        }catch(Throwable e){
            LOG.log(Level.INFO, "registering thread exit with interrupted!");
        }
    }
    

    /**
     * The extra configuration response is only logged, in debug mode. A cluster id that is not an
     * integer, such as "abc", throws NumberFormatException, which is caught and logged.
     */
    public static void getConfigExtra() {

        String clusterIdstr = System.getProperty(Constants.CLUSTER_ID_KEY);
        if (StringUtils.isBlank(clusterIdstr) ) {
            LOG.log(Level.SEVERE,"cluster id is empty,will not invoke getExtra info from master!");
            return;
        }
        
        try{
            int clusterId = Integer.parseInt(clusterIdstr);
            AppMasterConfigExtraRequest req = new AppMasterConfigExtraRequest();
            req.setClusterId(clusterId);
            AppMasterConfigExtraResponse r =  MasterInvokerService.getInstance().getAppMasterConfigExtra(req);
            if (null != r && ConfigManager.isDebugEnable()){
                LOG.log(Level.INFO, "MasterExtrainfo:"+r);
            }
            
        }catch(Throwable e){
            LOG.log(Level.SEVERE,"fail to getConfigExtra info from master",e);
        }
        
    }


    /**
     * Returns null when there is no service tag or anything throws. Otherwise it returns the
     * master's response even if that response has a nonzero error code. The Tomcat collector is
     * registered before the tag check.
     */
    public static AppMasterConfigResponse registerMaster(String serviceTag) {
        try{            
            populateCollector();
            if(serviceTag==null){
                LOG.log(Level.SEVERE,"no serviceTag,the server is not a registered server!");       
                return null;
            }
            
            // The serial property is set only if absent, so the first service tag seen keeps it.
            if(null == System.getProperty(Constants.SENTRY_SN)){
                System.setProperty(Constants.SENTRY_SN, serviceTag);
            }
            
            AppMasterConfigRequest request = new AppMasterConfigRequest();
            request.setServiceTag(serviceTag);
            request.setAppName(ConfigManager.getAppName());
            request.setInstance(ConfigManager.getInstanceName());
            request.setClusterName(ConfigManager.getClusterName());
            request.setNeedClusterName(true);
            // The item digest from the last successful registration goes into the request; after a
            // failure none is sent.
            AppMasterConfigResponse previous =ConfigData.previousAppMasterRegisterResponse;
            if((previous!=null) && (previous.getErrorCode()==0)){
                request.setItemMd5(previous.getItemMd5());
            }
            AppMasterConfigResponse response =  MasterInvokerService.getInstance().callHeartBeat(request);
                        
            // A null response throws NullPointerException here, which the catch below turns into a
            // null return.
            if(response.getErrorCode()!=0){
                LOG.log(Level.SEVERE,"response code is not 0 ! actual:"+response.getErrorCode()+",ErrorMsg:"+response.getErrorMsg());
            }else {
                if (ConfigManager.isDebugEnable()){
                    LOG.log(Level.INFO,"register sucess:"+response);
                }
                if(response.getClusterName()!=null){    
                    System.setProperty(Constants.CLUSTER_NAME_KEY,response.getClusterName());                   
                    SystemUtil.setClusterName(response.getClusterName());
                    if (ConfigManager.isDebugEnable()){
                        LOG.log(Level.INFO, "set cluster name Success:"+ response.getClusterName());
                    }
                }
                // The ids are stored as decimal strings; getConfigExtra parses the cluster id back
                // with Integer.parseInt.
                System.setProperty(Constants.CLUSTER_ID_KEY, response.getClusterId()+"");
                System.setProperty(Constants.HOST_ID_KEY, response.getHostId()+"");
                // Called after every successful registration while tracing is enabled, not just
                // the first.
                if (ConfigManager.isTraceEnable()){
                    TraceInfoCollector.start();
                }
            }
                        
            return response;
        }catch(Throwable e){
            String s = "failed to master register! error message:"+e.getMessage()+",type:"+e.getClass().getName();
            LOG.log(Level.SEVERE,s,e);                    
        }

        return null;
    }
    
    
    private static void populateCollector(){
        TomcatCollector.instance.registerIfTomcat();
    }
}
