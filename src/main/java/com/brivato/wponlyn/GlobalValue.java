package com.brivato.wponlyn;

import android.app.Application;

/**
 * The application; holds the category path chosen in the category list.
 */
public class GlobalValue extends Application {
	private String category = "";

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
