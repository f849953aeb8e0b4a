package he

/** The festival background in force for Android, as GetFestivalBg.ashx last gave it. */
object FestivalBgStore {
    var url: String = ""
    var type: Int = 0
    var startTime: String = ""
    var endTime: String = ""
}
