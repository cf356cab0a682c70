package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The extra effects of the map screen: pictures shown by "showimg" and the weather of "seffect".
 * GameScriptScreen steps and draws the entries; this class starts, stops, saves and restores them.
 */
public final class Game {
	public Config host;
	// True while no effect runs.
	public boolean paused = true;
	// Running effects (GameEntry).
	public Vector entries = new Vector();
	// Entry being stepped or drawn.
	public GameEntry current;
	public SineTable sine = new SineTable();
	// Snow flakes (Particle).
	public Vector particles = new Vector();
	// Three snow flake images side by side, 8x8 each.
	public Image particleImage;

	public Game(Config host) {
		this.host = host;
	}

	/**
	 * Starts an effect.
	 *
	 * @param kind 1 picture, 2 scrolling picture window, 3 rain, 4 snow
	 * @param a    Picture x; rain: unused; snow: most flakes at once
	 * @param b    Picture y; rain: drops per frame; snow: chance per 1000 of a new flake each frame
	 * @param id   Picture id (the image loaded by "loadimg"); rain: lightning interval, 0 for none
	 * @param cmd  The "showimg" command
	 */
	public final void addEffect(int kind, int a, int b, int id, String[] cmd) {
		GameEntry entry = new GameEntry(this);
		entry.kind = kind;
		if (kind <= 2) {
			entry.id = id;
		}
		int[] p = entry.params;
		p[0] = a;
		p[1] = b;
		switch (kind) {
			case 1: // showimg id x y [wave]
				entry.sprite = GameData.getImage("/s" + id + ".png");
				// -1 marks a still picture; the wave branch below replaces it with 0, stores the
				// whole picture rectangle in [2..5] and the origin in [6..7].
				p[2] = -1;
				if (cmd.length > 4 && GameUtil.toInt(cmd[4]) == 1) { // The whole picture waves.
					p[2] = 0;
					p[3] = 0;
					p[4] = entry.sprite.image.getWidth();
					p[5] = entry.sprite.image.getHeight();
					p[6] = a;
					p[7] = b;
				}
				break;
			case 2: { // showimg id x y direction width height delay step
				entry.sprite = GameData.getImage("/s" + id + ".png");
				int direction = GameUtil.toInt(cmd[4]);
				p[2] = direction;
				p[3] = GameUtil.toInt(cmd[5]);
				p[4] = GameUtil.toInt(cmd[6]);
				p[6] = GameUtil.toInt(cmd[7]);
				p[8] = GameUtil.toInt(cmd[8]);
				// 0 down, 1 up, 2 right, 3 left: the window moves over the picture until its edge.
				p[7] = direction < 2 ? entry.sprite.image.getHeight() : entry.sprite.image.getWidth();
				if (direction == 1 || direction == 3) {
					// Up and left start at the far edge. For example, a picture 200 high with a
					// window 40 high starts at offset 160.
					p[5] = p[7] - (direction == 1 ? p[4] : p[3]);
				}
				GameScriptScreen screen = ((GameMain) this.host).scriptScreen;
				// Each scrolling window adds one to both depths. stopEffect takes them back unless
				// params[2] is 255, so the two must stay paired.
				screen.busyDepth++;
				screen.inputLockDepth++;
				break;
			}
			case 3: // The first lightning comes after the interval.
				p[1] = 5;
				// b moves to [2], the slot saveState writes, because [1] is taken by the countdown
				// set above.
				p[2] = b;
				p[4] = id;
				break;
			case 4:
				if (this.particleImage == null) {
					// The buffer is 24x8 ARGB: three 8x8 cells. Flake k is a white square of side
					// k+2 (2, 3, 4) at offset 3,3 in its cell. Pixels left at 0 are transparent,
					// since the image is made with alpha.
					int[] rgb = new int[24 * 8];
					for (int k = 0; k < 3; ++k) {
						for (int y = 0; y < k + 2; ++y) {
							for (int x = 0; x < k + 2; ++x) {
								rgb[(3 + y) * 24 + (k << 3) + 3 + x] = 0xFFFFFFFF;
							}
						}
					}
					this.particleImage = Image.createRGBImage(rgb, 24, 8, true);
				}
				break;
			default:
				break;
		}
		// Only kinds 1 and 2 get an id. Rain and snow keep -1, so adding one never removes an
		// earlier one.
		if (entry.id != -1) { // A new picture replaces the one of the same id.
			this.stopEffect(entry.id);
		}
		this.entries.addElement(entry);
		this.paused = false;
	}

	/**
	 * Stops the picture with the given id, or every effect for -1.
	 */
	public final void stopEffect(int id) {
		// The loop runs backwards so that removeElementAt does not skip the element after a
		// removed one.
		for (int i = this.entries.size() - 1; i >= 0; --i) {
			GameEntry entry = (GameEntry) this.entries.elementAt(i);
			if (id == -1 || entry.id == id) {
				if (entry.kind == 2 && entry.params[2] != 255) { // Release the script it holds.
					((GameMain) this.host).scriptScreen.busyDepth--;
					((GameMain) this.host).scriptScreen.inputLockDepth--;
				}
				if (entry.kind == 4) {
					this.particles.removeAllElements();
					this.particleImage = null;
				}
				this.entries.removeElementAt(i);
			}
		}
		// Cleared because the entry it pointed to may have just been removed.
		this.current = null;
		this.paused = this.entries.size() == 0;
	}

	/**
	 * Writes the rain, the one effect a saved game restores.
	 */
	public final void saveState(DataOutputStream out) throws IOException {
		GameEntry rain = null;
		// When several rain entries run, the last one in the list is written.
		for (int i = 0; i < this.entries.size(); ++i) {
			if (((GameEntry) this.entries.elementAt(i)).kind == 3) {
				rain = (GameEntry) this.entries.elementAt(i);
			}
		}
		out.writeBoolean(rain != null);
		if (rain != null) {
			out.writeInt(rain.params[2]);
			out.writeInt(rain.params[4]);
		}
	}

	/**
	 * Reads what saveState wrote.
	 *
	 * @return null without rain, else params with [2] drops per frame and [4] lightning interval
	 */
	public final int[] loadState(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		// Five slots, so [2] and [4] sit at the same indexes as in GameEntry.params.
		int[] state = new int[5];
		state[2] = in.readInt();
		state[4] = in.readInt();
		return state;
	}
}
