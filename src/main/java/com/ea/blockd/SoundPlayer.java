/*
 * Plays MIDI music and sound effects on a background thread. init reads each track's .mid bytes,
 * builds a realized Player per track and starts the thread, while play only records the requested
 * index in pendingTrack. The run loop wakes about every 16 ms, takes the pending request under the
 * object lock, and decides by priority whether it may interrupt what is sounding. If so, it
 * prefetches and starts that track's player. A player that has been used or has failed is removed
 * from players and closed, and prepareAll rebuilds it from the stored bytes on a later pass. play,
 * stop, release, isPlaying and the run loop's request handling all hold the object's lock while
 * touching these fields.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{

    /**
     * The player currently prefetched or sounding; its index is in currentTrack.
     */
    Player currentPlayer;
    Player players[];
    /**
     * MIDI bytes for each track, kept so that players can be recreated after they are discarded.
     */
    byte musicData[][];
    /**
     * Index of the latest unhandled request, or -1 when there is none. A newer play call
     * overwrites an older one.
     */
    int pendingTrack;
    int currentTrack;
    /**
     * Once this is false, the run loop ends and closes every remaining player.
     */
    volatile boolean running;
    static final String trackNames[] = {
            "theme", "alarm", "time-out", "dropwild", "earnwild", "f3", "gameover", "gamestart", "heart", "imperfect", 
            "newrecord", "perfect", "ready3a", "ready3b", "time-up", "clear1", "clear2", "clear3", "clear5", "clear10", 
            "clear15"
    };
    /**
     * Indexed like trackNames: the theme has priority 0, most effects 10, and clear3 to clear15
     * have 20.
     */
    static final int trackPriorities[] = {
            0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 
            10, 10, 10, 10, 10, 10, 10, 20, 20, 20, 
            20
    };

    public SoundPlayer()
    {
        pendingTrack = -1;
        currentTrack = -1;
        running = true;
    }

    final void init()
    {
        musicData = new byte[trackNames.length][];
        // A track with an empty name gets no data and so never gets a player.
        for(int k = trackNames.length; --k >= 0;)
            if(trackNames[k].length() != 0)
                musicData[k] = ResourceLoader.readBytes((new StringBuffer()).append(trackNames[k]).append(".mid").toString());

        players = new Player[musicData.length];
        // play indexes players, so it requires init to have run first.
        prepareAll();
        (new Thread(this)).start();
    }

    public final synchronized void play(int trackIndex)
    {
        // Drops -1 and any track without a ready player.
        if(trackIndex == -1)
            return;
        if(players[trackIndex] != null)
            pendingTrack = trackIndex;
    }

    public final synchronized void stop()
    {
        try
        {
            // The stopped track's slot is cleared because its player is closed below, and
            // prepareAll recreates it later. Any pending request is cancelled too.
            if(currentTrack != -1)
                players[currentTrack] = null;
            pendingTrack = -1;
            currentTrack = -1;
            if(currentPlayer != null)
            {
                closePlayer(currentPlayer);
                currentPlayer = null;
            }
            return;
        }
        catch(Throwable throwable)
        {
        }
    }

    public final synchronized void release()
    {
        try
        {
            if(currentTrack != -1)
                players[currentTrack] = null;
            pendingTrack = -1;
            currentTrack = -1;
            if(currentPlayer != null)
            {
                closePlayer(currentPlayer);
                currentPlayer = null;
            }
            return;
        }
        catch(Throwable throwable)
        {
        }
    }

    private void closePlayer(Player p)
    {
        // Errors from close are ignored so that callers can always clear their references
        // afterward.
        if(p == null)
            return;
        try
        {
            p.close();
        }
        catch(Throwable throwable)
        {
        }
    }

    final void prepareAll()
    {
        for(int i = musicData.length; --i >= 0;)
        {
            // Skips slots that still hold a player and tracks with no data, so each call only
            // rebuilds discarded players.
            if(players[i] != null || musicData[i] == null)
                continue;
            try
            {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(musicData[i]), "audio/midi");
            }
            catch(Exception e)
            {
                players[i] = null;
                continue;
            }
            try
            {
                // A player that fails to realize is closed and its slot left empty, so it is
                // retried on the next pass.
                players[i].realize();
            }
            catch(Exception e)
            {
                closePlayer(players[i]);
                players[i] = null;
            }
        }

    }

    public final synchronized boolean isPlaying()
    {
        // A queued request counts as playing even before the thread has started it.
        if(pendingTrack != -1)
            return true;
        if(currentPlayer == null)
            return false;
        if(currentPlayer.getState() == Player.STARTED)
            return true;
        else
            return false;
    }

    public final void run()
    {
        boolean ok_p;
        while(running) 
        {
            synchronized(this)
            {
                if(pendingTrack >= 0)
                {
            		try {
		                ok_p = true;
		                // With nothing current, -1 lets any pending track pass the priority test.
		                // For example, with clear3 (priority 20) sounding and heart (10) pending:
		                // 10 < 20 and neither is the theme, so the request is dropped.
		                int currentPriority = currentTrack >= 0 ? trackPriorities[currentTrack] : -1;
		                // A pending sound replaces the current one unless a higher-priority effect is still playing.
		                if(currentPlayer == null || currentPlayer.getState() != Player.STARTED || trackPriorities[pendingTrack] >= currentPriority || currentTrack == 0 && pendingTrack > 0 || currentTrack > 0 && pendingTrack == 0)
		                {
		                    // Switches players unless the same track is requested again while its
		                    // player is still held. In that case the player is only restarted if
		                    // it has stopped.
		                    if(currentTrack == -1 || currentTrack != pendingTrack || currentPlayer == null)
		                    {
		                        // The outgoing track's slot is emptied because its player gets
		                        // closed, and prepareAll rebuilds it later.
		                        if(currentTrack != -1)
		                            players[currentTrack] = null;
		                        try
		                        {
		                            if(players[pendingTrack] != null)
		                            {
		                                if(currentPlayer != null)
		                                {
		                                    closePlayer(currentPlayer);
		                                    currentPlayer = null;
		                                }
		                                currentPlayer = players[pendingTrack];
		                                try
		                                {
		                                    currentPlayer.prefetch();
		                                }
		                                catch(Exception e)
		                                {
		                                    ok_p = false;
		                                }
		                                // A player that is not PREFETCHED now cannot be started.
		                                if(ok_p && currentPlayer.getState() != Player.PREFETCHED)
		                                    ok_p = false;
		                                if(ok_p)
		                                {
		                                    // The theme, track 0, loops forever. Its loop count is
		                                    // set before start, while the player is not yet
		                                    // started.
		                                    if(pendingTrack == 0)
		                                        currentPlayer.setLoopCount(-1);
		                                    try
		                                    {
		                                        currentPlayer.start();
		                                    }
		                                    catch(Exception e)
		                                    {
		                                        ok_p = false;
		                                    }
		                                    if(ok_p)
		                                        currentTrack = pendingTrack;
		                                }
		                                // On failure the player is closed and its slot emptied so
		                                // that prepareAll can build a fresh one.
		                                if(!ok_p)
		                                {
		                                    closePlayer(currentPlayer);
		                                    currentPlayer = null;
		                                    currentTrack = -1;
		                                    players[pendingTrack] = null;
		                                }
		                            }
		                        }
		                        catch(Exception ex)
		                        {
		                            if(currentPlayer != null)
		                            {
		                                closePlayer(currentPlayer);
		                                currentPlayer = null;
		                            }
		                            currentTrack = -1;
		                            players[pendingTrack] = null;
		                        }
		                    } else
		                    if(currentPlayer.getState() != Player.STARTED)
		                    {
		                        try
		                        {
		                            currentPlayer.start();
		                        }
		                        catch(Exception e)
		                        {
		                            if(currentTrack != -1)
		                                players[currentTrack] = null;
		                            currentTrack = -1;
		                            closePlayer(currentPlayer);
		                            currentPlayer = null;
		                        }
		                    }
		                }
		                // The request is consumed whether it played, was refused by priority or
		                // failed.
		                pendingTrack = -1;
            		}
            		catch (Exception e)
            		{
            			//no need to throw an exception
            		}
                }
            }
            // Sleeping and rebuilding players happen outside the lock, so callers of play and
            // isPlaying are not blocked during that time.
            ResourceLoader.sleep(16);
            prepareAll();
        }

        // Reached only after running turns false; every remaining player is closed.
        for(int k = musicData.length; --k >= 0;)
            if(players[k] != null)
                closePlayer(players[k]);

        players = null;
        currentPlayer = null;
    }

}
