/*
 * Plays looping MIDI music for two tracks, with one Player per file held in a static array that is
 * built the first time an instance is made. play records the requested track even while sound is
 * off, so replay can start it later. A track whose Player is missing is created again from the
 * /bin/ resource when it is requested. stop and stopAll stop players by index and print any error
 * instead of throwing it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
   private static Player[] players;
   private static String[] soundFiles;
   private static int currentIndex;

   public MusicPlayer() {
      loadAll();
   }

   private static void loadAll() {
      // Loading runs once, and later instances reuse the same players.
      if(players == null) {
         players = new Player[soundFiles.length];

         for(int i = 0; i < soundFiles.length; ++i) {
            players[i] = MathUtil.loadPlayer(soundFiles[i]);
         }
      }

   }

   public final void replay() {
      this.play(currentIndex, -1);
   }

   public final void play(int index, int unused) {
      if(index != -1 && players != null && index < players.length) {
         // The index is stored before the sound check so that replay can start this track once
         // Game.soundOn is true.
         currentIndex = index;
         if(!Game.soundOn) {
            return;
         } else {
            if(players[index] == null) {
               String fileName = soundFiles[index];
               if(Game.soundOn) {
                  // The resource path is absolute under /bin/; a failed creation leaves the slot
                  // null, so the next play tries again.
                  InputStream stream = "a".getClass().getResourceAsStream("/bin/" + fileName);

                  try {
                     players[index] = Manager.createPlayer(stream, "audio/midi");
                  } catch (MediaException e) {
                  } catch (IOException e) {
                  }
                  // A stream that no player took is closed here.
                  if (players[index] == null && stream != null) {
                     try {
                        stream.close();
                     } catch (IOException e) {
                     }
                  }
               }
            }

            try {
               // A playing track is not restarted. A loop count of -1 loops it indefinitely.
               if(players[index].getState() != Player.STARTED) {
                  players[index].setLoopCount(-1);
                  players[index].start();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * players stays null until a MusicPlayer has been constructed, so one must exist before this is
    * called.
    */
   public static void stopAll() {
      for(int i = 0; i < players.length; ++i) {
         stop(i);
      }

   }

   public static void stop(int index) {
      try {
         players[index].stop();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static {
      soundFiles = new String[]{"menu.mid", "gamerun.mid"};
   }
}
