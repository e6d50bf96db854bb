/*
 * Polls the CaptureActivity's player on the activity's handler. Each tick steps playbackPosition
 * by the wall-clock time since the previous tick and shows it in the position text and progress
 * bar. Kind 0 finishes through onPlaybackFinished and every other kind through
 * onPreviewPlaybackFinished; the two branches otherwise match. Reposting stops once the activity's
 * player is null.
 */
package com.e1c.mobile;

// Advances the shown playback position every 50 ms while the player exists
public final class PlaybackProgressRunnable
	implements Runnable
{
	public final CaptureActivity activity;
	public final int kind;

	public PlaybackProgressRunnable(CaptureActivity activity, int kind)
	{
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		switch(kind)
		{
		default:
			if(activity.player != null)
			{
				long now = System.currentTimeMillis();
				if(activity.playing)
				{
					// Position grows by measured real time rather than the player's own position,
					// capped at the duration. For example, 1200 ms plus a 50 ms tick gives 1250
					// ms.
					activity.playbackPosition = Math.min(activity.playbackPosition + now - activity.lastUpdateTime, activity.player.getDuration());
					activity.positionText.setText(activity.formatTime(activity.playbackPosition));
					activity.progressBar.setProgress((int)activity.playbackPosition);
					// Once the player has stopped, the shown position is rewound to 0 before the
					// finish handler runs.
					if(!activity.player.isPlaying())
					{
						activity.playbackPosition = 0L;
						activity.onPreviewPlaybackFinished();
					}
				}
				// lastUpdateTime advances even while not playing, so time spent paused is not
				// added when playing resumes.
				activity.lastUpdateTime = now;
				activity.handler.postDelayed(this, 50L);
			}
			break;
		case 0:
			if(activity.player != null)
			{
				long now = System.currentTimeMillis();
				if(activity.playing)
				{
					activity.playbackPosition = Math.min(activity.playbackPosition + now - activity.lastUpdateTime, activity.player.getDuration());
					activity.positionText.setText(activity.formatTime(activity.playbackPosition));
					activity.progressBar.setProgress((int)activity.playbackPosition);
					if(!activity.player.isPlaying())
					{
						activity.playbackPosition = 0L;
						activity.onPlaybackFinished();
					}
				}
				activity.lastUpdateTime = now;
				activity.handler.postDelayed(this, 50L);
			}
			break;
		}
	}
}
