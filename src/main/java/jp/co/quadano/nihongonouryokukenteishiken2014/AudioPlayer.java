/*
 * Plays audio files bundled in the app's assets for a web page through one reused MediaPlayer,
 * with play, pause and stop callable from JavaScript. currentUrl doubles as the loaded flag: an
 * empty string means nothing playable is prepared, and it is cleared when a track ends, fails to
 * load or is stopped. Finishing a track also moves the activity on by calling clickNextButton.
 * activity must be set before any play, because loading reads assets through it.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

public class AudioPlayer {
	public MainActivity activity;
	
	private MediaPlayer player = new MediaPlayer();
	
	private String currentUrl = "";
	
	public AudioPlayer() {
		// Clearing the url before moving on means replaying the same track goes through a fresh
		// load instead of a resume.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				currentUrl = "";
				activity.clickNextButton();
			}
		});
	}
	
	private void setSource(String url) {
		loadAsset(url);
	}
	
	private void loadAsset(String url) {
		player.reset();
		player.setLooping(false);
		
		try {
			// Strips the WebView asset prefix so AssetManager gets a path relative to the assets
			// folder; a url without the prefix is used unchanged.
			url = url.replaceFirst("file:///android_asset/", "");
			AssetManager am = activity.getAssets();
			AssetFileDescriptor afd = am.openFd(url);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare runs synchronously, so play blocks the calling thread until the file is
			// ready.
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// With the url cleared, play skips start on a player that never prepared.
			currentUrl = "";
		}
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	@JavascriptInterface
	public void pause() {
		// Acts as a toggle: pauses while playing, otherwise resumes only if a track is still
		// loaded.
		if (player.isPlaying()) {
			player.pause();
		} else if (!currentUrl.equals("")) {
			player.start();
		}
	}
	
	@JavascriptInterface
	public void play(String url) {
		// Only a new url resets and prepares the player; the same url resumes where it stopped.
		// A url that fails to load is forgotten and does not start.
		if (!currentUrl.equals(url)) {
			currentUrl = url;
			setSource(url);
		}
		if (!currentUrl.equals("")) {
			player.start();
		}
	}
	
	@JavascriptInterface
	public void stop() {
		if (player.isPlaying()) {
			player.stop();
			// A stopped player must be reset before reuse, and clearing the url forces that reset
			// on the next play.
			currentUrl = "";
		}
	}
}
