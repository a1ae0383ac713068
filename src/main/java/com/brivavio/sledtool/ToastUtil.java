/*
 * Shows toasts through one shared Toast object. A message different from the previous one replaces
 * its text before showing, and a repeated message is shown again only when the stored time
 * difference is positive.
 */
package com.brivavio.sledtool;

import android.content.Context;
import android.widget.Toast;

/**
 * use method:
 * ToastUtil.showToast(this, "Message");
 */

public class  ToastUtil{
	/**
	 * Created on the first call with the first caller's context and reused for every later
	 * message.
	 */
	private static Toast toast = null;
	private static long lastShowTime = 0;
	private static long currentTime = 0;
	private static String lastMessage;
	
	public static void showToast(Context pContext, String pText){
		if (toast == null) {
			toast = Toast.makeText(pContext, pText, Toast.LENGTH_SHORT);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			if (pText.equals(lastMessage)) {
				if (currentTime - lastShowTime > 0) {
					toast.show();
				}
			} else {
				lastMessage = pText;
				toast.setText(pText);
				toast.show();
			}
		}
		lastShowTime = currentTime;
	}
}
