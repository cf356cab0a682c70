package unnamed;

import Engine.Midlet;

import java.util.Vector;

/**
 * Reads the exit adverts (text, url, image triples) into GameScriptScreen.exitAdverts.
 * App properties ExitAd-Text<n>, ExitAd-Url<n>, ExitAd-Image<n>, n from 1 on.
 */
public final class BackgroundLoader extends Thread {

	public final void run() {
		try {
			Vector list = new Vector();
			// Numbering stops at the first missing text, so a gap ends the list.
			for (int i = 1; ; i++) {
				String text = Midlet.readProperty("ExitAd-Text" + i);
				if (text == null) {
					break;
				}
				String url = Midlet.readProperty("ExitAd-Url" + i);
				String image = Midlet.readProperty("ExitAd-Image" + i);
				list.addElement(text);
				// Empty strings keep the list in groups of three.
				list.addElement(url == null ? "" : url);
				list.addElement(image == null ? "" : image);
			}
			// With no adverts, the previous list stays.
			if (list.size() > 0) {
				GameScriptScreen.exitAdverts = list;
			}
		} catch (Exception e) {
		} finally {
			// It is cleared even when reading fails.
			GameScriptScreen.backgroundLoadRunning = false;
		}
	}
}
