/*
 * Holds a static code-to-label table that is filled once when the class loads and only read after
 * that. Both static methods query this one table, so adding an entry to the static block makes
 * that code valid and gives it a label.
 */
package cn.galvobex.sleep.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 姿态字典：4-bit 姿态码 0~7 对应的中文描述，未定义的码返回「未知」。
 */
public class PostureMap {
    private static final Map<Integer, String> POSTURE_MAP = new HashMap<>();

    static {
        POSTURE_MAP.put(0, "无人");
        POSTURE_MAP.put(1, "仰卧");
        POSTURE_MAP.put(2, "左侧卧");
        POSTURE_MAP.put(3, "右侧卧");
        POSTURE_MAP.put(4, "体动");
        POSTURE_MAP.put(5, "体位异常");
        // Codes 5 and 6 share one label, so a label alone cannot tell which of the two codes
        // produced it.
        POSTURE_MAP.put(6, "体位异常");
        POSTURE_MAP.put(7, "设备异常");
    }

    /** 取姿态码对应的文字；未定义的码返回「未知」。 */
    public static String getPostureText(int postureCode) {
        return POSTURE_MAP.getOrDefault(postureCode, "未知");
    }

    /** 判断姿态码是否已定义（0~7）。 */
    public static boolean isValidPosture(int postureCode) {
        return POSTURE_MAP.containsKey(postureCode);
    }
}
