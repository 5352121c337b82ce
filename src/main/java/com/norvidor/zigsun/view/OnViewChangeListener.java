/*
 * A single callback that reports a view change, identified by an int.
 */
package com.norvidor.zigsun.view;

/**
 * 自定义视图切换监听器
 * 
 */
public interface OnViewChangeListener {
	abstract void OnViewChange(int view);
}
