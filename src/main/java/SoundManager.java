/*
 * Turns a play request into a Player for a resource path. The requested content type is first
 * resolved against the types the device reports, either by exact match or by a family of aliases.
 * playSound records the request, closes the old player only if the file differs, and starts a
 * thread. run, synchronized on the same object, either restarts the kept player or creates,
 * realizes and starts a new one. Volume settings are stored and applied only at the next start.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound resource at a time on its own thread. The last player is kept so the same file
 * can restart without reloading. A new request waits until the last thread has set up its player.
 */
public final class SoundManager implements Runnable, PlayerListener
{
    /**
     * Holds the name of the latest event passed to playerUpdate.
     */
    private String playerState = "uninitialized";
    /**
     * Path of the file the held player was made from. run compares it with pendingUrl to decide
     * between reusing the player and creating a new one.
     */
    private String loadedUrl = "";
    private String loadedType = "";
    /**
     * Path from the latest request. It is written by playSound before killPlayer and the thread
     * read it.
     */
    private String pendingUrl = "";
    /**
     * Device content type resolved by playSound and used when the next player is created.
     */
    private String mimeType = "audio/x-wav";
    
    private boolean paused = false;
    /**
     * When true, each player close is followed by System.gc.
     */
    private boolean collectGarbage = true;
    
    private Player player = null;
    private Thread playThread = null;
    
    /**
     * Kept within 0-100 by setVolume. Applied only when volumeEnabled is set and the value isn't
     * 100, so 100 leaves the player at its default level.
     */
    private int volume = 100;
    private boolean volumeEnabled = false;
    /**
     * 0 and 1 leave the player's default single play. Other values go to setLoopCount, which
     * refuses 0.
     */
    private int loopCount = 1;

    private boolean playing = false;
    private boolean started = false;
    private String lastStatus = "";
    private long playTimestamp = 0;
    
    private Marker soundListener = null;

    static
    {
        String[] events =
        {
            "Nothing",
            "Precache Sound Start",
            "Precache Sound End",
            "Play Sound Start",
            "Play Sound End",
            "Play Sound Aborted",
            "Kill Player Aborted",
            "Player Error",
            "Precache Sound Aborted",
            "Device Available",
            "Device Unavailable",
            "Player Closed"
        };
    }
    
    // Checks to see if sound playing is supported and plays the sound
    public final synchronized boolean playSound( String filename, String contentType, int loops)
    {
        boolean ret;
        // Keeps the caller's spelling for the unsupported-type message. The lowercased, trimmed
        // copy is used for every comparison.
        String requestedType = contentType;
        
        // make consistent for comparing
        contentType = contentType.toLowerCase();
        contentType = contentType.trim();
        
        // first see if the requested content-type is one of the choices
        boolean isSupported = false;
        // With a null protocol, MMAPI returns the content types supported for every protocol.
        String[] supportedTypes = Manager.getSupportedContentTypes(null);
        
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (contentType.equals(supportedTypes[i]))
            {
                isSupported = true;
                break;
            }
        }
        
