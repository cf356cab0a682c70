package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the music tracks /sound/<n>.mid. A missing or unplayable file stays silent.
 */
public final class SoundPlayer {
	public int currentTrack = -1;
	public int currentLoop = -1;
	private Player player;
	private boolean muted;
	private int volume = 50;

	/**
	 * Plays a track; loop is the loop count (-1 for ever). A negative track only stops.
	 */
	public final void play(int track, int loop) {
		// Stopping first drops the old player, so start() creates one for the new track.
		this.stop();
		this.currentTrack = track;
		this.currentLoop = loop;
		this.start();
	}

	/**
	 * Starts or resumes the current track unless muted or already playing.
	 */
	public final void start() {
		// While muted nothing starts, but the track is kept for a later start().
		if (this.muted || this.currentTrack < 0 || this.isPlaying()) {
			return;
		}
		try {
			if (this.player == null) {
				// Track number n is the file /sound/n.mid; for example, 3 is /sound/3.mid.
				InputStream in = this.getClass().getResourceAsStream("/sound/" + this.currentTrack + ".mid");
				this.player = Manager.createPlayer(in, "audio/midi");
				this.player.realize();
				// A loop count of 0 is not passed on, because Player rejects it. The player then
				// plays once.
				if (this.currentLoop != 0) {
					this.player.setLoopCount(this.currentLoop);
				}
				this.applyVolume();
			}
			this.player.start();
		} catch (Exception e) {
			// Any failure drops the player, so the next start() tries again from the file.
			this.close();
		}
	}

	/**
	 * Halts the music and keeps the track for start().
	 */
	public final void pause() {
		if (this.player != null) {
			try {
				// The player is kept, so start() resumes where it stopped.
				this.player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Halts the music and forgets the track.
	 */
	public final void stop() {
		this.pause();
		this.close();
		this.currentTrack = -1;
	}

	public final void setVolume(int level) {
		this.volume = level;
		this.applyVolume();
	}

	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	public final boolean isMuted() {
		return this.muted;
	}

	public final boolean isPlaying() {
		return this.player != null && this.player.getState() == Player.STARTED;
	}

	private void applyVolume() {
		if (this.player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(this.volume);
			}
		} catch (Exception e) {
		}
	}

	private void close() {
		if (this.player != null) {
			try {
				this.player.close();
			} catch (Exception e) {
			}
			this.player = null;
		}
	}
}
