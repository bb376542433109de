package se.lornefen.darthvader

/**
 * APRS 同报通道设置
 */
data class AprsConfig(
    val enabled: Boolean = false,       // APRS 同报总开关（默认关）
    val useGps: Boolean = true,         // true=用手机GPS, false=用手动坐标
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val symTable: String = "/",         // APRS 符号表 "/" 或 "\"
    val symCode: String = ">",          // 符号码
    val comment: String = "",           // 注释
    val tg: Long = 0L,
    val pc: Boolean = false,
    val peer: String = "",
    val slot: Int = 2,
    val intervalMin: Int = 20,
    val format: String = "etsi",
    val msgTg: Long = 240999L           // APRS 消息 TG（Talk Group）
)
