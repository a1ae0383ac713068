/*
 * A process-wide singleton over the "uhf_params" preference file. Integer entries are copied into
 * an in-memory map when the object is created and again on readParams. setParam writes to both the
 * map and the file, while getParam reads only the map. setPower goes to the driver first and
 * stores the value only after the sled accepts it.
 */
package com.brivavio.sledtool;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivavio.sleduhf.UhfDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the UHF link parameters (PARAMETER_* keys) and the last power set, across restarts.
 */
public class PrefsHelper
{
	private static PrefsHelper instance;

	private SharedPreferences prefs;
	private UhfDevice device;
	// readParams 读入的参数
	private Map<String, Integer> params = new HashMap<String, Integer>();

	private PrefsHelper(Context ctx)
	{
		prefs = ctx.getApplicationContext().getSharedPreferences("uhf_params", Context.MODE_PRIVATE);
		device = UhfDevice.getInstance(ctx);
		readParams();
	}

	public static PrefsHelper getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new PrefsHelper(context);
		}
		return instance;
	}

	/**
	 * 读入已保存的全部参数
	 */
	public void readParams()
	{
		// The map is cleared first so keys removed from the file do not linger. Non-integer
		// entries are skipped, so getParam never returns them.
		params.clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			if (entry.getValue() instanceof Integer)
			{
				params.put(entry.getKey(), (Integer) entry.getValue());
			}
		}
	}

	public void setParam(String key, int value)
	{
		params.put(key, value);
		prefs.edit().putInt(key, value).apply();
	}

	public int getParam(String key, int defValue)
	{
		Integer value = params.get(key);
		return value == null ? defValue : value;
	}

	/**
	 * Reads the file directly and bypasses the map, so it sees the file's current value even when
	 * the map is stale.
	 */
	public int getInt(String key, int defValue)
	{
		return prefs.getInt(key, defValue);
	}

	/**
	 * 设置读写器功率，成功时保存在 "power" 下，供工厂测试结束时恢复
	 */
	public boolean setPower(float dbm)
	{
		if (!device.setPower(dbm))
		{
			return false;
		}
		// The value is stored truncated to a whole number, so 26.5 is saved as 26.
		setParam("power", (int) dbm);
		return true;
	}
}