        String mime = null;
        if (isSupported) // use requested contentType
            mime = contentType;
        else // check for equivalents
        {
            // Only one alias branch can match, because each branch tests the requested type.
            // Within that branch the first device type in the device's own order wins. For
            // example, a request for audio/mp3 on a device listing audio/x-wav then audio/mpeg
            // resolves to audio/mpeg. A requested type outside every family leaves mime null.
            for (int i = 0; i < supportedTypes.length; i++)
            {
                // check mp3
                if ((contentType.equals("audio/mpeg") || contentType.equals("audio/mp3")))
                {
                    if (supportedTypes[i].equals("audio/mpeg") 
                        || supportedTypes[i].equals("audio/x-mpeg")
                        || supportedTypes[i].equals("audio/mpeg3")
                        || supportedTypes[i].equals("audio/x-mpeg3")
                        || supportedTypes[i].equals("audio/mp3")
                        || supportedTypes[i].equals("audio/x-mp3")
                        || supportedTypes[i].equals("audio/mpg")
                        || supportedTypes[i].equals("audio/x-mpg"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
                // check wav
                else if ((contentType.equals("audio/x-wav") || contentType.equals("audio/wav")))
                {
                    if (supportedTypes[i].equals("audio/wav")
                        || supportedTypes[i].equals("audio/x-wav"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
                // check midi
                else if ((contentType.equals("audio/midi") || contentType.equals("audio/mid")))
                {
                    if (supportedTypes[i].equals("audio/mid")
                        || supportedTypes[i].equals("audio/x-mid")
                        || supportedTypes[i].equals("audio/midi")
                        || supportedTypes[i].equals("audio/x-midi"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
                // MMF
                else if ((contentType.equals("audio/x-smaf") || contentType.equals("audio/mmf")))
                {
                    if (supportedTypes[i].equals("audio/mmf")
                        || supportedTypes[i].equals("audio/x-mmf")
                        || supportedTypes[i].equals("application/x-smaf")
                        || supportedTypes[i].equals("application/x-smaf-audio")
                        || supportedTypes[i].equals("application/vnd.smaf"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
                else if ((contentType.equals("application/x-smaf-audio") || contentType.equals("application/x-smaf-phrase")))
                {
                    if (supportedTypes[i].equals("audio/mmf")
                        || supportedTypes[i].equals("audio/x-mmf")
                        || supportedTypes[i].equals("audio/x-smaf"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
                // m4a
                else if ((contentType.equals("audio/m4a") || contentType.equals("audio/aac")))
                {
                    if (supportedTypes[i].equals("audio/aac")
                        || supportedTypes[i].equals("audio/m4a")
                        || supportedTypes[i].equals("audio/mp4")
                        || supportedTypes[i].equals("audio/x-mp4"))
                    {
                        mime = supportedTypes[i];
                        break;
                    }
                }
            }
            
        }
        
        // An unresolved type returns false and leaves the current player and pending path as they
        // were.
        if (mime != null)
        {
            // start
            this.pendingUrl = filename;
            // These fields are set before killPlayer, which compares pendingUrl with loadedUrl to
            // decide whether the old player can be kept.
            this.mimeType = mime;
            this.loopCount = loops;
            
            ret = true;
            
            // Closes the old player only when a different file is requested. A repeat of the same
            // file keeps its player for reuse.
            this.killPlayer( false );
            
            // Each request gets a new thread. Its run can't begin until this synchronized method
            // returns, because both lock this instance.
            playThread = new Thread(this);
            playThread.start();
        }
        else
        {
            System.out.println("Unsupported mime-type: " + requestedType);
            ret = false;
        }
        
        // True means only that a type was resolved and a thread was started. Playback failures
        // inside run are only printed.
        return ret;
    }
    
    public final synchronized void run()
    {
        try
        {
            // For a repeat request, the player is already created and realized, so it is only
            // restarted.
            if ( pendingUrl.equals( loadedUrl ) == true )
            {
                // start the loaded player
                if (volumeEnabled == true && volume != 100)
                {
                    System.out.println("Setting Volume to " + volume);
                    
                    try
                    {
                        // A VolumeControl is looked up by class name. If it is missing or refused,
                        // a message is printed and playback still starts.
                        VolumeControl volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                        volumeControl.setLevel(volume);
                    }
                    catch (Exception volumeException)
                    {
                        System.out.println("Unable to set volume: " + volumeException.toString());
                    }
                }
                // For MIDI, a media-time call is tried before restarting. Any failure is ignored.
                if ( loadedType.equals( "audio/midi" ) == true || loadedType.equals( "audio/mid" ) == true )
                {
                    try
                    {
                        player.setMediaTime( -1 );
                    }
                    catch (Exception e)
                    {
                    }
                }
                player.start();
            }
            else
            {
                // create new player
                try
                {
                    // A new player reads from the class's resource stream using the type resolved
                    // in playSound.
                    player = Manager.createPlayer(getClass().getResourceAsStream(pendingUrl), mimeType);
                    player.addPlayerListener(this);
                    if (loopCount != 0 && loopCount != 1)
                        player.setLoopCount(loopCount);
                    
                    // The loaded path and type are recorded only after creation succeeds, so a
                    // failed attempt isn't treated as reusable.
                    loadedUrl = pendingUrl;
                    loadedType = mimeType;
                }
                catch (Exception createException)
                {
                    System.out.println("SoundManager.createPlayer(): " + createException.toString());
                    
                    // If creation fails, any player still held is stopped, released and dropped.
                    if (player != null)
                    {
                        try { player.stop(); }
                        catch (MediaException me) {}
                        player.deallocate();
                        player.close();
                        player = null;

                        if (collectGarbage == true)
                            System.gc();
                    }
                }
                // start the loaded player
                player.realize();
                // Volume is set after realize, because MMAPI does not allow getControl on an
                // unrealized player.
                if (volumeEnabled == true && volume != 100)
                {
                    System.out.println("Setting Volume to " + volume);
                    
                    try
                    {
                        VolumeControl volumeControl2 = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                        volumeControl2.setLevel(volume);
                    }
                    catch (Exception volumeException2)
                    {
                        System.out.println("Unable to set volume: " + volumeException2.toString());
                    }
                }
                // Calling start on a realized player also prefetches it before playback.
                player.start();
            }
        }
        catch (Exception e)
        {
            System.out.println("SoundManager.run(): " + e.toString());
            
            // Any error in the playback path closes and drops the held player, so the next request
            // starts from a null player.
            if (player != null)
            {
                try { player.stop(); }
                catch (MediaException me) {}
                player.deallocate();
                player.close();
                player = null;

                if (collectGarbage == true)
                    System.gc();
            }
        }
    }
    
    /**
     * MMAPI calls this for events of players this listener was added to. Only the event name is
     * kept.
     */
    public final void playerUpdate( Player player, String event, Object eventData )
    {
        // remember the latest player event
        playerState = event;
    }
    
    /**
     * Returns true only when a player was actually stopped, closed and cleared. A missing player,
     * a repeat of the loaded file or an error returns false.
     */
    private boolean killPlayer ( boolean resetStatus )
    {

        try {
            if ( player == null )
                return false;
            
            // only stop if the next player to load is for a different sound file
            // A request for the loaded file keeps the player, and false tells the caller nothing
            // was freed.
            if (pendingUrl.equals(loadedUrl) == true)
                return false;
            
            try
            {
                player.stop();
            }
            catch (MediaException me) {}
            
            player.deallocate();
            player.close();
            player = null;
            // Clears the loaded path so that run creates a new player instead of reusing the
            // closed one.
            loadedUrl = "";
            loadedType = "";
            
            if (collectGarbage == true)
                System.gc();
            
            return true;
        }
        catch (Exception e)
        {
            System.out.println("SoundManager.killPlayer(): " + e.toString());
        }
        
        return false;
    }

    /**
     * Only sets the flag. It takes effect at the next start in run, not on a player that is
     * already playing.
     */
    public final void setVolumeEnabled( boolean enabled )
    {
        volumeEnabled = enabled;
    }
    
    public final void setVolume( int newVolume )
    {
        // Clamps to 0-100. For example, 150 becomes 100 and -5 becomes 0. Like the flag, it is
        // applied at the next start.
        if (newVolume > 100)
            newVolume = 100;
        if (newVolume < 0)
            newVolume = 0;
        
        volume = newVolume;
    }
}
