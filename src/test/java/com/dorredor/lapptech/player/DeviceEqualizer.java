/*
 * Robolectric shadow for Equalizer that answers a query for the band level range with -1500..1500
 * millibels and hands every other parameter to ShadowEqualizer.
 */
package com.dorredor.lapptech.player;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Host stand-in for a device's equalizer: Robolectric's has no band level range, a device's
 * five bands span -1500..1500 millibels.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    /**
     * The level-range parameter id as bytes; ByteBuffer.equals compares remaining content, so a
     * query carrying the same id matches.
     */
    private static final ByteBuffer LEVEL_RANGE = ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE));

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.equals(LEVEL_RANGE)) {
            ByteBuffer range = ByteBuffer.allocate(4).order(java.nio.ByteOrder.nativeOrder());
            range.putShort((short) -1500).putShort((short) 1500).rewind();
            return Optional.of(range.asReadOnlyBuffer());
        }
        return super.getDefaultParameter(parameter);
    }
}
