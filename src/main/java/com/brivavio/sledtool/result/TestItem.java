/*
 * A plain mutable holder. ResultStore copies each field to and from JSON, and the public fields
 * can be changed in place after a test runs.
 */
package com.brivavio.sledtool.result;

/**
 * One row of the factory test. name is the key results are stored and restored by; label is the
 * text shown for it. value is what the test measured ("null" until it runs). status is 0 for not
 * tested, 1 for pass and 2 for fail. activityClass is the screen that runs the test.
 */
public class TestItem {
	public String name;
	public String label;
	public String value;
	public int status;
	public Class<?> activityClass;

	public TestItem(String name, String label, String value, int status,
			Class<?> activityClass) {
		this.name = name;
		this.label = label;
		this.value = value;
		this.status = status;
		this.activityClass = activityClass;
	}
}
