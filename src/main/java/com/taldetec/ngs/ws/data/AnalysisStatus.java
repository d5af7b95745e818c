package com.taldetec.ngs.ws.data;

import java.util.List;

/**
 * The analysis status of one pid, as sent to the analysis server: its analysis directory, its
 * status and the modules reported with it.
 */
public class AnalysisStatus {

	private String dir;
	private String pid;
	private String pidStatus;
	private List<Module> modules;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPidStatus() {
		return pidStatus;
	}

	public void setPidStatus(String pidStatus) {
		this.pidStatus = pidStatus;
	}

	public List<Module> getModules() {
		return modules;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}
}
