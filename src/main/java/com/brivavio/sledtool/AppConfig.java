/*
 * Keeps the reader and output settings as package-visible fields and mirrors them in the private
 * SharedPreferences file "settings". The single instance is created on the first getInstance call.
 * On a first run it writes the fields' initial values; otherwise it loads the stored ones.
 * setValue stores one typed entry and then reloads every field, while saveToPreferences and
 * restoreDefaults only write the file. Both writers finish with saveDeviceDefaults, which resets
 * the scan-engine entries.
 */
package com.brivavio.sledtool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivavio.sledtool.common.SettingsStore;

public class AppConfig implements SettingsStore
{
	/**
	 * Set by the constructor and used again by setValue, loadFromPreferences and
	 * saveDeviceDefaults to reopen prefs when it is null.
	 */
	private static Context appContext;
	/**
	 * volatile so the unlocked check in getInstance sees a fully built instance.
	 */
	private static volatile AppConfig instance;

	private SharedPreferences prefs;
	// 读卡器连接模式
	int connMode =0;
	// 蓝牙地址
	String btAddress ="";

	// 结束字符、间隔字符的选项名称；endChar 和 intervalChar 存的是它们的下标
	static final String[] endCharOptions = {"NONE", "SPACE", "TAB", "ENTER"};
	static final String[] intervalCharOptions = {"NONE", "SPACE", "TAB", "ENTER"};

	// 是否开机启动
	boolean bootStart = false;
	/**
	 * The *Default booleans are what restoreDefaults writes back; saveToPreferences writes the
	 * current field values instead.
	 */
	boolean bootStartDefault = false;
	// 播放声音
	boolean playSound = true;
	boolean playSoundDefault = true;
	// 振动
	boolean vibrate = true;
	boolean vibrateDefault = true;
	// 连续寻标签
	boolean continueSeek = true;
	boolean continueSeekDefault = true;
	// 按一下停止
	boolean goStop = true;
	boolean goStopDefault =true;

	boolean isFilter = false;             //是否过滤
	String filterString = "";     //过滤的字符串
	String prefix = "";  //前缀
	String suffix = ""; //后缀
	/**
	 * endChar and intervalChar index endCharOptions and intervalCharOptions, so with these values
	 * endChar 3 selects "ENTER" and intervalChar 0 selects "NONE".
	 */
	int endChar = 3;     //结束字符
	int intervalChar = 0;  // 间隔字符
	/**
	 * TagCache.buildOutput leaves the terminator off when this is 0, unless endCharOnEmu is true.
	 */
	int sendMode = 1;         //发送方式
	String scanKey = "250";

	//模拟器时末尾符是否启用
	boolean endCharOnEmu = false;
	boolean endCharOnEmuDefault = false;

	//过滤不可见字符
	boolean filterInvisibleChars = false;

	//转换不可见字符
	boolean convertInvisibleChars = false;

	// 标签数据输出部分
	int partOfCard = 0;

	// 截取 起点
	int dataStart =0;
	// 截取 长度
	int dataLen=0;

	// 扫描引擎相关
	// 广播键值（扫描引擎）
	String devBroadcast = "com.android.server.uhfservice.broadcast";
	String devBroadcastOnce = "com.android.server.uhfservice.broadcast.once";
	String devBroadcastScan = "com.android.server.uhfservice.broadcast.scan";
	// 广播数据键（扫描引擎）
	String devDataKey = "scannerdata";
	// 启动和停止
	String devStart = "com.android.uhf.startscan";
	String devStop = "com.android.uhf.stopscan";
	//扫描引擎自动加回车
	boolean devAddEnter = true;

	/**
	 * 初始化设置
	 * @param ctx 上下文
	 */
	private AppConfig (Context ctx)
	{
		appContext = ctx;
		prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// A missing "sendmode" entry reads back as -1 and marks a first run, so the field initial
		// values are written; otherwise the stored values replace them. Every save path writes
		// sendmode, so this check holds after any save.
		if (prefs.getInt("sendmode", -1) == -1)
		{
			this.saveToPreferences();
		} else
		{
			this.loadFromPreferences();
		}
	}

