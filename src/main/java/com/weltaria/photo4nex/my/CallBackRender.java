/*
 * Callback with two execute forms, one told whether the item is a panorama and one with no
 * arguments.
 */
package com.weltaria.photo4nex.my;

public interface CallBackRender {
	public void execute(boolean isPano);

	public void execute();
}
