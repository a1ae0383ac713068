/*
 * Accumulates tags reported by the reader and formats the newly seen ones for output. loadData
 * merges a batch into epcs by tag id: for known tags it adds the counts and takes the latest rssi,
 * and it puts unseen tags into both epcs and newEpcs. buildOutput then renders newEpcs using the
 * prefix, suffix, substring window and flags from AppConfig, with the separator and terminator
 * from SledHelper. Both methods lock on the epcs list.
 */
package com.brivavio.sledtool;

import android.content.Context;
import android.util.Log;

import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagCache
{
	private static TagCache instance;

	Context context;
	AppConfig config;
	// 标签数据处理助手
	SledHelper sledHelper;
	// 当前已存储的标签数据
	private List<EPC> epcs;
	// 当前新增的标签数据
	private List<EPC> newEpcs;

	UhfDevice device;

	private TagCache(Context ctx)
	{
		context = ctx;
		config = AppConfig.getInstance(context);
		sledHelper = new SledHelper(ctx);
		epcs = new ArrayList<EPC>();
		newEpcs = new ArrayList<EPC>();
		device = UhfDevice.getInstance(context);
	}

	/**
	 * 获取单例
	 */
	public static TagCache getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TagCache(context);
		}
		return instance;
	}

	/**
	 * 返回标签数据前缀加后缀后的内容
	 * 
	 * @param str
	 *            标签数据
	 */
	public String wrapWithPrefixSuffix(String str)
	{
		// Null or empty input returns null so callers can skip it; with prefix "A" and suffix "Z",
		// "123" gives "A123Z".
		if (str == null || str.isEmpty())
		{
			return null;
		} else
		{
			return new StringBuffer().append(config.prefix).append(str).append(config.suffix).toString();
		}
	}

	/**
	 * Returns the live list that loadData locks and changes, not a copy.
	 */
	public List<EPC> getEpcs()
	{
		return epcs;
	}

	/**
	 * 将输入的 epcsList 标签数据存入缓存，并同时存入新增的标签列表 newEpcs
	 * 
	 * @param epcsList
	 *            新读取到的标签
	 */
	public void loadData(List<EPC> epcsList)
	{
		if (epcsList == null)
		{
			Log.i("Cache", "loadData epcs is null object");
			return;
		}
		// newEpcs is cleared for each batch, so after each call it holds only the tags first seen
		// in that batch.
		synchronized (epcs)
		{
			// 先清空新增标签列表
			newEpcs.clear();

			// 将当前已存储标签复制一份在 list 中
			List<EPC> list = new ArrayList<EPC>();
			synchronized (epcs)
			{
				list.addAll(epcs);
			}
			// 生成 已存储标签的 map，key 值为 EPC 的 Id
			Map<String, EPC> map = new HashMap<String, EPC>(list.size());
			// The map values are the stored EPC objects themselves, so the count and rssi updates
			// below change the entries in epcs in place.
			for (EPC epc : list)
			{
				map.put(epc.getId(), epc);
			}
			// 遍历新读取到的标签
			for (EPC epc : epcsList)
			{
				// 如果已存储标签中包含已读取到的标签
				if (map.containsKey(epc.getId()))
				{
					// 累加已存储标签的读取次数
					map.get(epc.getId()).count += epc.count;
					// 将已存储标签的 Rssi 设成读取到的标签的 Rssi
					map.get(epc.getId()).rssi = epc.rssi;
				} else
				{
					// 已存储标签中没有包含读取到的标签，直接将读取到的标签 加入 已保存的标签集合
					epcs.add(epc);
					newEpcs.add(epc);
				}
			}
		}
	}

	/**
	 * 删除缓存中的标签数据
	 */
	public void clear()
	{
		epcs.clear();
		newEpcs.clear();
	}

	/**
	 * 按设定格式 用 newEpcs 中的 tagId 生成可用于输出的数据字符串
	 */
	public String buildOutput()
	{
		String data;
		StringBuffer sb = new StringBuffer();
		List<EPC> list = new ArrayList<EPC>();
		synchronized (epcs)
		{
			list.addAll(newEpcs);
		}
		// With continueSeek, every new tag is output and joined by the separator; without it, only
		// the first new tag is output.
		if (config.continueSeek)
		{
			for (EPC epc : list)
			{
				if (sb.length() > 0)
				{
					sb.append(sledHelper.getSeparator());
				}
				// A dataLen of 0 outputs the whole id. Otherwise the window from dataStart of
				// length dataLen is used when the id is long enough: start 4 and length 8 need 12
				// characters and give substring(4, 12), and a shorter id is kept whole.
				if (config.dataLen != 0)
				{
					String epcId = epc.getId();
					if (epcId.length() >= config.dataStart + config.dataLen)
					{
						data = wrapWithPrefixSuffix(epcId.substring(config.dataStart, (config.dataStart + config.dataLen)));
					} else
					{
						data = wrapWithPrefixSuffix(epc.getId());
					}
				} else
				{
					data = wrapWithPrefixSuffix(epc.getId());
				}
				// data is null only for a null or empty id, which is left out.
				if (data != null)
				{
					sb.append(data);
				}
			}
		} else if (!list.isEmpty())
		{
			if (config.dataLen != 0)
			{
				String epcId = list.get(0).getId();
				if (epcId.length() >= config.dataStart + config.dataLen)
				{
					data = wrapWithPrefixSuffix(epcId.substring(config.dataStart, (config.dataStart + config.dataLen)));
				} else
				{
					data = wrapWithPrefixSuffix(list.get(0).getId());
				}
			} else
			{
				data = wrapWithPrefixSuffix(list.get(0).getId());
			}
			if (data != null)
			{
				sb.append(data);
			}
		}

		// An empty result gets no terminator. Otherwise the terminator is left off only when
		// sendMode is 0 and endCharOnEmu is false.
		if (sb.length() > 0 && (config.sendMode != 0 || config.endCharOnEmu))
		{
			sb.append(sledHelper.getTerminator());
		}

		return sb.toString();
	}

	public void playFeedback()
	{
		sledHelper.playFeedback();
	}

	static int sequence = 0;
}
