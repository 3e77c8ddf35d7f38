/*
 * Builds byte-exact sensor frames for the parser, splitter and ingestion tests, plus device
 * records, users and a simulated night for the service tests. Each frame builder first calls start
 * for a little-endian buffer of the final frame size. That buffer already holds the two sync
 * bytes, the length byte and the 16-bit gateway and sensor IDs. The builder then appends its
 * payload and passes the buffer to withCrc, which must be called when exactly two bytes are left.
 * signIn and assertRefused give service tests a logged-in caller and a check on refusal messages.
 */
package cn.galvobex.sleep;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.entity.SleepData;
import cn.galvobex.sleep.entity.User;
import cn.galvobex.sleep.protocol.BinaryUtils;
import cn.galvobex.sleep.security.CurrentUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 测试数据：按协议布局拼帧（补 CRC），以及一夜的睡眠记录
 */
public final class TestData {
    private TestData() {
    }

    /** 旧网关帧：压力 100..131，呼吸 16.3，心率 72.5，仰卧，呼吸压力 300；完整帧另有波形 2000..2049 与序号 */
    public static byte[] legacy(int gateway, int sensor, int seq, boolean full) {
        // Total size is always the length byte plus five, because the two sync bytes, the length
        // byte itself and the two CRC bytes lie outside it. For a full frame: 7 header + 64
        // pressure + 7 vital bytes + 100 wave + 2 sequence + 2 CRC = 182.
        ByteBuffer b = start(full ? 182 : 80, full ? 177 : 75, gateway, sensor);
        for (int i = 0; i < 32; i++) {
            b.putShort((short) (100 + i));
        }
        // Respiration and heart rate are sent in tenths, so 163 and 725 decode to 16.3 and 72.5;
        // the single byte 1 is the posture code the parser turns into 仰卧.
        b.putShort((short) 163).putShort((short) 725).put((byte) 1).putShort((short) 300);
        if (full) {
            for (int i = 0; i < 50; i++) {
                b.putShort((short) (2000 + i));
            }
            // The cast keeps the low 16 bits, so 0xBEEF goes out as EF BE and must be read back
            // unsigned.
            b.putShort((short) seq);
        }
        return withCrc(b);
    }

    /** Mesh 帧：压力 1..32，呼吸 14.2，心率 65.5，右侧卧；带波形时 50 个 12 位采样见 {@link #meshWave()} */
    public static byte[] mesh(int gateway, int sensor, int seq, boolean wave) {
        ByteBuffer b = start(wave ? 120 : 45, wave ? 115 : 40, gateway, sensor);
        for (int i = 1; i <= 32; i++) {
            b.put((byte) i);
        }
        // Packs respiration into bits 0–8, heart rate into bits 9–19 and posture from bit 20,
        // giving 142 | 335360 | 3145728, which is then written as three little-endian bytes.
        int pack = 142 | (655 << 9) | (3 << 20);
        b.put((byte) pack).put((byte) (pack >> 8)).put((byte) (pack >> 16));
        if (wave) {
            List<Integer> w = meshWave();
            for (int k = 0; k < 50; k += 2) {
                int s0 = w.get(k);
                int s1 = w.get(k + 1);
                // Two 12-bit samples share three bytes: the low 8 bits of s0, then s0's top nibble
                // under s1's low nibble, then s1's top 8 bits. For 100 and 4000 that gives 0x64,
                // 0x00, 0xFA.
                b.put((byte) s0).put((byte) ((s0 >> 8) | (s1 << 4))).put((byte) (s1 >> 4));
            }
        }
        b.put((byte) seq);
        return withCrc(b);
    }

    /** Mesh 120 字节帧携带的心电采样 */
    public static List<Integer> meshWave() {
        List<Integer> wave = new ArrayList<>();
        for (int k = 0; k < 25; k++) {
            // Values run 100..580 and 4000..3520, so every sample fits the 12 bits the packing
            // keeps.
            wave.add(100 + 20 * k);
            wave.add(4000 - 20 * k);
        }
        return wave;
    }

    /** 在离床帧：4 路 ADC 65535/32768/0/1000 */
    public static byte[] occupancy(int gateway, int sensor, int seq, boolean occupied) {
        ByteBuffer b = start(19, 14, gateway, sensor);
        b.putShort((short) 65535).putShort((short) 32768).putShort((short) 0).putShort((short) 1000);
        b.put((byte) (occupied ? 1 : 0)).put((byte) seq);
        return withCrc(b);
    }

    private static ByteBuffer start(int length, int datalen, int gateway, int sensor) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) 0xC5).put((byte) 0x5C).put((byte) datalen).putShort((short) gateway).putShort((short) sensor);
    }

    private static byte[] withCrc(ByteBuffer b) {
        // The CRC covers every byte written so far, header included, and fills the last two bytes.
        b.putShort((short) BinaryUtils.modbusCrc16(b.array(), 0, b.position()));
        return b.array();
    }

    /**
     * 一夜记录，每 30 秒一条：无人×10、仰卧×50、体动×4、左侧卧×60、离床×4、左侧卧×40、无人×4；
     * 在床心率 60、呼吸 15，空床为 0。
     */
    public static List<SleepData> night(String deviceNumber, LocalDateTime start) {
        String[] postures = { "无人", "仰卧", "体动", "左侧卧", "离床", "左侧卧", "无人" };
        int[] counts = { 10, 50, 4, 60, 4, 40, 4 };
        List<SleepData> list = new ArrayList<>();
        for (int p = 0; p < postures.length; p++) {
            boolean empty = p == 0 || p == 4 || p == 6;
            for (int i = 0; i < counts[p]; i++) {
                SleepData d = new SleepData();
                d.setDeviceNumber(deviceNumber);
                d.setPosture(postures[p]);
                d.setHeartRate(empty ? 0 : 60);
                d.setRespirationRate(empty ? 0 : 15);
                // The time comes from the list size, so segments follow on without gaps; for
                // example, the first 仰卧 record is at start + 300 s.
                d.setTimestamp(start.plusSeconds(30L * list.size()));
                list.add(d);
            }
        }
        return list;
    }

    /** 设备表中的一条记录（网关号、传感器号按帧内规则派生） */
    public static ParsedHealthData record(int gateway, int sensor, LocalDateTime time, String posture, double heartRate,
            double respirationRate) {
        ParsedHealthData p = new ParsedHealthData();
        p.setGatewayNumber(String.format("6978864830016%06d", gateway));
        p.setSensorNumber(String.format("6978864830023%06d", sensor));
        p.setDeviceNumber(p.getGatewayNumber() + "_" + p.getSensorNumber());
        p.setPosture(posture);
        p.setHeartRate(heartRate);
        p.setRespirationRate(respirationRate);
        p.setPressureValues(Collections.nCopies(32, 7));
        p.setTimestamp(time);
        return p;
    }

    /** 未保存的用户，密码不参与这些测试 */
    public static User user(String username, User.Role role) {
        User u = new User();
        u.setUsername(username);
        u.setPassword("-");
        u.setRole(role);
        return u;
    }

    /** 如调用方登录后那样，把当前用户放入 SecurityContextHolder */
    public static void signIn(User user) {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(new CurrentUser(user), null));
    }

    /** 断言调用被拒绝并给出该提示 */
    public static void assertRefused(String message, Executable call) {
        Assertions.assertEquals(message, Assertions.assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
