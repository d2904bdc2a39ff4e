/*
 * Serves as the game's full-screen canvas and as the static toolkit the rest of the program calls
 * for input, drawing, resources, text, sound, vibration and saved data. Key presses are kept in a
 * held-keys buffer and passed to the midlet with an event type. paint only draws inside
 * repaintNow, and then overlays the left and right soft-key items chosen through registerItem and
 * selectItem. Packed resources are addressed by an int whose high 16 bits pick a file and whose
 * low 16 bits pick an entry, with one file at a time held in resourceData. setMidlet, then
 * loadStrings, must run before most other calls.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static and shared; setMidlet creates the instance that getScreenWidth,
 * getScreenHeight, repaintNow, createPlayer and the resource loaders reach through instance.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    private static GameMidlet midlet;
    /**
     * Set by setActive(false); while true, hideNotify doesn't pause the midlet.
     */
    private static boolean pauseSuppressed;
    /**
     * Set by setActive(true) so the showNotify that follows showing the screen doesn't call
     * startApp again; showNotify clears it.
     */
    private static boolean skipResume;
    /**
     * Id of the item on the left soft key, or -1 when that side is empty; the label, image and
     * value beside it come from that item's itemCache entries.
     */
    private static int leftItem;
    private static String leftLabel;
    private static Image leftImage;
    private static int leftValue;
    private static int rightItem;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightValue;
    /**
     * Holds every registered item's data under the tagged keys built in registerItem; loadStrings
     * creates it.
     */
    private static Hashtable itemCache;
    private static Font font;
    /**
     * True only while repaintNow runs, so paint draws nothing for repaints the system triggers on
     * its own.
     */
    private static boolean repainting;
    private static GameScreen instance;
    private static TextRenderer renderer;
    /**
     * Codes of keys currently held, in press order; keyCount is the index of the last one, or -1
     * when none are held.
     */
    private static int[] keyBuffer;
    private static int keyCount;
    /**
     * Height of a soft-key row: the font height plus 6, raised by setRenderer if a renderer needs
     * more.
     */
    private static int lineHeight;
    /**
     * createPlayer indexes this with getMimeIndex, which returns 0, so every player is created as
     * audio/midi.
     */
    private static final String[] mimeTypes = {"audio/midi",
    "audio/wav",
    "audio/amr",
    "audio/mpeg"};
    /**
     * Players built ahead of time by prefetchPlayer, keyed by media id; startPlayer reuses one
     * unless it has been closed.
     */
    private static Hashtable prefetchedPlayers;
    private static Player pendingPlayer;

    private static Player musicPlayer;
    /**
     * Resource code of the current music, kept so resumeMusic can rebuild a closed player; it is
     * -1 after resetMusic.
     */
    private static int musicId;
    private static int playMode;
    private static int soundMode;
    private static int musicLoops;
    private static RateControl rateControl;
    private static MIDIControl midiControl;

    /**
     * Per-channel MIDI volume set through setChannelVolume, where -1 means not set; applySettings
     * replays the set ones onto a new player.
     */
    private static int[] channelVolumes;
    /**
     * Starts at 10, which applyTempo treats as normal speed.
     */
    private static int tempo;
    private static int volumeLevel;
    private static boolean tempoControl;
    private static boolean volumeControl;
    private static boolean midiChannels;
    private static boolean vibrateEnabled;
    private static boolean lightsEnabled;
    /**
     * loadResource handles only 0, which reads packs from the application's own resources.
     */
    private static int loadMode;
    /**
     * Name of the pack held in resourceData, so repeated reads from the same pack skip reloading.
     */
    private static String loadedResource;
    private static byte[] resourceData;
    /**
     * Selects the language file set that readString reads from.
     */
    private static int languageId;
    private static String[] menuLabels;
    private static String[] appStrings;
    /**
     * When true, writeRecord does nothing and writeRecordWithFlag writes only with flag 1.
     */
    private static boolean writesBlocked;
    private static ResourceHelper sharedHelper;

    static {
        // With these three flags false, resetSettings, startPlayer and applySettings leave channel
        // volumes, volume level and tempo untouched.
        tempoControl = false;
        volumeControl = false;
        midiChannels = false;
        lightsEnabled = true;
    }

    public GameScreen() {

        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
        // instead of suppressing them.
        super(false);

        setFullScreenMode(true);

        // Starts with room for five held keys; keyPressed grows it one slot at a time.
        keyBuffer = new int[5];
        keyCount = -1;
    }

    /**
     * Records the key as held and forwards it to the midlet with event type 0. The soft keys -6
     * and -7 instead send the id of the item on that side with type 3, and send nothing when that
     * side is empty.
     */
    public final void keyPressed(int keyCode) {
        updateKeys(3);

        keyCount++;
        // keyCount already points at the new slot, so the array must grow once it reaches the
        // array length; for example, a sixth held key makes the 5-slot array 6 long.
        if (keyCount >= keyBuffer.length) {
            // grow the held-keys buffer by one slot
            int[] oldBuffer;
            keyBuffer = new int[(oldBuffer = keyBuffer).length + 1];
            System.arraycopy(oldBuffer, 0, keyBuffer, 0, oldBuffer.length);
        }
        keyBuffer[keyCount] = keyCode;

        switch (keyCode) {
        default:
            midlet.handleKey(keyCode, 0);
            return;
        case -6:
            if (leftItem != -1) {
                midlet.handleKey(leftItem, 3);
            }
            return;
        case -7:
            if (rightItem != -1) {
                midlet.handleKey(rightItem, 3);
            }
            return;
        }
    }

    /**
     * Puts the enabled controls back to neutral before new music starts: every channel volume
     * unset, volume 127 and tempo speed 10.
     */
    private static void resetSettings() {
        if (midiChannels) {
            channelVolumes = new int[16];

            for (int channel = 0; channel < 16; ++channel) {
                channelVolumes[channel] = -1;
            }
        }

        if (volumeControl) {
            volumeLevel = 127;
        }

        if (tempoControl) {
            tempo = 10;
        }

    }

    /**
     * Stops the player and rewinds it to the start, so the next start plays from the beginning;
     * null is ignored and failures are swallowed.
     */
    private static void stopAndRewind(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (Exception e) {
                ;
            }
        }
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * Returns null for -1; otherwise wraps the entry from readEntry, so the same high/low code
     * layout applies.
     */
    public static DataInputStream openStream(int offset) {
        return offset != -1 ? new DataInputStream(new ByteArrayInputStream(readEntry(offset))) : null;
    }

    /**
     * Reads record 1, which is the record writeRecord adds to a freshly recreated store. It
     * returns null if the store doesn't exist or any step fails, and the finally closes the store
     * even when getRecord throws.
     */
    public static byte[] readRecord(String key) {
        GameMidlet.prepare();

        byte[] value = null;
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore(key, false);
            try {
                value = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return value;
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * Falls back to 100000, the normal rate in RateControl's milli-percent units, when there is no
     * player or no rate control.
     */
    private static int minRate() {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) {
                return rateControl.getMinRate();
            }
        }

        return 100000;
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
        if (playMode == 0) {
            stopPending();
        }
    }

    /**
     * Splits the code into a pack number in the high 16 bits and an entry index in the low 16
     * bits; for example, 0x00020005 loads pack r2 and returns its entry 5. -1 gives null.
     */
    public static byte[] readEntry(int code) {

        byte[] entry = null;
        if (code != -1) {

            int packId = code >>> 16;
            int entryId = code & '\uffff';

            String packFile = new StringBuffer().append("r").append(packId).toString();
            loadResource(packFile);
            entry = extractEntry(entryId);
        }

        return entry;
    }

    /**
     * Maps a speed from 1 to 100, with 10 as normal, onto the player's rate range in
     * milli-percent; nothing happens without a player or rate control.
     */
    private static void applyTempo(int speed) {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) {
                if (speed < 10) {
                    // Below 10 the rate climbs linearly from the minimum rate (floored at 10000)
                    // at speed 1 to 100000 at speed 10; with a minimum of 50000, speed 5 gives
                    // 50000*4/9+50000 = 72222.
                    int minRate = Math.max(minRate(), 10000);
                    tempo = (100000 - minRate) * (speed - 1) / 9 + minRate;
                } else if (speed > 10) {
                    // Above 10 the rate climbs from 100000 to the maximum rate (capped at 1000000)
                    // at speed 100; with a maximum of 200000, speed 55 gives 100000*45/90+100000 =
                    // 150000.
                    int maxRate = Math.min(getMaxTempo(), 1000000);
                    tempo = (maxRate - 100000) * (speed - 10) / 90 + 100000;
                } else {
                    tempo = 100000;
                }

                rateControl.setRate(tempo);
            }
        }
    }

    /**
     * Uses the prefetched player for mediaId if one exists and isn't closed (state 0), otherwise
     * builds a new one. It prefetches unless the player is already prefetched (state 300), then
     * sets the loop count and volume and starts it. Any failure is swallowed and the player
     * obtained so far is returned, which may be null.
     */
    private static Player startPlayer(int mediaId, int loops) {
        Player player = null;

        try {
            if ((player = (Player)prefetchedPlayers.get(new Integer(mediaId))) == null || player.getState() == 0) {
                player = createPlayer(mediaId);
            }

            if (player.getState() != 300) {
                player.prefetch();
            }

            player.setLoopCount(loops);

            VolumeControl control;
            // Volume is set to full on every start; setVolume below reapplies a saved level other
            // than 100.
            if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
                control.setLevel(100);
            }

            if (midiChannels) {
                midiControl = (MIDIControl)player.getControl("MIDIControl");
                // channelVolumes is created here only when missing, with every channel starting
                // unset at -1.
                if (midiControl != null && channelVolumes == null) {
                    channelVolumes = new int[16];
                    int channel = 0;

                    while (true) {
                        if (channel >= 16) {
                            break;
                        }

                        channelVolumes[channel] = -1;
                        ++channel;
                    }
                }
            }

            if (volumeControl && volumeLevel != 100) {
                setVolume(volumeLevel);
            }

            player.start();
        } catch (Exception e) {
            ;
        }

        return player;
    }

    /**
     * Extracts one entry (given by its 0-based index) out of the loaded
     * resource pack: a big-endian int total size at offset 0, the entry
     * count at offset 4, then a table of big-endian entry offsets starting
     * at offset 8. An entry's length is the difference between consecutive
     * offsets (or pack size minus offset for the last entry).
     * @param index the entry index within the currently loaded pack.
     */
    private static byte[] extractEntry(int index) {

        int total = resourceData.length;
        int count = readIntAt(4);
        int start = readIntAt(8 + index * 4);

        int length;
        // For example, with count 3, offsets 20, 50 and 90, and a 120-byte pack, entry 1 is 90-50
        // = 40 bytes and the last entry, 2, is 120-90 = 30 bytes.
        if (index == count - 1) {
            length = total - start;
        } else {
            int end = readIntAt(8 + index * 4 + 4);
            length = end - start;
        }

        byte[] buf = new byte[length];
        System.arraycopy(resourceData, start, buf, 0, length);
        return buf;
    }

    /**
     * Builds and prefetches the player, so startPlayer finds it already in state 300 and skips
     * prefetch. -1 is ignored, failures are swallowed, and a second call for the same id replaces
     * the stored player.
     */
    public static void prefetchPlayer(int mediaId) {
        if (mediaId != -1) {
            try {
                Player player;
                (player = createPlayer(mediaId)).prefetch();
                prefetchedPlayers.put(new Integer(mediaId), player);
            } catch (Exception e) { ; }
        }
    }

    /**
     * With one argument only %U is replaced; with more, %0U, %1U and so on take args in order.
     * replaceToken changes only the first occurrence, so "%0U of %1U" with {"3","5"} becomes "3 of
     * 5". Any exception is swallowed and the text built so far is returned.
     */
    public static String fillPlaceholders(String template, String[] args) {
        try {
            if (args.length == 1) {
                template = replaceToken(template, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; ++i) {
                    template = replaceToken(
                        template, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
        } catch (Exception e) { ; }

        return template;
    }

    /**
     * Forces a synchronous paint; the flag is true only between repaint and serviceRepaints, which
     * is the only window in which paint draws.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static void setWritesAllowed(boolean allowed) {
        writesBlocked = !allowed;
    }

    /**
     * Runs when the canvas becomes visible and calls the midlet's startApp, unless setActive(true)
     * just showed it, in which case the one-shot skipResume flag is consumed instead. Throwables
     * are swallowed.
     */
    public final void showNotify() {
        if (skipResume) {
            skipResume = false;
        } else {
            try {
                midlet.startApp();
            } catch (Throwable e) { ; }
        }
    }

    /**
     * -1 gives null; otherwise the packed entry is decoded, so a missing pack or bad data throws
     * to the caller.
     */
    public static Image loadImage(int resId) {

        Image image = null;
        if (resId != -1) {
            byte[] bytes;
            image = Image.createImage(bytes = readEntry(resId), 0, bytes.length);
        }

        return image;
    }

    /**
     * Empties both soft-key sides; the -1 ids make paintSoftKeys and the soft-key branches of
     * keyPressed skip them.
     */
    public static void clearSelection() {
        rightItem = -1;
        leftImage = rightImage = null;
        leftItem = rightItem = -1;
        leftLabel = rightLabel = null;
    }

    /**
     * Digits 48 to 57, * (42) and # (35) pass through unchanged. Other keys are mapped by game
     * action to a keypad digit: FIRE to 5, UP to 2, DOWN to 8, LEFT to 4 and RIGHT to 6. Anything
     * else, or a failing getGameAction, gives 0.
     */
    public static int mapKeyToDigit(int keyCode) {

        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int actionCode = 0;

        try {
            actionCode = instance.getGameAction(keyCode);
        } catch (Exception e) {
            ;
        }

        if (actionCode != 0) {
            int result = 0;
            if (actionCode == 8) {
                result = 53;
            } else if (actionCode == 1) {
                result = 50;
            } else if (actionCode == 6) {
                result = 56;
            } else if (actionCode == 2) {
                result = 52;
            } else if (actionCode == 5) {
                result = 54;
            }

            return result;
        } else {
            return 0;
        }
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static int getSoundMode() {
        return soundMode;
    }

    /**
     * labelRes is always stored, but the label text is stored only when readString finds it, so
     * selectItem may read a null label.
     */
    public static void registerItem(int id, int labelRes, Image image, int value) {
        // Each item keeps up to four cache entries under the same id, told apart by a tag in the
        // top byte: 0 for the label resource, 1 for the label text, 2 for the image and 3 for the
        // value. Ids must stay below 2^24 so the tags don't collide.
        itemCache.put(new Integer(0 | id), new Integer(labelRes));
        String label;
        if ((label = readString(labelRes)) != null) {
            itemCache.put(new Integer(16777216 | id), label);
        }
        if (image != null) {
            itemCache.put(new Integer(33554432 | id), image);
        }

        itemCache.put(new Integer(50331648 | id), new Integer(value));
    }

    /**
     * -1 gives null and -2 the empty string. Other codes name the language file
     * l<languageId>_<high 16 bits> and the entry at the low 16 bits, read as one modified-UTF-8
     * string; for example, language 1 and code 0x00030002 read entry 2 of l1_3. Any failure
     * returns null.
     */
    public static String readString(int offset) {

        String s = null;

        if (offset == -1) {
            return null;
        } else if (offset != -2) {
            try {
                int langId = offset >>> 16;
                int index = offset & '\uffff';

                String langFile = new StringBuffer().append("l").append(languageId).append("_").append(langId).toString();

                loadResource(langFile);

                byte[] dataBytes = extractEntry(index);

                DataInputStream in;
                s = (in = new DataInputStream(new ByteArrayInputStream(dataBytes))).readUTF();
                in.close();
            } catch (Exception exception) {
                return s;
            }

            return s;
        } else {
            return "";
        }
    }

    /**
     * Turns light 0 to full brightness only when lights are enabled.
     */
    public static void pulseLights() {
        if (lightsEnabled) {
            DeviceControl.setLights(0, 100);
        }

    }

    /**
     * Turning vibration off also calls vibrate(0), which stops any vibration already running.
     */
    public static void setVibrateEnabled(boolean enabled) {
        if (!enabled) {
            Display.getDisplay(midlet).vibrate(0);
        }

        vibrateEnabled = enabled;
    }

    /**
     * Stores the volume so applySettings can restore it on the next player; does nothing without a
     * player and a MIDI control.
     */
    private static void setChannelVolume(int channel, int volume) {
        if (musicPlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            channelVolumes[channel] = volume;
        }
    }

    /**
     * Restarts music only when sound is on and a player exists: a closed player is rebuilt from
     * musicId and musicLoops, and any other is simply started again.
     */
    private static void resumeMusic() {
        if (soundMode != 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == 0) {
                    Player player = startPlayer(musicId, musicLoops);
                    musicPlayer = player;
                } else {
                    musicPlayer.start();
                }
            } catch (Exception e) { ; }
        }
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * Order matters here. Settings and the old player are cleared first, then the new player
     * starts, and only then are settings applied, since they act on musicPlayer. Does nothing when
     * sound is off or offset is -1.
     */
    public static void playMusic(int offset, int loops) {
        if (soundMode != 0 && offset != -1) {
            resetSettings();
            resetMusic();
            musicLoops = loops;
            musicPlayer = startPlayer(offset, loops);
            applySettings();
            musicId = offset;
        }
    }

    /**
     * Keeps a single pack in memory: a request for the loaded name returns true at once, and any
     * other name drops the current data first. The pack's first 4 bytes give its total size
     * including those bytes, and the rest is read in a loop because read may return fewer bytes
     * than asked. Returns false when the resource is missing, loadMode isn't 0 or reading fails.
     */
    private static boolean loadResource(String resourceName) {

        boolean loaded = false;
        if (resourceName.equals(loadedResource)) {
            loaded = true;
        } else {
            GameMidlet.prepare();

            loadedResource = null;
            resourceData = null;

            try {
                switch (loadMode) {
                case 0:

                    resourceData = new byte[4];
                    InputStream r;
                    if ((r = instance.getClass().getResourceAsStream(resourceName)) != null) {
                        int offset = 0;
                        r.read(resourceData, 0, 4);
                        int packSize = readIntAt(0);
                        offset += 4;

                        resourceData = new byte[packSize];

                        while (offset < packSize) {
                            offset += r.read(resourceData, offset, packSize - offset);
                        }

                        r.close();
                        loadedResource = resourceName;
                        loaded = true;
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                ;
            }
        }

        return loaded;
    }

    /**
     * Replaces the store with one holding just value, so readRecord finds it as record 1; a null
     * value only deletes the store. Nothing happens while writes are blocked, and all failures are
     * ignored.
     */
    public static void writeRecord(String recordName, byte[] value) {

        GameMidlet.prepare();

        if (!writesBlocked) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {

            }

            if (value != null) {
                try {
                    RecordStore store = RecordStore.openRecordStore(recordName, true);
                    try {
                        store.addRecord(value, 0, value.length);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * App string 22 is parsed as a column index into resMap, and nameId picks the row. Entries of
     * -1 give no label, -2 an empty one, and the rest are string codes. A one-character result is
     * dropped, and the empty string is returned whenever no label is found. nameId must be 0 to 2,
     * and the app string a number from 0 to 4.
     */
    public static String getLabel(int nameId) {

        String label = null;

        int[][] resMap = new int[][] {
            { -1,
              -2,
              -2,
              -2,
              -2 },
            { -1,
              -2,
              -2,
              -2,
              -1 },
            { -1,
              367,
              -2,
              368,
              369 }
        };

        String indexStr;
        if ((indexStr = getAppString(22)) != null) {
            int index = Integer.parseInt(indexStr);
            int resId;
            if ((label = readString(resId = resMap[nameId][index])) != null && label.length() == 1) {
                label = null;
            }
        }

        if (label != null) {
            return label;
        }
        return "";
    }

    /**
     * lineHeight only grows: it becomes the renderer's height plus 4 if that beats the current
     * value, and a null renderer leaves it as is.
     */
    public static void setRenderer(TextRenderer newRenderer) {
        renderer = newRenderer;

        int height;
        if (renderer != null && (height = renderer.getHeight() + 2 + 2) > lineHeight) {
            lineHeight = height;
        }
    }

    /**
     * Places a registered item on a soft key. Side 1 forces left, and any side other than 0 or 1
     * forces right. With side 0, values 0 and 1 go left if it is free and other values go right if
     * it is free; otherwise the value is compared with the occupant's. The id must have been
     * registered, since its value is unboxed without a null check.
     */
    public static void selectItem(int id, int side) {
        String label = (String)itemCache.get(new Integer(16777216 | id));
        Image image = (Image)itemCache.get(new Integer(33554432 | id));
        int value = ((Integer)itemCache.get(new Integer(50331648 | id))).intValue();
        boolean selectLeft = true;
        int switchTo = -1;
        if (side == 0) {
            // For example, if the right side holds value 5 and a new item has value 7, then 7 > 5,
            // so the new item takes the right and the old one is sent left; with value 3 the new
            // item takes the left instead.
            if (value != 0 && value != 1) {
                if (rightItem == -1) {
                    selectLeft = false;
                } else if (value > rightValue) {
                    switchTo = rightItem;
                    selectLeft = false;
                }
            } else if (leftItem != -1) {
                if (value < leftValue) {
                    switchTo = leftItem;
                } else {
                    selectLeft = false;
                }
            } else if (rightItem != -1) {

            }

            if (switchTo != -1) {
                // clearSelection empties both sides, then the displaced item is placed with side 3
                // (right) or side 1 (left), opposite to where the new item goes.
                clearSelection();
                if (selectLeft) {
                    selectItem(switchTo, 3);
                } else {
                    selectItem(switchTo, 1);
                }
            }
        } else if (side != 1) {
            selectLeft = false;
        }

        if (selectLeft) {
            leftItem = id;
            leftImage = image;
            leftLabel = label;
            leftValue = value;
        } else {
            rightItem = id;
            rightImage = image;
            rightLabel = label;
            rightValue = value;
        }

    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) { ; }
        }
    }

    /**
     * true shows this canvas and sets skipResume so the resulting showNotify doesn't restart the
     * app; false makes hideNotify skip pauseApp.
     */
    public static void setActive(boolean active) {
        if (active) {
            pauseSuppressed = false;
            skipResume = true;
            GameMidlet.showScreen(instance);
        } else {
            pauseSuppressed = true;
        }

    }

    public static void stopPending() {
        stopAndRewind(pendingPlayer);
        pendingPlayer = null;
    }

    /**
     * Soft keys never repeat; other keys go to the midlet with event type 2.
     */
    public final void keyRepeated(int keyCode) {
        switch (keyCode) {
        case -6:
        case -7:
            return;
        default:
            midlet.handleKey(keyCode, 2);
        }
    }

    public final void paint(Graphics graphics) {
        if (repainting) {
            midlet.drawLayer(graphics);
            paintSoftKeys(graphics);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        ;
    }

    /**
     * Removes every copy of keyCode from the held-keys buffer, shifting later keys down over the
     * gap, then reports the release with event type 1 unless it is a soft key. For example, buffer
     * [4,7,4] with keyCount 2 becomes [7] with keyCount 0 when key 4 is released.
     */
    public final void keyReleased(int keyCode) {
        int count = 0;
        for (int i = 0; i <= keyCount; ++i) {
            while (i + count <= keyCount && keyBuffer[i + count] == keyCode) {
                ++count;
            }

            if (i + count <= keyCount) {
                keyBuffer[i] = keyBuffer[i + count];
            }
        }

        keyCount -= count;
        switch (keyCode) {
        case -6:
        case -7:
            return;
        default:
            midlet.handleKey(keyCode, 1);
        }
    }

    /**
     * Same as writeRecord, except that flag 1 writes even while writes are blocked.
     */
    public static void writeRecordWithFlag(String recordName, byte[] value, int flag) {
        GameMidlet.prepare();

        if (!writesBlocked || flag == 1) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
                ;
            }

            if (value != null) {
                try {
                    RecordStore store = RecordStore.openRecordStore(recordName, true);
                    try {
                        store.addRecord(value, 0, value.length);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * The level is written as given and remembered for applySettings; does nothing without a
     * player or a volume control.
     */
    private static void setVolume(int level) {
        VolumeControl vc;
        if (musicPlayer != null && (vc = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null) {
            vc.setLevel(100 * level / 100);
            volumeLevel = level;
        }
    }

    /**
     * Mode 0 stops and forgets the current music; any other mode rewinds the current track and
     * plays it again from the start.
     */
    public static void setSoundModeValue(int mode) {
        soundMode = mode;
        if (soundMode == 0) {
            resetMusic();
        } else {
            stopAndRewind(musicPlayer);
            resumeMusic();
        }
    }

    /**
     * Replaces only the first occurrence of token; the source comes back unchanged when the token
     * is absent.
     */
    private static String replaceToken(String source, String token, String replacement) {
        String result = source;
        int index;
        if ((index = source.indexOf(token)) >= 0) {
            result = new StringBuffer().append(source.substring(0, index)).append(replacement)
                .append(source.substring(index + token.length())).toString();
        }

        return result;
    }

    /**
     * duration is in milliseconds and is ignored while vibration is disabled.
     */
    public static void vibrate(int duration) {
        if (vibrateEnabled) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    /**
     * Big-endian 32-bit read from the loaded pack; each byte is masked with 255 so its sign
     * extension doesn't spill into the higher bits.
     */
    private static int readIntAt(int offset) {
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    /**
     * Creates the canvas only on the first call, so later calls just change which midlet receives
     * key and lifecycle calls.
     */
    public static void setMidlet(GameMidlet newMidlet) {
        if (instance == null) {
            instance = new GameScreen();
        }

        midlet = newMidlet;
    }

    /**
     * Leaves no current music; resumeMusic does nothing afterwards because musicPlayer is null,
     * and tempo returns to normal speed 10.
     */
    public static void resetMusic() {
        stopAndRewind(musicPlayer);
        musicId = -1;
        musicPlayer = null;
        tempo = 10;
    }

    /**
     * Replays settings onto the new musicPlayer: each set channel volume, a volume level other
     * than 100, and the tempo.
     */
    private static void applySettings() {
        if (midiChannels && midiControl != null) {
            for (int channel = 0; channel < channelVolumes.length; ++channel) {
                if (channelVolumes[channel] != -1) {
                    setChannelVolume(channel, channelVolumes[channel]);
                }
            }
        }

        if (volumeControl && volumeLevel != 100) {
            setVolume(volumeLevel);
        }

        if (tempoControl) {
            applyTempo(tempo);
        }
    }

    /**
     * Pauses the midlet when the canvas is hidden, unless setActive(false) asked otherwise;
     * throwables are swallowed.
     */
    public final void hideNotify() {
        try {
            if (!pauseSuppressed) {
                midlet.pauseApp();
            }
        } catch (Throwable e) { ; }
    }

    /**
     * Falls back to 100000 like minRate, which makes every speed above 10 map to the normal rate.
     */
    private static int getMaxTempo() {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) {
                return rateControl.getMaxRate();
            }
        }

        return 100000;
    }

    /**
     * Builds a player over the entry's bytes with the type from mimeTypes and registers this
     * canvas as its listener; returns null on any failure.
     */
    private static Player createPlayer(int mediaId) {
        try {
            Player player;
            (player = Manager.createPlayer(new ByteArrayInputStream(readEntry(mediaId)), mimeTypes[getMimeIndex()])).addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            ;
            return null;
        }
    }

    /**
     * Must run after setMidlet, since it reads through instance. It fills the 24 app strings from
     * resource p, a run of key bytes from 1 to 24 each followed by a UTF string, read until end of
     * stream. The numbered application properties 1 to 24 then override matching entries. It also
     * resets the item cache, the soft-key selection, the font, lineHeight and the prefetched
     * players.
     */
    public static void loadStrings() {
        GameMidlet.prepare();

        appStrings = new String[24];

        try {
            InputStream r;
            if ((r = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream in = new DataInputStream(r);

                try {
                    while (true) {
                        byte key = in.readByte();
                        // Keys are 1-based, so key 1 lands in slot 0; a key outside 1 to 24
                        // throws, and the remaining strings go unread.
                        appStrings[key - 1] = in.readUTF();
                    }
                } catch (EOFException eof) {
                    in.close();
                }
            }
        } catch (Exception e) { ; }

        for (int i = 1; i <= 24; ++i) {
            String value;
            if ((value = GameMidlet.getMidletApp().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) {
                appStrings[i - 1] = value;
            }
        }

        menuLabels = new String[1];
        menuLabels[0] = readString(1);
        itemCache = new Hashtable();
        leftItem = -1;
        rightItem = -1;
        // Monospace, bold, small system font; lineHeight adds 6 to its height.
        font = Font.getFont(32, 1, 8);
        lineHeight = font.getHeight() + 2 + 2 + 2;
        prefetchedPlayers = new Hashtable();
    }

    private static int getMimeIndex() {
        return 0;
    }

    /**
     * Looks the control up again on each call so it belongs to the current musicPlayer.
     */
    private static void fetchRateControl() {
        if (musicPlayer != null) {
            rateControl = (RateControl)musicPlayer.getControl("RateControl");
        } else {
            rateControl = null;
        }
    }

    public static int getPlayMode() {
        return playMode;
    }

    /**
     * Keys are 1-based like resource p, so key 22 is slot 21; the result is null when neither
     * source set it.
     */
    public static String getAppString(int key) {
        return appStrings[key - 1];
    }

    /**
     * Mode 0 sends a release (event type 1) for every held key and empties the buffer; mode 2
     * queries the music player's media time unless the player is closed.
     */
    public static void updateKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyCount; ++i) {
                midlet.handleKey(keyBuffer[i], 1);
            }

            keyCount = -1;
        }

        if (mode == 2 && musicPlayer != null && musicPlayer.getState() != 0) {
            musicPlayer.getMediaTime();
        }

    }

    /**
     * Draws the selected items at the bottom corners, 2 pixels in from the edges: an image if the
     * item has one, else text through the renderer, else outlined text in the soft-key font.
     * Anchor 20 is TOP|LEFT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT, so images are offset by their own
     * size to sit on the same bottom row as text.
     */
    private static void paintSoftKeys(Graphics graphics) {
        // Resets the clip so any clip that drawLayer left doesn't cut off the soft keys.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());

        int screenWidth = getScreenWidth();
        int keyRowY = getScreenHeight() - 2;
        graphics.setFont(font);
        if (leftItem != -1) {

            if (leftImage != null) {
                graphics.drawImage(leftImage, 2, keyRowY - leftImage.getHeight(), 20);
            } else if (renderer != null) {
                renderer.drawText(graphics, leftLabel, 2, keyRowY, 36);
            } else {

                int padding = 0;
                int y = keyRowY - 1;
                // outlined text: black outline, white fill
                graphics.setColor(0);
                graphics.drawString(leftLabel, 2, y, 36);
                graphics.drawString(leftLabel, 3, y - 1, 36);
                graphics.drawString(leftLabel, 4, y, 36);
                graphics.drawString(leftLabel, 3, y + 1, 36);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, 3, y, 36);
            }

        }

        if (rightItem != -1) {
            if (rightImage != null) {
                graphics.drawImage(rightImage, screenWidth - 2 - rightImage.getWidth(), keyRowY - rightImage.getHeight(), 20);
                return;
            }

            if (renderer != null) {
                renderer.drawText(graphics, rightLabel, screenWidth - 2 - renderer.getStringWidth(rightLabel), keyRowY, 36);
                return;
            }

            int x = screenWidth - 2;
            int y = keyRowY - 1;
            graphics.setColor(0);
            // Same outline as the left side but right-anchored at x: four black copies offset by
            // one pixel, then the white text on top.
            graphics.drawString(rightLabel, x - 1, y, 40);
            graphics.drawString(rightLabel, x, y - 1, 40);
            graphics.drawString(rightLabel, x + 1, y, 40);
            graphics.drawString(rightLabel, x, y + 1, 40);
            graphics.setColor(16777215);
            graphics.drawString(rightLabel, x, y, 40);
        }

    }

    /**
     * Created on the first request and then reused; createHelper instead returns a new StateHelper
     * on each call.
     */
    public static ResourceHelper getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new ResourceHelper();
        }

        return sharedHelper;
    }

    public static StateHelper createHelper() {
        return new StateHelper();
    }

}
