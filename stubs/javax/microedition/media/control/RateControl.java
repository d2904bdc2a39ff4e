/*
 * The MMAPI RateControl interface, which MicroEmulator 2.0.4 does not ship: only the members the
 * game calls. No player of the emulator hands out this control, so the game's lookups get null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    int setRate(int millirate);
}
