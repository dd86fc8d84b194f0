package com.fenranix.cuso4ext.voice

/** ASR 文本对应的意图。 */
enum class VoiceIntent {
    SWITCH_CURRENT,   // 切换当前应用
    SWITCH_INDEX,     // 切换第N个应用
    SWITCH_PREV,
    SWITCH_NEXT,
    PAUSE,
    RESUME,
    BRIGHTNESS_SET,   // 设置亮度到 N
    BRIGHTNESS_UP,    // 亮度变亮
    BRIGHTNESS_DOWN,
    BACKLIGHT_ON,
    BACKLIGHT_OFF,
    ROTATE,
    PHOTO,            // 拍照
    CAPTURE_MODE,     // 进入拍照模式
    GENERATE,         // 生成提示词
    SEND,             // 发送提示词
    /**
     * PHOTO_SEND, PHOTO_GENERATE and GENERATE_SEND each pair two single actions: PHOTO, GENERATE
     * or SEND.
     */
    PHOTO_SEND,       // 拍照 + 发送提示词
    PHOTO_GENERATE,   // 拍照 + 生成提示词
    GENERATE_SEND,    // 生成提示词 + 发送提示词
    SLEEP,
    WAKE,
    STATUS,           // 当前状态查询
    CONFIRM,          // 确认
    CANCEL,           // 取消
    UNKNOWN,
}