	/**
	 * The first test skips the lock once the instance exists, and the second stops two threads
	 * from both constructing it. Only the first caller's context is kept.
	 */
	public static AppConfig getInstance(Context ctx)
	{
		if (instance == null)
		{
			synchronized (AppConfig.class)
			{
				if (instance == null)
				{
					instance = new AppConfig(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * The boolean, string and int key sets are disjoint, so setValue writes at most one entry per
	 * call, and a key in none of them is not written.
	 */
	private boolean isBooleanKey(String key) {
		return "playsound".equals(key) ||
				"vibrate".equals(key) ||
				"bootstart".equals(key) ||
				"go_stop".equals(key) ||
				"endchar_on_emu".equals(key) ||
				"continue_seek".equals(key) ||
				"isFilter".equals(key) ||
				"dev_add_enter".equals(key) ||
				"filterInvisibleChars".equals(key) ||
				"convertInvisibleChars".equals(key);
	}

	private boolean isStringKey(String key) {
		return "prefix".equals(key) ||
				"suffix".equals(key) ||
				"dev_broadcast".equals(key) ||
				"dev_broadcast_scan".equals(key) ||
				"dev_datakey".equals(key) ||
				"dev_start".equals(key) ||
				"dev_stop".equals(key) ||
				"filterString".equals(key) ||
				"scan_key".equals(key)||
				"bt_address".equals(key);
	}

	private boolean isIntKey(String key) {
		return "data_sart".equals(key) ||
				"data_len".equals(key) ||
				"sendmode".equals(key) ||
				"endchar".equals(key) ||
				"interval_char".equals(key) ||
				"part_of_card".equals(key)||
				"connmode".equals(key);


	}
	/**
	 * 将当前设置写入配置文件
	 */
	public void saveToPreferences()
	{
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the saveDeviceDefaults call that follows sees these entries.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("connmode",connMode);
		editor.putString("bt_address",btAddress);

		editor.putBoolean("bootstart",bootStart);

		editor.putBoolean("playsound",playSound);
		editor.putBoolean("vibrate", vibrate);
		editor.putBoolean("continue_seek", continueSeek);
		editor.putBoolean("go_stop", goStop);
		editor.putBoolean("endchar_on_emu",endCharOnEmu);
		editor.putBoolean("isFilter", false);
		editor.putString("filterString", "");
		editor.putString("prefix", prefix);
		editor.putString("suffix", suffix);
		editor.putInt("endchar", endChar);
		editor.putInt("interval_char", intervalChar);
		editor.putInt("sendmode", sendMode);
		editor.putString("scan_key", scanKey);
		editor.putInt("part_of_card", partOfCard);
		editor.putInt("data_sart", dataStart);
		editor.putInt("data_len", dataLen);
		editor.putBoolean("inventory", false);
		editor.putBoolean("filterInvisibleChars",false);
		editor.putBoolean("convertInvisibleChars",false);
		editor.apply();

		// 保存扫描引擎默认参数
		saveDeviceDefaults();
	}

	/**
	 * 动态设置对应属性
	 */
	public void setValue(String key, Object value)
    {
		Log.i("Appconfig","*****set key= "+key+", value="+value);
		if (prefs==null){
			prefs =appContext.getSharedPreferences("settings", Context.MODE_WORLD_WRITEABLE);
		}
        SharedPreferences.Editor editor = prefs.edit();
        // The value is turned into text first so any boxed type works. For example,
        // setValue("endchar", 2) stores int 2 parsed from "2", and a boolean key stores true only
        // for "true" in any case, false for anything else.
        String valueStr = String.valueOf(value);
        try {
			if (isBooleanKey(key)) {
				editor.putBoolean(key, Boolean.parseBoolean(valueStr));
			}
			if (isStringKey(key)) {
				editor.putString(key, valueStr);
			}
			// A non-numeric value for an int key throws here; the catch logs it, and the stored
			// entry stays as it was.
			if (isIntKey(key)) {
				editor.putInt(key, Integer.parseInt(valueStr));
			}
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logInfo("Appconfig", "preferences set error");
        }
        editor.apply();
        // Reloading right after apply sees the new value, because apply has already updated the
        // in-memory map.
        loadFromPreferences();
    }

	/**
	 * 从配置文件加载信息，更新当前对象信息
	 */
	public void loadFromPreferences()
	{
		if (prefs==null){
			prefs =appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
		// Each read must match the type its key was stored with, or SharedPreferences throws
		// ClassCastException; keys absent from the file fall back to these literals.
		connMode = prefs.getInt("connmode", 0);
		Log.i("Appconfig","*****load connmode = "+connMode);
		btAddress=prefs.getString("bt_address","");

		bootStart = prefs.getBoolean("bootstart", true);

		playSound = prefs.getBoolean("playsound", true);
		vibrate = prefs.getBoolean("vibrate", true);
		continueSeek = prefs.getBoolean("continue_seek", true);
		goStop = prefs.getBoolean("go_stop",true);
		isFilter = prefs.getBoolean("isFilter", false);
		filterString = prefs.getString("filterString", "");
		prefix = prefs.getString("prefix", "");
		suffix = prefs.getString("suffix", "");
		// 0x03 is index 3 of endCharOptions.
		endChar = prefs.getInt("endchar", 0x03);
		intervalChar =prefs.getInt("interval_char", 0);
		sendMode = prefs.getInt("sendmode", 1);
		scanKey = prefs.getString("scan_key","250");
		endCharOnEmu = prefs.getBoolean("endchar_on_emu",false);
		partOfCard = prefs.getInt("part_of_card", 0);
		dataStart = prefs.getInt("data_sart", 0);
		dataLen = prefs.getInt("data_len", 0);

		devBroadcast=prefs.getString("dev_broadcast","com.android.server.uhfservice.broadcast");
		devBroadcastScan=prefs.getString("dev_broadcast_scan","com.android.server.uhfservice.broadcast.scan");
		devDataKey=prefs.getString("dev_datakey", "scannerdata");
		devStart=prefs.getString("dev_start","com.android.uhf.startscan");
		devStop=prefs.getString("dev_stop","com.android.uhf.stopscan");

		devAddEnter = prefs.getBoolean("dev_add_enter",true);

		filterInvisibleChars = prefs.getBoolean("filterInvisibleChars",false);
		convertInvisibleChars = prefs.getBoolean("convertInvisibleChars",false);
	}

	/**
	 * 保存 扫描引擎相关参数默认值
	 */
	public void saveDeviceDefaults()
	{
		if (prefs==null){
			prefs =appContext.getSharedPreferences("settings", Context.MODE_WORLD_WRITEABLE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Written with commit, so these entries are on disk before the method returns.
		editor.putString("dev_broadcast", "com.android.server.uhfservice.broadcast");
		editor.putString("dev_broadcast_scan", "com.android.server.uhfservice.broadcast.scan");
		editor.putString("dev_datakey", "scannerdata");
		editor.putString("dev_start", "com.android.uhf.startscan");
		editor.putString("dev_stop", "com.android.uhf.stopscan");
		editor.putBoolean("dev_add_enter", true);

		editor.putBoolean("filterInvisibleChars",false);
		editor.putBoolean("convertInvisibleChars",false);

		editor.commit();
	}

	/**
	 * 返回到默认信息
	 */
	public void restoreDefaults()
	{
		// Writes literal defaults to the file only; the fields keep their old values until
		// loadFromPreferences or setValue runs.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("connmode",0);
		editor.putString("bt_address","");

		editor.putBoolean("bootstart",bootStartDefault);
		editor.putBoolean("playsound",playSoundDefault);
		editor.putBoolean("vibrate",vibrateDefault);
		editor.putBoolean("continue_seek",continueSeekDefault);
		editor.putBoolean("go_stop",goStopDefault);
		editor.putBoolean("endchar_on_emu",endCharOnEmuDefault);
		editor.putBoolean("isFilter", false);
		editor.putString("filterString", "");
		editor.putString("prefix","");
		editor.putString("suffix", "");
		editor.putInt("endchar", 3);
		editor.putInt("interval_char", 0);
		editor.putInt("sendmode", 1);
		editor.putString("scan_key", "250");
		editor.putInt("part_of_card", 0);
		editor.putInt("data_sart", 0);
		editor.putInt("data_len", 0);
		editor.putBoolean("inventory",false);
		editor.apply();

		saveDeviceDefaults();
	}



}
