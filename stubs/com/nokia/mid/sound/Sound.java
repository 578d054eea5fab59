// Stand-in for the phone's own com.nokia.mid.sound.Sound, which no registry serves. The phone's
// speaker is a device: this plays nothing and only keeps the state that callers read.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}

	public void setGain(int gain)
	{
	}

	public int getState()
	{
		return state;
	}
}
