package com.pridaza.IRKit;

import java.io.Serializable;

/**
 * One remote model of a brand, as listed by the model list API. Serializable because it travels
 * inside the app's device records.
 */
public class ModelItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String model;
	public String machineModel;
	public String country;
	public String releaseTime;

	public ModelItem(String model, String machineModel, String country, String releaseTime) {
		this.model = model;
		this.machineModel = machineModel;
		this.country = country;
		this.releaseTime = releaseTime;
	}
}
