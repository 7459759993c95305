/*
 * Waits until a given number of activation answers have appeared as shown dialogs titled "友好提示" or
 * "激活失败", idling Robolectric's main looper between checks. Tests call it before their next step so
 * that a slow answer cannot later cover a dialog they act on.
 */
package cn.gardario.vui.recognizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

/**
 * The answers of the talk classes' activations, as the user sees them: each refused activation shows
 * the re-activate dialog ("激活失败"), each one without network the no-network dialog ("友好提示").
 */
public final class ActivationDialogs {

	private ActivationDialogs() {
	}

	/** Waits until count activations have answered, so that no late answer replaces a later dialog. */
	public static boolean awaitAnswered(int count) throws InterruptedException {
		// Up to 200 rounds with 50 ms sleeps, about ten seconds, before giving up with false.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int shown = 0;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// A dialog that is not an AlertDialog counts as an empty title and is never
				// counted.
				String title = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
				if (title.equals("友好提示") || title.equals("激活失败")) {
					shown++;
				}
			}
			if (shown >= count) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
