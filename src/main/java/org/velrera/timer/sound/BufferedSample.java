/*
 * Loads an audio source fully into memory once so the same sound can be replayed any number of
 * times. Each constructor obtains a Clip from AudioSystem and copies its stream into a byte array.
 * play rewinds that array and reopens the clip from it on every call.
 */
package org.velrera.timer.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BufferedSample {

	private final Clip clip;

	private ByteArrayInputStream buffer;

	/**
	 * @param source file name (full path)
	 */
	public BufferedSample(String source) throws FileNotFoundException,
			IOException, LineUnavailableException, UnsupportedAudioFileException {
		clip = AudioSystem.getClip();
		initBuffer(new FileInputStream(source));
	}

	/**
	 * @param source file object
	 */
	public BufferedSample(File source) throws FileNotFoundException,
			IOException, LineUnavailableException, UnsupportedAudioFileException {
		clip = AudioSystem.getClip();
		initBuffer(new FileInputStream(source));
	}

	public BufferedSample(InputStream stream) throws IOException,
			LineUnavailableException, UnsupportedAudioFileException {
		clip = AudioSystem.getClip();
		initBuffer(stream);
	}

	/**
	 * Reads the stream in 2048-byte chunks until read returns -1, so the whole source is in memory
	 * before any play call.
	 */
	private void initBuffer(InputStream stream) throws IOException {
	
		final int BUFFER_SIZE = 2048;

		// Copy the whole stream to the in-memory buffer
		byte buf[] = new byte[BUFFER_SIZE];

		int read;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while (-1 != (read = stream.read(buf, 0, BUFFER_SIZE))) {
			baos.write(buf, 0, read);
		}

		// A ByteArrayInputStream marks position 0 by default, which is what lets play rewind it
		// with reset.
		buffer = new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave the reset, close and open steps on
	 * the shared clip and buffer.
	 */
	public synchronized void play() {
		try {
			// Without the rewind, a second play would parse from the end of the data and fail to
			// find an audio header.
			buffer.reset();
			// An open clip cannot be opened again, so it is closed first; closing a clip that is
			// not open has no effect.
			clip.close();
			clip.open(AudioSystem.getAudioInputStream(buffer));
			// A loop count of 0 plays the sample once from the start.
			clip.loop(0);
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		}
	}
}
