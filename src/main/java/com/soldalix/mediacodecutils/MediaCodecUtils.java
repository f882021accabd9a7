/*
 * Enumerates the platform's decoders through MediaCodecList and reports on them.
 * selectDecoderCodecs is the shared filter: it skips encoders and can keep only codecs that match
 * a MIME type. retrieveSupportedTypes passes null to take every decoder and merges their supported
 * types. logMediaCodecs prints each decoder with its types indented under it. logMediaTypes prints
 * the merged, de-duplicated list, all under one log tag.
 */
package com.soldalix.mediacodecutils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MediaCodecUtils {

    private static String TAG = "MediaCodec";

    public static String[] retrieveSupportedTypes() {
        ArrayList<MediaCodecInfo> mciList = selectDecoderCodecs(null);
        // The set removes duplicates, so two decoders that both list video/avc give a single
        // entry. HashSet also means the order of the returned array is not defined.
        Set<String> typesSet = new HashSet<>();

        for (MediaCodecInfo mci : mciList) {
            for (String supportedType : mci.getSupportedTypes()) {
                typesSet.add(supportedType);
            }
        }

        return typesSet.toArray(new String[typesSet.size()]);
    }

    public static void logMediaCodecs() {
        ArrayList<MediaCodecInfo> mciList = selectDecoderCodecs(null);

        for (MediaCodecInfo mci : mciList) {
            Log.i(TAG, mci.getName());

            // List all media types
            for (String supportedType : mci.getSupportedTypes()) {
                Log.i(TAG, "    Type: " + supportedType);
            }
        }
    }

    public static void logMediaTypes() {
        String[] supportedTypes = retrieveSupportedTypes();

        for (String type : supportedTypes) {
            Log.i(TAG, type);
        }
    }

    // Returns all decoders, or only those supporting mimeType when it is not null.
    public static ArrayList<MediaCodecInfo> selectDecoderCodecs(String mimeType) {
        ArrayList<MediaCodecInfo> codecInfos = new ArrayList<MediaCodecInfo>();
        // Uses the index-based MediaCodecList API, visiting positions 0 to count minus 1.
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();

            if (mimeType != null) {
                for (int j = 0; j < types.length; j++) {
                    // The match ignores case, so "VIDEO/AVC" finds a decoder that lists
                    // "video/avc". The break adds each codec at most once, even if it lists the
                    // type twice.
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        codecInfos.add(codecInfo);
                        break;
                    }
                }
            } else {
                codecInfos.add(codecInfo);
            }
        }

        return codecInfos;
    }
}
