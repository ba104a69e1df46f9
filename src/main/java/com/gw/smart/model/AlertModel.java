/*
 * Mutable holder for one alert, filled field by field through setters; every field starts null and
 * keeps exactly the value passed, with no parsing or checks, so priority stays a string and
 * serviceModel holds the very object given.
 */
package com.gw.smart.model;

/**
 * One service alert as received; ServiceModel names the route and stop it concerns, if given.
 */
public class AlertModel {

	private String name;
	private String subject;
	private String detail;
	private String breif;
	private String priority;
	private ServiceModel serviceModel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setBreif(String breif) {
		this.breif = breif;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setServiceModel(ServiceModel serviceModel) {
		this.serviceModel = serviceModel;
	}
}
