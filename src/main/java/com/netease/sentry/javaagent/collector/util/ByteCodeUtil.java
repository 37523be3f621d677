/*
 * Offers two static helpers. One turns a class name, a method name and parameter types into a
 * readable signature string. The other asks the master service, through a heartbeat call, for this
 * instance's cluster name and records the answer as a system property. Neither helper keeps state
 * of its own; getClusterName reads the last register response held in ConfigData.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.harvest.ConfigData;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigRequest;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.MasterInvokerService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteCodeUtil {
	private static Logger LOG = CollectorLogFactory.getLogger(ByteCodeUtil.class);

	/**
	 * Parameters are written by simple name, separated by commas without spaces, and a null array
	 * gives empty parentheses, as in "A.m()". The first-element flag keeps a comma from leading
	 * the list.
	 */
	public static String generateSignatureString(String className,String methodName, Class<?>[] parmsTypes){
		StringBuilder sb = new StringBuilder();
		sb.append(className).append(".").append(methodName);
		sb.append("(");
		if (parmsTypes != null) {
			boolean isFirst = true;
			for (Class<?> c : parmsTypes) {
				if (isFirst) {
					isFirst = false;
					
					sb.append(c.getSimpleName());
				}else{
					sb.append(",");
					sb.append(c.getSimpleName());
				}
			}
		}
		sb.append(")");
		return sb.toString();
		
	}

	/**
	 * Returns the cluster name only when the master reports one with error code 0. A successful
	 * response without a name stores the cluster id under CLUSTER_ID_KEY and still returns null. A
	 * nonzero error code or any exception also gives null, and the exception is logged.
	 */
	public static String getClusterName() {
		try {
			AppMasterConfigRequest request = new AppMasterConfigRequest();
			request.setServiceTag(ServiceTagUtil.getHostServiceTag());
			request.setAppName(ConfigManager.getAppName());
			request.setInstance(ConfigManager.getInstanceName());
			request.setClusterName(ConfigManager.getClusterName());
			request.setNeedClusterName(true);

			AppMasterConfigResponse previous = ConfigData.previousAppMasterRegisterResponse;
			// A previous response supplies its item MD5 to the request only when that response had
			// error code 0.
			if (previous != null && previous.getErrorCode() == 0) {
				request.setItemMd5(previous.getItemMd5());
			}

			AppMasterConfigResponse response = MasterInvokerService
					.getInstance().callHeartBeat(request);
			if (response.getErrorCode() != 0) {
				return null;
			}

			String clusterName = response.getClusterName();
			if (clusterName != null) {
				System.setProperty(Constants.CLUSTER_NAME_KEY, clusterName);
				return clusterName;
			} else {
				System.setProperty(Constants.CLUSTER_ID_KEY,
						response.getClusterId() + "");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "failed to get cluster name", e);
			return null;
		}

		return null;
	}

	/**
	 * With the values below this prints "com.netease.com.xxx.sayHello(String,int)".
	 */
	public static void main(String[] args) {
		String className = "com.netease.com.xxx";
		String methodName = "sayHello";
		Class<?>[] cc = new Class[2];
		cc[0] = String.class;
		cc[1] = int.class;

		String result = generateSignatureString(className, methodName, cc);
		System.out.println(result);
	}

}
