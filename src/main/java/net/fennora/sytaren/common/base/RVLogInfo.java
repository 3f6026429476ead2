/*
 * Holds timing and size data for one video frame along the receive and decode path, and formats it
 * as a log line with toString or a CSV row with toCSVString. The two StringBuilders are static and
 * shared by all instances. Each formatter clears its builder before appending and returns a new
 * String, so the text does not depend on earlier calls. reset returns an instance to its initial
 * values so it can be reused for the next frame.
 */
package net.fennora.sytaren.common.base;

import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.util.Locale;

import net.fennora.sytaren.utils.ByteUtils;

public class RVLogInfo {
    /**
     * toString tests only TYPE_MEDIA_CODEC; TYPE_JPEG, TYPE_FFMPEG and the unset value -1 all take
     * the encodeCost branch.
     */
    public static final int TYPE_JPEG = 1;
    public static final int TYPE_FFMPEG = 2;
    public static final int TYPE_MEDIA_CODEC = 3;

    /**
     * Shared by every instance and reused across toString calls instead of allocating a new
     * builder each time.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();
    private static final StringBuilder csvBuilder = new StringBuilder();

    public int frameIndex = 0;
    public int displayId;
    public long timeStamp = 0L;
    public String titleMsg;
    public int type = -1;
    public byte[] cmd;
    //receive
    public long receiveCost;
    //MediaCodec encoder or Ffmpeg decode
    public int dequeueIndex;
    public long dequeueCost;
    public MediaFormat mediaFormat;
    public String spspps;
    public long writeSize;
    public long writeCost;
    public long queueIndex;
    public long queueCost;
    public long encodeCost;
    public long waitSystemCost;
    public long controlFrameCost;
    public long localCost;

    /**
     * reset also clears the static builders, which affects every instance. The index fields go to
     * -1, not 0. timeStamp is left unchanged.
     */
    public void reset() {
        stringBuilder.setLength(0);
        csvBuilder.setLength(0);
        frameIndex = 0;
        displayId = 0;
        titleMsg = null;
        type = -1;
        cmd = null;
        receiveCost = 0;

        dequeueIndex = -1;
        dequeueCost = 0;
        encodeCost = 0;
        mediaFormat = null;
        spspps = null;
        writeSize = 0;
        writeCost = 0;
        queueIndex = -1;
        queueCost = 0;

        waitSystemCost = 0;
        controlFrameCost = 0;
        localCost = 0;
    }

    /**
     * Numbers are padded with String.format under the default locale: "%4d" right-aligns to four
     * characters and prints wider values in full. Example: null titleMsg, timeStamp 100, no cmd,
     * receiveCost 5 gives "Receive  100  cost:   5" followed by the type-dependent fields.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder temp = stringBuilder;
        temp.setLength(0);
        temp.append("Receive ");
        if (titleMsg != null && titleMsg.length() > 0) {
            temp.append(titleMsg);
        }
        temp.append(" ");
        temp.append(timeStamp);
        temp.append(" ");
        // The bracketed command bytes appear only when cmd is non-null and non-empty.
        if (null != cmd && cmd.length > 0) {
            temp.append("[")
                    .append(ByteUtils.join(",", cmd))
                    .append("]");
        }
        temp.append(" cost:").append(String.format(Locale.getDefault(), "%4d", receiveCost));
        // The MediaCodec format adds the dequeue, write and queue stages and the optional format
        // and spspps text. Every other type reports only encodeCost, writeSize and writeCost.
        if (type == TYPE_MEDIA_CODEC) {
            temp.append(" dequeueIndex:").append(dequeueIndex)
                    .append(" cost:").append(String.format(Locale.getDefault(), "%4d", dequeueCost));
            if (mediaFormat != null) {
                temp.append(" mediaFormat:").append(mediaFormat);
            }
            if (spspps != null && spspps.length() > 0) {
                temp.append(" spspps:").append(spspps);
            }
            temp.append(" writeSize:").append(String.format(Locale.getDefault(), "%8d", writeSize))
                    .append(" cost:").append(String.format(Locale.getDefault(), "%4d", writeCost))
                    .append(" queueIndex:").append(queueIndex)
                    .append(" cost:").append(String.format(Locale.getDefault(), "%4d", queueCost));
        } else {
            temp.append(" encodeCost:").append(String.format(Locale.getDefault(), "%4d", encodeCost))
                    .append(" writeSize:").append(String.format(Locale.getDefault(), "%8d", writeSize))
                    .append(" cost:").append(String.format(Locale.getDefault(), "%4d", writeCost));
        }
        temp.append(" waitSystemCost:").append(String.format(Locale.getDefault(), "%4d", waitSystemCost))
                .append(" controlFrameCost:").append(String.format(Locale.getDefault(), "%4d", controlFrameCost))
                .append(" localCost:").append(String.format(Locale.getDefault(), "%4d", localCost))
                .append(" frameIndex:").append(String.format(Locale.getDefault(), "%8d", frameIndex));
        return temp.toString();
    }

    /**
     * Writes eight numeric columns in a fixed order with a trailing comma and no padding or
     * header. For example, timeStamp 100, frameIndex 7 and all other values 0 give
     * "100,7,0,0,0,0,0,0,".
     */
    public String toCSVString() {
        StringBuilder temp = csvBuilder;
        temp.setLength(0);
        temp.append(timeStamp)
                .append(",").append(frameIndex)
                .append(",").append(writeSize)
                .append(",").append(receiveCost)
                .append(",").append(encodeCost)
                .append(",").append(waitSystemCost)
                .append(",").append(controlFrameCost)
                .append(",").append(localCost)
                .append(",");
        return temp.toString();
    }
}
