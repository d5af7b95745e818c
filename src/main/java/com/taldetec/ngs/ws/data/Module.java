package com.taldetec.ngs.ws.data;

/**
 * One module of an analysis: its name, status and percentage done. The percentage stays unset
 * (null) until it is given.
 */
public class Module {

	private String name;
	private String status;
	private Integer percentage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
