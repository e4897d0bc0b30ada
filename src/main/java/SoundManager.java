/**
 * Plays short sounds through a pool of players that a stream builds, with 13 sound slots each
 * mapped to one player and a priority. load must run first: it fills playerIndex, priority and
 * players, and play, isLoaded and setVolume read them. A sound number plus channelOffset gives a
 * slot, the slot gives a player index, and play starts that player unless the current one is still
 * playing with a priority value at least as high. At most one player counts as current, tracked by
 * playingIndex and playingSlot, and stopPlaying or stopAll clear it.
 */
public class SoundManager {
   private static final int[] typeToFormat = new int[]{0, 1, 4, -1, -1, -1, -1, 2, -1};
   private static int volume = 100;
   static boolean soundOn = true;
   static int channelOffset = 0;
   private static int[] playerIndex;
   private static int[] priority;
   private static Player2[] players;
   /**
    * Index into players of the player last started, or -1 when none; playingSlot keeps the slot it
    * was started for, which play uses for the priority check.
    */
   private static int playingIndex = -1;
   private static int playingSlot = -1;
   public static boolean disabled = false;
   public static byte[] volumeLevels = new byte[]{33, 66, 100};

   public static void noop(int first, int second) {
   }

   /**
    * Level 0 mutes and stops the current sound; levels 1 to 3 pick from volumeLevels (level 2
    * gives 66) and are applied at once to the player still marked as current.
    */
   public static void setVolume(int level) {
      if (level == 0) {
         if (soundOn) {
            soundOn = false;
            stopPlaying();
         }

      } else {
         soundOn = true;
         volume = volumeLevels[level - 1];
         if (playingIndex >= 0) {
            Player2 player = players[playingIndex];
            if (player != null) {
               player.setVolume(volume);
            }
         }

      }
   }

   public static boolean isLoaded(int sound) {
      int slot = sound + channelOffset;
      int index = playerIndex[slot];
      return players[index] != null;
   }

   public static void play(int sound) {
      if (players != null && sound >= 0 && sound < 13) {
         if (volume != 0) {
            if (GameCanvas.getSoundLevel(1) != 0) {
               int slot = sound + channelOffset;
               int index = playerIndex[slot];
               Player2 player = players[index];
               if (player != null) {
                  if (playingIndex >= 0) {
                     // A sound with higher or equal priority value is still playing
                     if (players[playingIndex].isPlaying() && playingSlot >= 0 && priority[slot] >= priority[playingSlot]) {
                        return;
                     }

                     // Replaying the same player skips the stop, so play is simply called on it
                     // again.
                     if (index != playingIndex) {
                        stopPlaying();
                     }
                  }

                  player.setVolume(volume);
                  player.play();
                  playingIndex = index;
                  playingSlot = slot;
               }
            }
         }
      }
   }

   public static void stopPlaying() {
      if (playingIndex >= 0) {
         Player2 player = players[playingIndex];
         if (player != null) {
            player.stop();
         }

         playingIndex = -1;
      }
   }

   public static void stopAll() {
      if (players != null) {
         for(int i = 0; i < players.length; ++i) {
            Player2 player = players[i];
            if (player != null && player.isPlaying()) {
               player.stop();
            }
         }

         playingIndex = -1;
         playingSlot = -1;
      }
   }

   /**
    * Stream layout: a short count, then for each player a type byte, a short length and that many
    * bytes for types 1, 2, 4 and 7 (type 4 adds a format byte), a priority byte, a short slot
    * count, the slot bytes and a short that is read and ignored.
    */
   public static void load(DataReader reader) {
      playerIndex = new int[13];
      priority = new int[13];
      short count = reader.readShort();
      // Players go in indexes 1 to count, so index 0 stays null; slots no entry names keep
      // playerIndex 0, and isLoaded returns false for them.
      players = new Player2[count + 1];

      for(int i = 1; i <= count; ++i) {
         byte type = reader.readByte();
         int format = 0;
         byte[] data = null;
         switch(type) {
         case 1:
            format = 1;
            data = new byte[reader.readShort()];
            reader.readFully(data);
            break;
         case 2:
         case 7:
            format = 0;
            data = new byte[reader.readShort()];
            reader.readFully(data);
            break;
         case 4:
            data = new byte[reader.readShort()];
            reader.readFully(data);
            // For type 4, a trailing byte picks the format; values with a -1 entry pass -1 to
            // createPlayer.
            format = typeToFormat[reader.readUnsignedByte()];
            break;
         default:
            break;
         }

         Player2 player = MidpUtil.createPlayer(format, data);
         players[i] = player;
         byte soundPriority = reader.readByte();

         int slots = reader.readShort();
         while (slots-- > 0) {
            byte slot = reader.readByte();
            playerIndex[slot] = i;
            priority[slot] = soundPriority;
            // Slots 0 and 1 loop without end and others play once; the loop count is set on the
            // shared player, so the last slot listed for a player decides it.
            player.setLoopCount(slot <= 1 ? -1 : 1);
         }

         reader.readShort();
      }

   }
}
