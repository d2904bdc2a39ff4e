/*
 * The MMAPI MIDIControl interface, which MicroEmulator 2.0.4 does not ship: only the member the
 * game calls. No player of the emulator hands out this control, so the game's lookups get null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
