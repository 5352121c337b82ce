package com.norvidor.zigsun.db.data;

/**
 * One 16-char timer slot of a switch: enable, start, done, on hour, on minute, off hour,
 * off minute and week, each one byte as two hex chars. 0x1e/0x3e mark an unset time.
 */
public class TimerInfo {

	/**
	 * The defaults make getTimer return "0000001e3e1e3e00": disabled, nothing run, and both times
	 * unset.
	 */
	private String enable = "00";
	private String start = "00";
	private String done = "00";
	private String on_hour = "1e";
	private String on_min = "3e";
	private String off_hour = "1e";
	private String off_min = "3e";
	private String week = "00";

	/**
	 * The order must match the offsets read in ParseDataUnit.getTimeDetail. The result is 16 chars
	 * whenever every field holds two.
	 */
	public String getTimer() {
		return enable + start + done + on_hour + on_min + off_hour + off_min + week;
	}

	/** True while the on time has not run yet. */
	public boolean stat() {
		// Any value other than "00" counts as already run.
		return "00".equals(start);
	}

	/** True while the off time has not run yet. */
	public boolean done() {
		return "00".equals(done);
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getDone() {
		return done;
	}

	public void setDone(String done) {
		this.done = done;
	}

	public String getOn_hour() {
		return on_hour;
	}

	public void setOn_hour(String on_hour) {
		this.on_hour = on_hour;
	}

	public String getOn_min() {
		return on_min;
	}

	public void setOn_min(String on_min) {
		this.on_min = on_min;
	}

	public String getOff_hour() {
		return off_hour;
	}

	public void setOff_hour(String off_hour) {
		this.off_hour = off_hour;
	}

	public String getOff_min() {
		return off_min;
	}

	public void setOff_min(String off_min) {
		this.off_min = off_min;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}
}
