/*
 * Plays one Renderer sequence frame by frame. Scaled ticks build up in subFrame, and the player
 * steps to the next frame once they pass the current frame's duration. Bits in flags mean playing
 * (2), looping (4) and reversed (8), and bit 16 makes setSequence restart. frame uses -1 and the
 * sequence length as markers before the start and past the end, and getFrame clamps them for
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SequencePlayer {
	private int sequence = -1;
	private int frame;
	private int subFrame;
	private int flags;
	private int speed;

	public SequencePlayer() {
		sequence = -1;
		frame = -1;
		subFrame = 0;
		flags = 0;
		speed = 2;
	}

	public final boolean advance(int deltaTicks) {
		if (speed != 0x10000) {
			deltaTicks = FixedMath.mul(deltaTicks << 16, speed) >> 16;
		}
		if ((flags & 2) == 0) {
			return false;
		}
		// When play starts from an end marker, the first tick steps onto a real frame at once
		// instead of waiting out a duration.
		if ((flags & 8) != 0) {
			if (frame == getFrameCount()) {
				stepBackward();
				return true;
			}
		} else if (frame == -1) {
			stepForward();
			return true;
		}
		subFrame += deltaTicks;
		if (subFrame > Renderer.getFrameTicks(sequence, getFrame())) {
			if ((flags & 8) != 0) {
				stepBackward();
			} else {
				stepForward();
			}
			return true;
		}
		return false;
	}

	/**
	 * Surplus ticks carry into the next frame. Worked example: with length 4 and no looping, frame
	 * 3 steps to 4, which stops play while getFrame keeps showing frame 3.
	 */
	private void stepForward() {
		subFrame -= Renderer.getFrameTicks(sequence, getFrame());
		if (subFrame < 0) {
			subFrame = 0;
		}
		frame = frame + 1;
		if (frame >= Renderer.getSequenceLength(sequence)) {
			if ((flags & 4) != 0) {
				frame = 0;
			} else {
				frame = Renderer.getSequenceLength(sequence);
				flags &= -3;
			}
		}
	}

	private void stepBackward() {
		subFrame -= Renderer.getFrameTicks(sequence, getFrame());
		if (subFrame < 0) {
			subFrame = 0;
		}
		frame = frame - 1;
		if (frame < 0) {
			if ((flags & 4) != 0) {
				frame = Renderer.getSequenceLength(sequence) - 1;
			} else {
				frame = -1;
				flags &= -3;
			}
		}
	}

	/**
	 * A new sequence, or bit 16, rewinds to the marker for the direction set by bit 8. The same
	 * sequence rewinds only if parked at an end. flags is replaced, not merged, and speed returns
	 * to 0x10000.
	 */
	public final void setSequence(int seq, int mode) {
		boolean restart = (mode & 16) != 0;
		if (restart || sequence != seq) {
			sequence = seq;
			if ((mode & 8) != 0) {
				frame = Renderer.getSequenceLength(sequence);
			} else {
				frame = -1;
			}
			subFrame = 0;
		} else {
			if (frame >= Renderer.getSequenceLength(sequence)) {
				frame = -1;
			} else if (frame < 0) {
				frame = Renderer.getSequenceLength(sequence);
			}
		}
		flags = mode | 1 | 2;
		speed = 0x10000;
	}

	public final void paint(Graphics graphics, int x, int y) {
		if (sequence >= 0) {
			Renderer.drawFrame(graphics, sequence, getFrame(), x, y);
		}
	}

	public final void setReversed(boolean enabled) {
		if (enabled) {
			flags |= 8;
		} else {
			flags &= -9;
		}
	}

	public final void setSpeed(int factor) {
		speed = factor;
	}

	public final int getSequence() {
		return sequence;
	}

	public final int getFrame() {
		// Worked example: with length 5, frame -1 maps to 0 and frame 5 maps to 4.
		return Math.max(Math.min(frame, getFrameCount() - 1), 0);
	}

	public final void setOffset(int ticks) {
		subFrame = ticks;
	}

	public final int getOffset() {
		return subFrame;
	}

	public final int getFrameCount() {
		return sequence == -1 ? 0 : Renderer.getSequenceLength(sequence);
	}

	public final int getTicksSinceStart() {
		if (sequence == -1) {
			return 0;
		}
		int total = 0;
		// Worked example: frame 2, with frame durations 3 and 5 and subFrame 1, gives 9.
		for (int i = 0; i < frame; i++) {
			total += Renderer.getFrameTicks(sequence, i);
		}
		return total + subFrame;
	}

	public final boolean copyFrameBox(int[] bounds, int layer) {
		return Renderer.getFrameBox(bounds, sequence, getFrame(), 0);
	}

	/** Box 0 of the frame as drawn unmirrored: MovingSprite.hitTargets mirrors it by the sprite's facing itself. */
	public final boolean copyUnmirroredFrameBox(int[] bounds, int layer) {
		return Renderer.getFrameBox(bounds, sequence & ~0x4000, getFrame(), 0);
	}

	public final boolean isPlaying() {
		return (flags & 2) != 0;
	}

	public final boolean isLooping() {
		return (flags & 4) != 0;
	}

	public final void stopPlaying(boolean finish) {
		flags &= -3;
	}

	/**
	 * Stored unclamped; getFrame clamps the value when it is read.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
	}
}
