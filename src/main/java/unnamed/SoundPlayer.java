package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AsyncLoader {
   SoundPlayer() {
      String[] types = Manager.getSupportedContentTypes((String)null);

      for(int i = 0; i < types.length; ++i) {
         if (types[i].equals("audio/x-wav")) {
            wavSupported = true;
            break;
         }
      }

   }

   protected final Object decode(byte[] data) {
      // the first byte of the data identifies its format
      byte kind = data[0];
      SoundPlayer self = this;
      String contentType = null;
      switch(kind) {
         case 35:
            contentType = "audio/amr";
            break;
         case 77:
            contentType = "audio/midi";
            break;
         case 82:
            if (self.wavSupported) {
               contentType = "audio/x-wav";
            } else {
               contentType = "audio/wav";
            }
      }

      String type;
      if ((type = contentType) == null) {
         return null;
      } else {
         Player created = null;

         try {
            ByteArrayInputStream stream;
            created = Manager.createPlayer(stream = new ByteArrayInputStream(data), type);
            stream.close();
         } catch (Exception e) {
         }

         return created;
      }
   }

   public final void loadResource(int id) {
      super.loadResource(id);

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

      try {
         ((Player)result).setLoopCount(priority);
         ((Player)result).setMediaTime(0L);
      } catch (Exception e) {
      }

      Player started;
      try {
         (started = (Player)result).start();
         ((VolumeControl)started.getControl("VolumeControl")).setLevel(getProgress());
         currentKey = soundId;
      } catch (Exception e) {
      }

   }

   protected final void onProcess(int id) {
      if (currentKey == -1) {
         return;
      }

      Player current;
      if ((current = (Player)this.getResult()) == null) {
         return;
      }

      try {
         if (current.getState() == 400) {
            current.stop();
         }

         if (current.getState() == 300) {
            current.deallocate();
         }

         current.close();
         result = null;
      } catch (Exception e) {
         return;
      }

      currentKey = -1;
   }

   public final void onProgress(int duration) {
      Display display;
      (display = Display.getDisplay(Platform.midlet)).vibrate(duration);
   }

   protected final boolean isBusy() {
      if (currentKey == -1) {
         return false;
      } else {
         if (((Player)this.getResult()).getState() == 400) {
            return true;
         }

         return false;
      }
   }
}
