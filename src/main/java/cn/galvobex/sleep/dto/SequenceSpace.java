package cn.galvobex.sleep.dto;

/**
 * 序号维度：不同协议的帧序号互不比较。
 */
public enum SequenceSpace {
    /** 无序号（简化帧） */
    NONE,
    /** 旧网关完整帧，16 位序号 */
    LEGACY_U16,
    /** Mesh 与在离床帧，8 位序号 */
    MESH_U8
}
