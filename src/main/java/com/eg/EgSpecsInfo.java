package com.eg;

/**
 * The specifications of an agent entity ("agent"); callers only build it.
 */
public class EgSpecsInfo {

	private String entity;

	/**
	 * entity is stored as given, null included.
	 */
	public EgSpecsInfo(String entity) {
		this.entity = entity;
	}
}
