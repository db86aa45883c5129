/*
 * Turns raw sound data into media players and drives one player at a time for the asynchronous
 * loader it extends. decode picks a content type from the first byte and builds a player from the
 * bytes, loadResource realizes and prefetches it, onLoaded starts it with the current loop count
 * and volume and records the sound id in currentKey, and onRelease tears it down and sets
 * currentKey back to -1. isBusy reports whether the recorded player is still in the started state.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AsyncLoader {
   /**
    * Records whether the platform lists audio/x-wav, so decode labels data starting with byte 82
    * with that type and otherwise falls back to audio/wav.
    */
   SoundPlayer() {
      String[] types = Manager.getSupportedContentTypes(null);

      for(int i = 0; i < types.length; ++i) {
         if (types[i].equals("audio/x-wav")) {
            wavSupported = true;
            break;
         }
      }

   }

   /**
    * Any other first byte, or a failure inside Manager.createPlayer, yields null.
    */
   protected final Object decode(byte[] data) {
      // the first byte of the data identifies its format
      byte kind = data[0];
      String contentType = null;
      switch(kind) {
         case 35:
            contentType = "audio/amr";
            break;
         case 77:
            contentType = "audio/midi";
            break;
         case 82:
            if (this.wavSupported) {
               contentType = "audio/x-wav";
            } else {
               contentType = "audio/wav";
            }
      }

      if (contentType == null) {
         return null;
      } else {
         Player created = null;

         try {
            ByteArrayInputStream stream;
            created = Manager.createPlayer(stream = new ByteArrayInputStream(data), contentType);
            stream.close();
         } catch (Exception e) {
         }

         return created;
      }
   }

   public final void loadResource(int id) {
      super.loadResource(id);

      // A failed prefetch is ignored, leaving the player only realized; the outer catch also
      // absorbs a null result.
      try {
         Player loaded;
         (loaded = (Player)this.getResult()).realize();

         try {
            loaded.prefetch();
         } catch (Exception e) {
         }
      } catch (Exception e) {
      }

   }

   protected final void onLoaded(int soundId) {
      Object result;
      if ((result = this.getResult()) == null) {
         return;
      }

      // Rewinding lets a player that has already played start again from the beginning.
      try {
         ((Player)result).setLoopCount(loopCount);
         ((Player)result).setMediaTime(0L);
      } catch (Exception e) {
      }

      Player started;
      try {
         (started = (Player)result).start();
         ((VolumeControl)started.getControl("VolumeControl")).setLevel(getVolumeLevel());
         // currentKey changes only after both start and the volume change succeed.
         currentKey = soundId;
      } catch (Exception e) {
      }

   }

   /**
    * Stops, deallocates and closes the player, then drops the result; if any step throws,
    * currentKey keeps its value and the player stays recorded.
    */
   protected final void onRelease(int key) {
      if (currentKey == -1) {
         return;
      }

      Player current;
      if ((current = (Player)this.getResult()) == null) {
         return;
      }

      try {
         if (current.getState() == Player.STARTED) {
            current.stop();
         }

         if (current.getState() == Player.PREFETCHED) {
            current.deallocate();
         }

         current.close();
         result = null;
      } catch (Exception e) {
         return;
      }

      currentKey = -1;
   }

   public final void vibrate(int duration) {
      Display.getDisplay(Platform.midlet).vibrate(duration);
   }

   protected final boolean isBusy() {
      if (currentKey == -1) {
         return false;
      } else {
         if (((Player)this.getResult()).getState() == Player.STARTED) {
            return true;
         }

         return false;
      }
   }
}
