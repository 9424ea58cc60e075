/*
 * Holds one stage of play: an ordered list of foe groups, on-screen messages with a display time,
 * and an optional start sound and loop sound. Foes are filed into groups by index. Adding to an
 * index past the end first appends padding groups so that the index exists. The sound methods
 * forward to whichever engines are set and skip null ones, and clear() empties groups and messages
 * while stopping both sounds.
 */
import java.util.ArrayList;

class Phase {
	private final ArrayList<String> message = new ArrayList<String>(1);
	private double messageTime = 4.0;
	private AudioEngine soundStart = null;
	private AudioEngine soundLoop = null;

	void addFoes() {
		final String head = this.getClass().getName() + "#addFoes()";
		System.out.println(head + " start");

		// Long.MAX_VALUE is widened to a double here, so the padding group gets a very large time
		// value.
		this.addFoes(Long.MAX_VALUE);

		System.out.println(head + " end");
	}

	final Group getGroup(final int groupIndex) {
		// Only the upper bound is checked: an index at or past the end logs the current size to
		// stderr and returns null, while a negative index still reaches ArrayList.get and throws.
		if (groupIndex < groups.size()) {
			return groups.get(groupIndex);
		} else {
			final String head = this.getClass().getName() + "#getGroup(" + groupIndex + ")";
			System.err.println(head + " groups.size():" + groups.size());
		} // end if
		return null;
	}

	void addFoes(final double timeGroup) {
		final String head = this.getClass().getName() + "#addFoes(" + timeGroup + ")";
		System.out.println(head + " start");
		this.groups.add(new Group(timeGroup));
		System.out.println(head + " end");
	}

	void addFoe(final BallMovingOriented foe) {
		final String head = this.getClass().getName() + "#addFoe(BallMovingOriented)";
		System.out.println(head + " start");

		System.out.println(head + " this.groups.size():" + groups.size());
		// Targets the last group, so at least one group must already exist; with none the index is
		// -1 and the padding loop in the two-argument overload does not run.
		this.addFoe(foe, groups.size() - 1);

		System.out.println(head + " end");
	} // end addFoe(BallMovingOriented)

	void addFoe(final BallMovingOriented foe, final int groupIndex) {
		final String head = this.getClass().getName() + "#addFoe(BallMovingOriented," + groupIndex + ")";
		System.out.println(head + " start");

		// Pads with default groups until groupIndex is valid: with 1 group and groupIndex 3 it
		// adds three, leaving 4 groups, then stores the foe in the fourth.
		for (int index = this.groups.size(); index <= groupIndex; index++) {
			this.addFoes();
		} // end for

		this.groups.get(groupIndex).addFoe(foe);

		System.out.println(head + " end");
	} // end addFoe(BallMovingOriented, int)

	void addFoe(final Balls foe) {
		this.addFoe(foe, this.groups.size() - 1);
	} // end addFoe(Balls)

	void addFoe(final Balls foe, final int groupIndex) {
		final String head = this.getClass().getName() + "#addFoe(Balls," + groupIndex + ")";
		System.out.println(head + " start");

		for (int index = this.groups.size(); index <= groupIndex; index++) {
			this.addFoes();
		} // end for

		this.groups.get(groupIndex).addFoe(foe);

		System.out.println(head + " end");
	} // end addFoe(Balls, int)

	final void pause() {
		if (soundStart != null) { soundStart.pause(); }
		if (soundLoop  != null) { soundLoop. pause(); }
	} // end pause()

	final void resume() {
		if (soundStart != null) { soundStart.resume(); }
		if (soundLoop  != null) { soundLoop. resume(); }
	} // end resume()

	final void soundPlayStart() {
		if (soundStart != null) { soundStart.play(); }
		if (soundLoop  != null) { soundLoop. play(); }
	} // end soundPlayStart()

	final void soundPlayLoop() {
		if (soundLoop  != null) { soundLoop.playContinue(); }
	} // end soundPlayLoop()

	final void setSoundGainNegative(final float gainNegative) {
		if (soundStart != null) { soundStart.setGainNegative(gainNegative); }
		if (soundLoop  != null) { soundLoop .setGainNegative(gainNegative); }
	} // end setSoundGainNegative(float)

	final void setSoundGainMinimum() {
		if (soundStart != null) { soundStart.setGainMinimum(); }
		if (soundLoop  != null) { soundLoop .setGainMinimum(); }
	} // end setSoundGainMinimum()

	final void setSoundGainDefault() {
		// A gain of 0.0f is the same value clear() restores.
		if (soundStart != null) { soundStart.setGain(0.0f); }
		if (soundLoop  != null) { soundLoop .setGain(0.0f); }
	} // end setSoundGainDefault()

	final void clear() {
		// Each group is cleared before the list itself is emptied; messageTime and the two sound
		// references are kept.
		for (final Group group : groups) { group.clear(); }
		this.groups.clear();

		if (soundStart != null) { soundStart.stop(); soundStart.setGain(0.0f); }
		if (soundLoop  != null) { soundLoop. stop(); soundLoop. setGain(0.0f); }

		this.message.clear();
	} // end clear()

	final void addMessage(final int index, final String message) {
		// Inserts at index and shifts later messages; ArrayList throws if index is negative or
		// larger than the current count.
		this.message.add(index, message);
	} // end addMessage(int index, String message)

	/**
	 * Returns the live list, so edits by callers change this phase's messages.
	 */
	final ArrayList<String> getMessage() { return this.message; } // end getMessage()
	final double getMessageTime() { return messageTime; } // end getMessageTime()
	final void setMessageTime(final double time) { messageTime = time; } // end setMessageTime(double)
	/**
	 * 目標殲滅までに出現する敵のグループを定義
	 */
	final ArrayList<Group> groups = new ArrayList<Group>(0);

	final void setSoundStart(final AudioEngine sound) { soundStart = sound; } // end setSoundStart(AudioEngine)
	final void setSoundLoop(final AudioEngine sound) { soundLoop = sound; } // end setSoundLoop(AudioEngine)
} // end Phase
