package com.miratra.core;

/**
 * One saved gate controller: UDI, login, password, name and model ("0", "2" or "4").
 * A blank device (no saved one, or an unknown UDI) has empty strings and model "0".
 */
public class devices {

	public String gggID = "";
	public String gggLog = "";
	public String gggPass = "";
	public String gggName = "";
	public String gggModel = "0";

	public devices() {
	}

	/** Arguments in the database's column order. */
	public devices(String gggID, String gggLog, String gggPass, String gggName, String gggModel) {
		this.gggID = gggID;
		this.gggLog = gggLog;
		this.gggPass = gggPass;
		this.gggName = gggName;
		this.gggModel = gggModel;
	}

	public String getGggID() {
		return gggID;
	}

	public String getGggLog() {
		return gggLog;
	}

	public String getGggPass() {
		return gggPass;
	}

	public void setGggPass(String gggPass) {
		this.gggPass = gggPass;
	}

	public String getGggName() {
		return gggName;
	}

	public void setGggName(String gggName) {
		this.gggName = gggName;
	}

	public String getGggModel() {
		return gggModel;
	}
}
