/*
 * Cuts a byte buffer into frames that start with the two HEADER bytes, taking each frame's length
 * from the datalen byte after the header. split scans byte by byte and asks detectFrameLength for
 * the length at each header match. It copies that many bytes into a new array and jumps past them;
 * bytes outside any detected frame are dropped.
 */
package cn.galvobex.sleep.protocol;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字节流切帧：根据 datalen 推断每帧长度，按规则切分为独立帧。
 */
public final class FrameSplitter {
    private static final Logger log = LoggerFactory.getLogger(FrameSplitter.class);

    private FrameSplitter() {
    }

    /**
     * 从指定位置检测单帧长度。
     *
     * @param data       全量或缓冲数据
     * @param startIndex 当前读取起点（应指向 C5 5C）
     * @return 帧长度；-1 表示数据不足或帧头不匹配
     */
    public static int detectFrameLength(byte[] data, int startIndex) {
        // The two header bytes plus the datalen byte must remain, otherwise the result is -1.
        int remaining = data.length - startIndex;
        if (remaining < 3) {
            return -1;
        }
        if (data[startIndex] != FrameFormat.HEADER[0] || data[startIndex + 1] != FrameFormat.HEADER[1]) {
            return -1;
        }
        int datalen = data[startIndex + 2] & 0xFF;

        return FrameFormat.frameLengthFromDatalen(datalen, remaining);
    }

    /**
     * 将一段字节按旧规则切分为多帧。
     */
    public static List<byte[]> split(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        int i = 0;

        while (i < data.length - 1) {
            if (data[i] == FrameFormat.HEADER[0] && data[i + 1] == FrameFormat.HEADER[1]) {
                int frameLength = detectFrameLength(data, i);
                // Only a positive length moves past a frame; on -1 the scan steps one byte, so it
                // cannot stall on a header that has too little data behind it.
                if (frameLength > 0) {
                    byte[] frame = new byte[frameLength];
                    System.arraycopy(data, i, frame, 0, frameLength);
                    frames.add(frame);
                    i += frameLength;
                } else {
                    log.debug("帧数据长度不足，跳过一字节: index={}, remaining={}", i, data.length - i);
                    i++;
                }
            } else {
                i++;
            }
        }

        log.debug("帧切分完成: totalBytes={}, frameCount={}", data.length, frames.size());
        return frames;
    }
}
