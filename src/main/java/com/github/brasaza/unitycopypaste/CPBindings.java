/*
 * Reads and writes the Android clipboard for Unity's current activity. A read on the main thread
 * runs directly. A read from another thread is posted to the UI thread, and the caller waits up to
 * one second for the result. Writes are always posted to the UI thread without waiting. Any
 * exception during clipboard access is swallowed, and reads then yield an empty string.
 */
package com.github.brasaza.unitycopypaste;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

public class CPBindings {
	/**
	 * A missing activity or clipboard, null clipboard text, or any exception all leave the result
	 * as the empty string.
	 */
	public static String getTextImmediately() {
		String text = "";
		try {
			Activity activity = UnityPlayer.currentActivity;
			Context context = activity.getApplicationContext();
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				CharSequence chars = clipboard.getText();
				if (chars != null)
					text = chars.toString();
			}
		} catch(Exception e) {
		}
		return text;
	}

	public static class TextGetter {
		public String text;
		public TextGetter() {
		}
		public void getTextImmediately() {
			text = CPBindings.getTextImmediately();
		}
		public String getText() {
			// Inside the anonymous class, "this" is the Runnable itself, so notify wakes the
			// caller that waits on myRunnable.
			final Runnable myRunnable = new Runnable() {
				public void run() {
					getTextImmediately();
					synchronized (this) {
						notify();
					}	
				}
			};
			// The lock is held before posting, so the UI thread blocks at synchronized(this) until
			// wait releases the monitor, and the notify cannot be lost.
			synchronized(myRunnable) {
				Activity activity = UnityPlayer.currentActivity;
				activity.runOnUiThread(myRunnable);
				String r = null;
				try {
					// On a timeout the field may still be null, and the check below turns that
					// into "".
					myRunnable.wait(1000);
					r = text;
				} catch(Exception e) {
					try {
						r = text;
					} catch(Exception ee) {
					}
				}
				if (r == null)
					r = "";
				return r;
			}
		}
	}

	public static String getText() {
		TextGetter getter = new TextGetter();
		// Posting to the UI thread and waiting from that same thread would stall until the
		// timeout, so the main thread reads directly.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			return getTextImmediately();
		else
			return getter.getText();
	}

	public static void setTextImmediately(String text) {
		try {
			Activity activity = UnityPlayer.currentActivity;
			Context context = activity.getApplicationContext();
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setText(text);
			}	        
		} catch(Exception e) {
		}
	}

	/**
	 * Returns before the clipboard changes, so an immediate getText may still see the old text.
	 */
	public static void setText(final String text) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run(){
				CPBindings.setTextImmediately(text);
			}
		});
	}
}
