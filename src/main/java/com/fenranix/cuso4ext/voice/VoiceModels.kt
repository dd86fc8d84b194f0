/*
 * Pins the two voice models as fixed VoiceModelSpec values: a four-file zipformer2 keyword spotter
 * for the wake phrase and a two-file Paraformer recognizer. Each entry carries per-file byte
 * counts and SHA-256 hashes, plus the source archive's size and hash. Shared audio constants sit
 * beside them. kwsFile and asrFile look up one VoiceAsset by name within a single spec. The nested
 * object only records sizes and hashes of other candidate models.
 */
package com.fenranix.cuso4ext.voice

/**
 * Закреплённые артефакты голосового ввода.
 *
 * KWS — streaming Zipformer WenetSpeech 3.3M int8.
 *
 * ASR голосового ввода — Paraformer small zh int8.
 */
object VoiceModels {

    /**
     * At 16,000 samples per second, RECOMMENDED_CHUNK_SAMPLES of 1,600 covers 100 ms.
     */
    const val SAMPLE_RATE = 16_000
    /**
     * The three KWS names share the chunk-16-left-64 configuration; the encoder and joiner are
     * int8 and the decoder is not.
     */
    private const val KWS_ENCODER = "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
    private const val KWS_DECODER = "decoder-epoch-12-avg-2-chunk-16-left-64.onnx"
    private const val KWS_JOINER = "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
    const val FEATURE_DIM = 80

    /** Рекомендуемый размер чанка для подачи в KWS (~100 мс). */
    const val RECOMMENDED_CHUNK_SAMPLES = 1_600

    /** Фраза пробуждения. */
    const val WAKE_PHRASE = "紫铜紫铜"

    /** Тип KWS-модели. */
    const val KWS_MODEL_TYPE = "zipformer2"

    /**
     * These are the asset roots that assetPath prefixes, for example voice/kws/tokens.txt.
     */
    const val KWS_ASSET_DIR = "voice/kws"
    const val ASR_ASSET_DIR = "voice/asr"

    /**
     * The listed KWS files total 4,733,039 bytes, against an archive of 15,292,881 bytes.
     */
    val KWS = VoiceModelSpec(
        id = "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01-mobile",
        assetDir = KWS_ASSET_DIR,
        files = listOf(
            VoiceAsset(KWS_ENCODER, 3_990_821, "4ded45b30961270f2a9a64bede4569b324c36d4f3a772c1b35bb70a244150675"),
            VoiceAsset(KWS_DECODER, 675_349, "fb581d6734511676e246e0dff2fea01b31b0913176cb3ca64576dbab0a177774"),
            VoiceAsset(KWS_JOINER, 65_242, "f79760052b87239e325f0567c752ad3130b30d92effb847d4307743c20c59a24"),
            VoiceAsset("tokens.txt", 1_627, "72316508d9119696145abc6f1f8cdc46287535c34e5ce7e595f845cb1499cf2e"),
        ),
        sourceUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/kws-models/" +
            "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01-mobile.tar.bz2",
        archiveBytes = 15_292_881,
        archiveSha256 = "b812a043aef628a6915f89cb9a94e55f8e87e89ff904b516f822d7e0a3e6de2b",
        license = "Apache-2.0（模型卡）",
    )

    /**
     * Here the listed files total 81,904,027 bytes, which is more than the 77,920,048-byte
     * archive.
     */
    val ASR = VoiceModelSpec(
        id = "sherpa-onnx-paraformer-zh-small-2024-03-09",
        assetDir = ASR_ASSET_DIR,
        files = listOf(
            VoiceAsset("model.int8.onnx", 81_828_675, "3ef6c19369b912f7caf3cef8e545c5ccd1a33d9d7ec792a46668dc41c4b229ec"),
            VoiceAsset("tokens.txt", 75_352, "4b2d964e18b9cf139b473003b6698fb2ed9a2a5ec55b93daa677b28f578897aa"),
        ),
        sourceUrl = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/" +
            "sherpa-onnx-paraformer-zh-small-2024-03-09.tar.bz2",
        archiveBytes = 77_920_048,
        archiveSha256 = "da92b3db5218c5be53aad53e57d1b6e63e7fc98a0e054fbdd6dbe18e9c6b1450",
        license = "Apache-2.0（ModelScope example-user/paraformer，见模型 README）",
    )

    val ASR_KIND: VoiceAsrKind = VoiceAsrKind.PARAFORMER

    /** Файл KWS по имени. */
    fun kwsFile(name: String): VoiceAsset = KWS.files.first { it.assetName == name }
    /**
     * Like kwsFile, first throws NoSuchElementException for a name that is not listed. Only ASR is
     * searched, so "tokens.txt" resolves to the 75,352-byte ASR copy and not to the KWS one.
     */
    fun asrFile(name: String): VoiceAsset = ASR.files.first { it.assetName == name }

    /** Размеры и SHA-256 оценённых моделей-кандидатов. */
    object EvaluatedCandidates {
        /**
         * These are plain numbers and are not VoiceModelSpec entries; SenseVoice's unpacked model
         * is 239,233,841 bytes, larger than its 163,002,883-byte archive.
         */
        const val SENSE_VOICE_ID = "sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17"
        const val SENSE_VOICE_ARCHIVE_BYTES = 163_002_883L
        const val SENSE_VOICE_ARCHIVE_SHA256 = "7d1efa2138a65b0b488df37f8b89e3d91a60676e416f515b952358d83dfd347e"
        const val SENSE_VOICE_MODEL_BYTES = 239_233_841L

        const val STREAMING_14M_ARCHIVE_BYTES = 74_004_050L
        const val STREAMING_14M_ARCHIVE_SHA256 = "2cbd71b640d9c37d3784f29367333a4577b0398b62e9deeed418170b081cba8b"
    }
}
