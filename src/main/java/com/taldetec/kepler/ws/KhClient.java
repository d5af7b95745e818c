package com.taldetec.kepler.ws;

import com.taldetec.kepler.ws.util.KhClientConstants;
import com.taldetec.kepler.ws.util.KhClientUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KhClient {

	private static Log LOG = LogFactory.getLog( KhClientThread.class );
	
	/**
	 * Updates the analysis status of the Jobs processed on it's behalf.
	 * This method will run with no retry attempts.
	 * @param jobId 
	 * @param dir 
	 * @param moduleName
	 * @param moduleStatus
	 * @param statusPercent
	 * @param systemRoot
	 * @param enableStatusUpdater
	 */
	public static void updateAnalysisStatus(String jobId, File dir, String moduleName, String moduleStatus, int statusPercent, 
			Object systemRoot, Object enableStatusUpdater, String pid, String pidStatus) {	
	
		// Single attempt, no retry. Success or failure is only logged and never reported to the
		// caller.
		boolean enabled = true;
		
		//Check if the status updater is enabled (or not).
		//An empty value counts as enabled, otherwise the value is parsed as a boolean.
		//If not supplied, it's null
		if(null != enableStatusUpdater) {
			// enableStatusUpdater must be a String, or this cast throws ClassCastException. An
			// empty string counts as enabled.
			if(((String)enableStatusUpdater).isEmpty())
				enabled = true;
			else						
				enabled = new Boolean(((String)enableStatusUpdater));
			
			// new Boolean(String) is true only for "true" in any case. Any other text, such as
			// "yes" or "1", disables the update.
			if(!enabled) 
				return;
		}
		
		if(updateStatus(jobId, dir, moduleName, moduleStatus, statusPercent, systemRoot, enableStatusUpdater, pid, pidStatus))
			LOG.info(String.format("Status update completed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s", 
					pid, jobId, moduleName, moduleStatus));
		else 
			LOG.error(String.format("Status update failed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s.", 
					pid, jobId, moduleName, moduleStatus));
	}
	
	/**
	 * Updates the analysis status of the Jobs processed on it's behalf.
	 * This method will run with retry attempts as configured in the server properties.
	 * The default is three retry attempts separated by a one second interval.
	 * @param jobId 
	 * @param dir 
	 * @param moduleName
	 * @param moduleStatus
	 * @param statusPercent
	 * @param retry 
	 * @param systemRoot
	 * @param enableStatusUpdater
	 * @throws InterruptedException
	 */
	public static void updateAnalysisStatus(String jobId, File dir, String moduleName, String moduleStatus, int statusPercent, 
			Object systemRoot, Object enableStatusUpdater, String pid, String pidStatus, boolean retry) throws InterruptedException {
		
		// Same enable rule as the no-retry overload: null or empty means enabled, otherwise the
		// value must parse as "true".
		boolean enabled = true;
		
		if(null != enableStatusUpdater) {
			if(((String)enableStatusUpdater).isEmpty())
				enabled = true;
			else						
				enabled = new Boolean(((String)enableStatusUpdater));
			
			if(!enabled) 
				return;
		}
		
		if(retry) {
			// The defaults are 3 attempts, 1000 ms apart. Either one is replaced by the matching
			// server property when that property is present.
			int stats_retry = 3;
			int stats_retry_interval = 1000;
			
			// systemRoot must be non-null. Its toString() is used as the root for locating the
			// server properties.
			Properties system_properties = KhClientUtil.getServerProperties(systemRoot.toString());
						
			Object stats_retry_obj = system_properties.getProperty(KhClientConstants.IR_SERVER_STATUSUPDATE_RETRY);
			if(null != stats_retry_obj)
				stats_retry = Integer.parseInt(stats_retry_obj.toString());
			
			Object stats_retry_interval_obj = system_properties.getProperty(KhClientConstants.IR_SERVER_STATUSUPDATE_RETRY_INTERVAL);
			if(null != stats_retry_interval_obj)
				stats_retry_interval = Integer.parseInt(stats_retry_interval_obj.toString());
			
			boolean success = false;
			// A retry count of 0 or less means no attempt is made, and the failure message is
			// logged.
			for(int i = 0; i < stats_retry; i++) {
				if(updateStatus(jobId, dir, moduleName, moduleStatus, statusPercent, systemRoot, enableStatusUpdater, pid, pidStatus)) {
					LOG.info(String.format("Status update completed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s",
							pid, jobId, moduleName, moduleStatus));
					success = true;
					break;
				}
				// The sleep also runs after the last failed attempt. For example, 3 failed
				// attempts at 1000 ms take at least 3 seconds plus the time of the attempts.
				Thread.sleep(stats_retry_interval);
			}
			if(!success) {
				LOG.error(String.format("Status update failed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s.", 
						pid, jobId, moduleName, moduleStatus));
			}
		}
		else{
			if(updateStatus(jobId, dir, moduleName, moduleStatus, statusPercent, systemRoot, enableStatusUpdater, pid, pidStatus)) {
				LOG.info(String.format("Status update completed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s", 
						pid, jobId, moduleName, moduleStatus));
			}
			else{ 
				LOG.error(String.format("Status update failed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s.", 
						pid, jobId, moduleName, moduleStatus));
			}
		}
	}


	/**
	 * Updates the status with a timeout of 10 seconds.
	 * @param jobId
	 * @param dir
	 * @param moduleName
	 * @param statusMessage
	 * @param statusPercent
	 * @param systemRoot
	 * @param enableStatusUpdater
	 * @return true if the update succeeded
	 */
	private static boolean updateStatus(String jobId, File dir, String moduleName, String statusMessage, int statusPercent, 
			Object systemRoot, Object enableStatusUpdater, String pid, String pidStatus){
	
		// A new single-thread pool is created for each call. Every return path after invokeAll
		// calls shutdownNow, so the worker thread does not outlive the call.
		ExecutorService service = Executors.newFixedThreadPool(1);
		List<Future<Boolean>> futures = null;
		
		KhClientThread statsUpdateThread = new KhClientThread(jobId, dir, moduleName, 
				statusMessage, statusPercent, systemRoot.toString(), pid, pidStatus);
	
		try {
			ArrayList<KhClientThread> task = new ArrayList<KhClientThread>(1);
			task.add(statsUpdateThread);
			// invokeAll waits at most 10 seconds. A task still running then is cancelled, and its
			// future reports isCancelled.
			futures = service.invokeAll(task, 10, TimeUnit.SECONDS);			
		}catch(InterruptedException ex) {
			LOG.warn(String.format("CALLING for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s, PIDStatus: %s, Percent : %s. Error: %s", 
					pid, jobId, moduleName, statusMessage, pidStatus, statusPercent, ex.getMessage()));
			// Keep the interrupt, so the retry loop's sleep stops the retries.
			Thread.currentThread().interrupt();
			
            //Force shutdown because some tasks are not finished yet
            service.shutdownNow();
			return false;
		} catch(Exception ex) {
			LOG.warn(String.format("CALLING for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s, PIDStatus: %s, Percent : %s. Error: %s", 
					pid, jobId, moduleName, statusMessage, pidStatus, statusPercent, ex.getMessage()));
			
            //Force shutdown because some tasks are not finished yet
            service.shutdownNow();
			return false;
		}
		
		//Process the first future only
		for(Iterator<Future<Boolean>> it = futures.iterator(); it.hasNext();) {
			Future<Boolean> future = it.next();
			try {
				if(future.isCancelled()){
					LOG.warn(String.format("Status update cancelled for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s", 
							pid, jobId, moduleName, statusMessage));
					
                    //Force shutdown because some tasks are not finished yet
                    service.shutdownNow();
					return false;
				}
																				
				// After invokeAll every future is already done, so get returns at once or throws.
				// The 10 second timeout only applies as a bound.
				if(future.get(10, TimeUnit.SECONDS)) { 
	                //future has completed
	                if (future.isDone()) {
	    				LOG.debug(String.format("Status update completed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s", 
	    						pid, jobId, moduleName, statusMessage));	    				
	    				//Force shutdown because any tasks are not pending or running.
	    				service.shutdownNow();
	                    return true;
	                }
				}
				// Reached when the task returned false, meaning the write did not report status
				// 200.
				service.shutdownNow();
				return false;
			} catch(InterruptedException ex){ 
				LOG.error(ex);
				LOG.warn(String.format("Status update interrupted for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s. ERROR: %s", 
						pid, jobId, moduleName, statusMessage, ex.getMessage()));
	            //Force shutdown because some tasks are not finished yet
	            service.shutdownNow();
				return false;
			} catch(ExecutionException ex) {
				LOG.error(ex);
				LOG.warn(String.format("Status update failed for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s. ERROR: %s", 
						pid, jobId, moduleName, statusMessage, ex.getMessage()));
	            //Force shutdown because some tasks are not finished yet
	            service.shutdownNow();
				return false;
			} catch(CancellationException ex){
				LOG.error(ex);
				LOG.warn(String.format("Status update cancelled for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s. ERROR: %s", 
						pid, jobId, moduleName, statusMessage, ex.getMessage()));
	            //Force shutdown because some tasks are not finished yet
	            service.shutdownNow();
				return false;
			} catch(TimeoutException ex) { 
				LOG.error(ex);
				LOG.warn(String.format("Status update timed out for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s. ERROR: %s", 
						pid, jobId, moduleName, statusMessage, ex.getMessage()));
	            //Force shutdown because some tasks are not finished yet
	            service.shutdownNow();
				return false;
			}catch(Exception ex) { 
				LOG.error(ex);
				LOG.warn(String.format("Status update timed out for PID : %s, JobId: %s, ModuleName: %s, ModuleStats: %s. ERROR: %s", 
						pid, jobId, moduleName, statusMessage, ex.getMessage()));
	            //Force shutdown because some tasks are not finished yet
	            service.shutdownNow();
				return false;
			} 
		}
		
		//No future to process
		return false;
	}
}
