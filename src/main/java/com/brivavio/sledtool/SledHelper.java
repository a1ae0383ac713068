/*
 * Sits between the screens and UhfDevice. Each tag method checks its text fields, converts the hex
 * and decimal strings, and returns the driver's boolean. The separator, terminator and feedback
 * methods read the shared AppConfig at call time. Every driver call blocks the calling thread
 * until the sled answers or times out.
 */
package com.brivavio.sledtool;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfDevice;

/**
 * Turns the screens' text fields into the driver's tag calls, gives the output separators, and
 * plays the read feedback.
 */
public class SledHelper
{
	// 与 AppConfig.endCharOptions / intervalCharOptions 的下标一一对应：NONE, SPACE, TAB, ENTER
	private static final String[] OPTION_CHARS = {"", " ", "\t", "\n"};

	Context context;
	AppConfig config;
	UhfDevice device;
	private ToneGenerator toneGenerator;

	public SledHelper(Context ctx)
	{
		context = ctx;
		config = AppConfig.getInstance(ctx);
		device = UhfDevice.getInstance(ctx);
	}

	/**
	 * 读标签数据，start 和 length 以字节为单位，密码为 8 位十六进制
	 */
	public boolean readTag(String epc, String password, String bank, String start, String length, byte[] data)
	{
		// A bank, start or length that is not a decimal number is caught here and gives false
		// instead of an exception.
		try
		{
			// The password must be exactly 8 characters, which is four bytes once converted. An
			// empty EPC fails before anything is sent, because && stops evaluating at the first
			// false.
			return password.length() == 8 && !epc.isEmpty()
					&& device.readTagData(HexUtils.hexToBytes(epc), HexUtils.hexToBytes(password),
					Integer.parseInt(bank), Integer.parseInt(start), Integer.parseInt(length), data);
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean writeTag(String epc, String password, String bank, String start, String length, String content)
	{
		try
		{
			// The length is parsed first because it sizes the content buffer. For example, length
			// "4" always sends four bytes, however long the content text is.
			int len = Integer.parseInt(length);
			return password.length() == 8 && !epc.isEmpty()
					&& device.writeTagData(HexUtils.hexToBytes(epc), HexUtils.hexToBytes(password),
					Integer.parseInt(bank), Integer.parseInt(start), len, contentBytes(content, len));
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean blockWriteTag(String epc, String password, String bank, String start, String length, String content)
	{
		try
		{
			// Same checks as writeTag. The driver also requires start to be a multiple of 4 and
			// length to be even, and returns false otherwise.
			int len = Integer.parseInt(length);
			return password.length() == 8 && !epc.isEmpty()
					&& device.writeTagBlock(HexUtils.hexToBytes(epc), HexUtils.hexToBytes(password),
					Integer.parseInt(bank), Integer.parseInt(start), len, contentBytes(content, len));
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean blockEraseTag(String epc, String password, String bank, String start, String length)
	{
		try
		{
			// The driver refuses an odd start or an odd length without sending anything.
			return password.length() == 8 && !epc.isEmpty()
					&& device.eraseTag(HexUtils.hexToBytes(epc), HexUtils.hexToBytes(password),
					Integer.parseInt(bank), Integer.parseInt(start), Integer.parseInt(length));
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean killTag(String epc, String password)
	{
		// Only the password length and a non-empty EPC are checked before the driver is called.
		// There are no decimal fields to parse here.
		return password.length() == 8 && !epc.isEmpty()
				&& device.killTag(HexUtils.hexToBytes(epc), HexUtils.hexToBytes(password));
	}

	/**
	 * 十六进制内容（可含空格）转换为 len 个字节，不足部分补 0
	 */
	private byte[] contentBytes(String content, int len)
	{
		byte[] data = new byte[len];
		// The text is upper-cased before conversion, so the converter only ever sees upper-case
		// hex digits, for example "ab" becomes "AB".
		HexUtils.fillBytesFromHex(content.toUpperCase(), data, len);
		return data;
	}

	/**
	 * 识别一次标签并通知盘点界面刷新；读到的标签由 UhfService 从驱动的上报装入 cache（次数为 1）
	 */
	public boolean readOnce(TagCache cache)
	{
		EPC epc = new EPC();
		// Waits up to 1000 ms for one tag. A timeout, an error answer, a busy sled or a missing
		// link all give false, and then no broadcast is sent and no feedback plays.
		if (!device.inventoryOnce(epc, 1000))
		{
			return false;
		}
		context.sendBroadcast(new Intent(config.devBroadcastOnce));
		playFeedback();
		return true;
	}

	/**
	 * 读取结果显示前的处理：flag 为 true 时去掉首尾空白
	 */
	public String format(String text, boolean flag)
	{
		// With flag false the text is returned unchanged, including any leading or trailing
		// newlines.
		return flag ? text.trim() : text;
	}

	/**
	 * 间隔字符：AppConfig.intervalChar 下标所代表的字符
	 */
	public String getSeparator()
	{
		// The index must be in 0..3, otherwise this throws ArrayIndexOutOfBoundsException. For
		// example, intervalChar 2 gives a tab.
		return OPTION_CHARS[config.intervalChar];
	}

	/**
	 * 结束字符：AppConfig.endChar 下标所代表的字符
	 */
	public String getTerminator()
	{
		return OPTION_CHARS[config.endChar];
	}

	/**
	 * 读取提示：开启声音时响一声，开启振动时短振一下
	 */
	public void playFeedback()
	{
		if (config.playSound)
		{
			if (toneGenerator == null)
			{
				// The generator is created on the first beep and reused after that, on
				// STREAM_MUSIC at volume 100 of 100.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
			}
			// The beep lasts 100 ms and the vibration below lasts 50 ms. When both settings are
			// on, both run together.
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
		}
		if (config.vibrate)
		{
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
			{
				vibrator.vibrate(50);
			}
		}
	}
}
