package app.config;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the looping background MIDI: /0.mid in the menus, /1.mid in battle.
 */
public class MusicPlayer {
	/**
	 * The player of the loaded file; null until load, and again after close.
	 */
	public Player sequencer;

	/**
	 * 2 plays the music, 0 keeps it silent.
	 */
	public int soundMode = 2;

	/**
	 * Volume step from 0 (mute) to 4 (full).
	 */
	public int volumeLevel = 3;

	private String path;

	public void load(String path) {
		// Only one player is held at a time.
		close();
		this.path = path;
		try {
			sequencer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			sequencer.realize();
			sequencer.prefetch();
			// -1 loops without end.
			sequencer.setLoopCount(-1);
			refreshVolume();
		} catch (Exception e) {
			e.printStackTrace();
			// A file that cannot be played is not tried again by restore.
			sequencer = null;
			this.path = null;
		}
	}

	/**
	 * Starts the music unless it is playing already or the sound is off; called every frame.
	 */
	public void play() {
		// The state check keeps each frame's call from restarting the music.
		if (soundMode == 0 || sequencer == null || sequencer.getState() == Player.STARTED) {
			return;
		}
		try {
			sequencer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if (sequencer == null || sequencer.getState() != Player.STARTED) {
			return;
		}
		try {
			sequencer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the last file again once close has released its player, while the sound is on.
	 */
	public void restore() {
		if (sequencer == null && path != null && soundMode != 0) {
			load(path);
		}
	}

	public void close() {
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
	}

	/**
	 * Sound off releases the player; sound on brings it back and plays.
	 */
	public void applySoundMode() {
		if (soundMode == 0) {
			close();
		} else {
			restore();
			play();
		}
	}

	/**
	 * Sets the player's volume from volumeLevel: 25 per step.
	 */
	public void refreshVolume() {
		if (sequencer == null) {
			return;
		}
		VolumeControl volume = (VolumeControl) sequencer.getControl("VolumeControl");
		if (volume != null) {
			// Steps 0-4 map to levels 0, 25, 50, 75 and 100.
			volume.setLevel(volumeLevel * 25);
		}
	}
}
