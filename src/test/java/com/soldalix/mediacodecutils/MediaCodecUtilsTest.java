/*
 * Registers fake codecs with Robolectric's ShadowMediaCodecList and checks MediaCodecUtils.
 * selectDecoderCodecs keeps decoders only, optionally filtered by a MIME type compared without
 * regard to case, and retrieveSupportedTypes lists each type once. The two log methods write codec
 * names and indented type lines under the tag MediaCodec.
 */
package com.soldalix.mediacodecutils;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecUtilsTest {
    /**
     * Builds one codec whose capabilities hold one entry per MIME type given; each type is wrapped
     * in a 44100 Hz two-channel audio format so the builder has a MediaFormat to take the type
     * from, and the encoder flag is set on the codec and on every capability.
     */
    private static void addCodec(String name, boolean encoder, String... types) {
        List<MediaCodecInfo.CodecCapabilities> capabilities = new ArrayList<MediaCodecInfo.CodecCapabilities>();
        for (String type : types) {
            capabilities.add(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(type, 44100, 2))
                    .setIsEncoder(encoder)
                    .build());
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(capabilities.toArray(new MediaCodecInfo.CodecCapabilities[0]))
                .build());
    }

    private static List<String> names(List<MediaCodecInfo> codecs) {
        List<String> names = new ArrayList<String>();
        for (MediaCodecInfo codec : codecs) {
            names.add(codec.getName());
        }
        return names;
    }

    @Test
    public void decodersAreSelectedByTypeIgnoringCaseAndTheirTypesListedOnce() {
        // enc.aac is the only encoder; it shares audio/mp4a-latm with both decoders, yet it is
        // absent from both selections below.
        addCodec("enc.aac", true, "audio/mp4a-latm");
        addCodec("dec.aac", false, "audio/mp4a-latm", "audio/aac-adts");
        addCodec("dec.opus", false, "audio/opus", "audio/mp4a-latm");

        // null means no type filter, so both decoders come back in registration order; AUDIO/OPUS
        // still matches dec.opus despite the case.
        assertEquals(Arrays.asList("dec.aac", "dec.opus"), names(MediaCodecUtils.selectDecoderCodecs(null)));
        assertEquals(Arrays.asList("dec.opus"), names(MediaCodecUtils.selectDecoderCodecs("AUDIO/OPUS")));
        String[] types = MediaCodecUtils.retrieveSupportedTypes();
        // Sorting first lets the check ignore the returned order; audio/mp4a-latm appears once
        // although two decoders list it.
        Arrays.sort(types);
        assertEquals(Arrays.asList("audio/aac-adts", "audio/mp4a-latm", "audio/opus"), Arrays.asList(types));

        MediaCodecUtils.logMediaCodecs();
        MediaCodecUtils.logMediaTypes();
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaCodec")) {
            logged.add(item.msg);
        }
        // Each codec name is followed by its types, four spaces in, in alphabetical order rather
        // than registration order: dec.aac was given mp4a-latm before aac-adts, and dec.opus opus
        // before mp4a-latm.
        assertEquals(Arrays.asList("dec.aac", "    Type: audio/aac-adts", "    Type: audio/mp4a-latm",
                "dec.opus", "    Type: audio/mp4a-latm", "    Type: audio/opus"), logged.subList(0, 6));
        // Nine lines in all: the six above plus three more, matching the three distinct types.
        assertEquals(9, logged.size());
    }
}
