package com.brivato.wponlyn;

/**
 * One wallpaper of a data page: the addresses of its thumbnail and of its big image.
 */
public class Wall {
	public String thumb;
	public String big;
}
