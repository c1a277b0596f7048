/*
 * getInstance returns mInstance when it is non-null and otherwise constructs a fresh
 * SettingPreference without storing it.
 */
package com.sybetia.dalusi.Settings;

public class SettingPreference {
	private SettingPreference mInstance;
	
	public SettingPreference getInstance() {
		return (mInstance == null) ? new SettingPreference() : mInstance;
	}
}
