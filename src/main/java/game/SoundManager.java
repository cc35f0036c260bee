/*
 * Plays looping MIDI background tracks and one-shot WAV effects through the Mobile Media API. Only
 * one MIDI Player exists at a time; asking for a different track closes it and loads the new one.
 * loadSounds preloads one Player per effect, which playSound then starts. soundEnabled gates both
 * kinds, musicOn and sfxOn gate each kind, and playback errors are dropped.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
  /**
   * Index of the loaded MIDI track. The initial 0 does not stop track 0 from loading, because the
   * first playMusic call sees a null player.
   */
  private static byte currentTrack = 0;
  private static String[] midiPaths = {
      "/01-CG.mid",
      "/02-Title.mid", // Title
      "/03-Map.mid", // Map
      "/04-Stage_A.mid", // Game play A
      "/05-Stage_B.mid", // Game play B
      "/06-Stage_D.mid", // Game play D
      "/07-Stage_E.mid", // Game play E
      "/08-BOSS.mid", // Boss
      "/09-End.mid"
  };
  private static String[] wavPaths = {
      "/01-pistol.wav", // Pistol
      "/02-SMG.wav", // Machine Gun
      "/03-flame.wav",
      "/04-bazooka.wav", // Rocket Launcher
      "/05-shotgun.wav", // Shot Gun
      "/06-knife.wav", // Knife
      "/07-explosion.wav", // Explosion
      "/08-hurt.wav", // Hurt
      "/09-death.wav", // Death
      "/10-enemy_death_A.wav", // Enemy Death A
      "/11-enemy_death_B.wav", // Enemy Death B
      "/12-beeper.wav", // Beeper
      "/13-warning.wav", // Warning
      "/14-points.wav", // Bonus Points
      "/15-rolling.wav", // Rolling
      "/16-weapon1.wav", // Weapon1
  };
  private static Player midiPlayer = null;
  /**
   * One slot per WAV path, filled by loadSounds.
   */
  private static Player[] sfxPlayers = new Player[wavPaths.length];
  public static boolean soundEnabled = true;
  private static boolean musicOn = true;
  private static boolean sfxOn = true;
  /**
   * Each player is realized, set to loop forever (-1) and prefetched so start begins quickly. On
   * failure midiPlayer stays null; the caller's start then throws, and that exception is also
   * caught.
   */
  private static void loadMidi(int index)
  {
    try
    {
      InputStream inputStream = SoundManager.class.getResourceAsStream(midiPaths[index]);
      midiPlayer = Manager.createPlayer(inputStream, "audio/midi");
      midiPlayer.realize();
      midiPlayer.setLoopCount( -1);
      midiPlayer.prefetch();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * With no player, the track is loaded and started. A different index closes and replaces the
   * player. The same index only resumes a stopped player: with track 2 loaded, playMusic(2)
   * resumes it and playMusic(3) reloads.
   */
  public static void playMusic(int index)
  {
    if (!soundEnabled || !musicOn)
    {
      return;
    }
    try
    {
      if (midiPlayer == null)
      {
        loadMidi(index);
        midiPlayer.start();
        currentTrack = (byte)index;
      }
      else if (index != currentTrack)
      {
        midiPlayer.close();
        midiPlayer = null;
        loadMidi(index);
        currentTrack = (byte)index;
        midiPlayer.start();
      }
      else if (midiPlayer.getState() != Player.STARTED)
      {
        resumeMusic();
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static void stopMusic()
  {
    try
    {
      if (midiPlayer != null)
      {
        midiPlayer.stop();
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static void resumeMusic()
  {
    try
    {
      if (soundEnabled && musicOn && midiPlayer != null)
      {
        midiPlayer.start();
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Slots already filled are skipped, so calling again retries only the effects that failed to
   * load.
   */
  public static void loadSounds()
  {
    for (int i = 0; i < wavPaths.length; i++)
    {
      try
      {
        if (sfxPlayers[i] == null)
        {
          InputStream inputStream = SoundManager.class.getResourceAsStream(wavPaths[i]);
          sfxPlayers[i] = Manager.createPlayer(inputStream, "audio/x-wav");
          sfxPlayers[i].realize();
          // A loop count of 1 plays each effect once per start.
          sfxPlayers[i].setLoopCount(1);
          sfxPlayers[i].prefetch();
        }
      }
      catch (Exception ex)
      {
        System.out.println(ex.toString());
      }
    }
  }

  /**
   * An effect that is already playing is not restarted, so overlapping triggers of the same sound
   * are dropped. Before loadSounds the slot is null, and the exception is caught and printed.
   */
  public static void playSound(int index)
  {
    if (!soundEnabled || !sfxOn)
    {
      return;
    }
    try
    {
      if (sfxPlayers[index].getState() != Player.STARTED)
      {
        sfxPlayers[index].start();
      }
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
    }
  }

}
