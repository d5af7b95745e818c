/*
 * Builds a single-module analysis status record from the values given at construction and sends it
 * either over JMS or through KhClientUtil.writeAnalysisStatus. The isJMSBasedAnalysisUpdateEnabled
 * server property is read on every send to choose the path. call returns true only when the send
 * reports 200, so a caller can run it on an executor, time it out and read the result. run builds
 * a similar record but derives the pid status from the job id and returns nothing.
 */
package com.taldetec.kepler.ws;

import com.taldetec.kepler.ws.util.KhClientUtil;
import com.taldetec.ngs.ws.data.AnalysisStatus;
import com.taldetec.ngs.ws.data.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KhClientThread implements Callable<Boolean> {
	
	private String pidStatus;
	private File analysisDir;
	private int percentage;
	private String jobId;
	private String moduleName;
	private String moduleStatus;
	private String systemRoot;
	private String pid;
	
	private static Log LOG = LogFactory.getLog( KhClientThread.class );
	
    /**
     * Constructor.
     */
    public KhClientThread(String pJobId, File pAnalysisDir, String pModuleName, String pModuleStatus, 
    		int pPercent, String pSystemRoot, String pPid, String pPidStatus) {    	
		jobId = pJobId;
		analysisDir = pAnalysisDir;
		moduleName = pModuleName;
		moduleStatus = pModuleStatus;
		percentage = pPercent;
		systemRoot = pSystemRoot;
		pid = pPid;
		pidStatus = pPidStatus;
    }
    
    public void run(){
	    try{
	    	List<Module> modules = new ArrayList<Module>();		 				    	
	    	AnalysisStatus as = new AnalysisStatus();		 				    	
			Module module = new Module();
	    	module.setName(moduleName);
	    	module.setStatus(moduleStatus);
	    	// A percentage of 0 is left unset on the module, so zero is never sent as an explicit
	    	// value.
	    	if(0 != percentage)
	    		module.setPercentage(percentage);
	    	modules.add(module);
	    	
			as.setDir(analysisDir.getAbsolutePath());
			
			// Here the job id, not pidStatus, becomes the pid status, and no pid is set. With no
			// job id, the status is "failed" when moduleStatus equals failed in any case,
			// otherwise an empty string.
			if (null != jobId && (!jobId.isEmpty()))
				as.setPidStatus(jobId);
			else {
				// moduleStatus must be non-null here, or the NullPointerException is caught and
				// logged below.
				if(moduleStatus .equalsIgnoreCase("failed")){
					as.setPidStatus("failed");
				} else {
					as.setPidStatus("");
				}
			}
			as.setModules(modules);
			
			Properties mgcServerProperties = KhClientUtil.getMGCServerProperties();
			String isJMSBasedAnalysisUpdateEnabledStr = mgcServerProperties.getProperty("isJMSBasedAnalysisUpdateEnabled");
			// Boolean.valueOf gives false for a missing property or any text other than "true" in
			// any case, so the web-service path is the default.
			Boolean isJMSBasedAnalysisUpdateEnabled = Boolean.valueOf(isJMSBasedAnalysisUpdateEnabledStr);
			
			if(isJMSBasedAnalysisUpdateEnabled){
				KhClientUtil.writeAnalysisStatusViaJMS(as);
			}else {
				//Write only for the latest module 
				KhClientUtil.writeAnalysisStatus(as, systemRoot);				 				
			}
		  
	    } catch(Exception ex2){	    	
	    	// run returns nothing, so a failure shows up only in these log lines.
	    	LOG.error(ex2);
	    	LOG.warn("Error in creating Modules list for Analysis status update :" + ex2.getMessage());
	    } 		
    }
    
    /**
     * Sends the status update; runs on a separate thread so the caller can time out
     * instead of blocking.
     */
    @Override
    public Boolean call() throws Exception {
		try{
	    	List<Module> modules = new ArrayList<Module>();		 				    	
			Module module = new Module();
	    	module.setName(moduleName);
	    	module.setStatus(moduleStatus);
	    	if(0 != percentage)
	    		module.setPercentage(percentage);
	    	modules.add(module);
	    	
			AnalysisStatus as = new AnalysisStatus();
			as.setDir(analysisDir.getAbsolutePath());
			as.setPid(pid);
			as.setModules(modules);
			// Unlike run, call sends the pidStatus given at construction unchanged, along with the
			// pid.
			as.setPidStatus(pidStatus);
			
			int responseStatus = 0;
			
			Properties mgcServerProperties = KhClientUtil.getMGCServerProperties();
			String isJMSBasedAnalysisUpdateEnabledStr = mgcServerProperties.getProperty("isJMSBasedAnalysisUpdateEnabled");
			Boolean isJMSBasedAnalysisUpdateEnabled = Boolean.valueOf(isJMSBasedAnalysisUpdateEnabledStr);
			LOG.warn("Is JMS Based Analysis Update Enabled = "+ isJMSBasedAnalysisUpdateEnabled);
			
			if(isJMSBasedAnalysisUpdateEnabled){
				responseStatus = KhClientUtil.writeAnalysisStatusViaJMS(as);
			}else {
				responseStatus = KhClientUtil.writeAnalysisStatus(as, systemRoot);
			}
			
			LOG.info("responseStatus = "+responseStatus);

			// Only 200 counts as success; the JMS client returns 404 on any send failure, and
			// KhClient retries or logs an error when this returns false.
			if (responseStatus == 200)
				return true;
			else
				return false;
			
		}catch(Exception ex2){
			// Any exception, such as a NullPointerException from a null analysis directory,
			// becomes false, so call never throws despite its signature.
			LOG.error(ex2);
			
			LOG.warn("Error Analysis status update through Web Service :" + ex2);
			
			return false;
		} 		
    }

	/**
	 * setPidStatus can replace this value before call runs, which changes what gets sent.
	 */
	public String getPidStatus() {
		return pidStatus;
	}

	public void setPidStatus(String pidStatus) {
		this.pidStatus = pidStatus;
	}    
}
