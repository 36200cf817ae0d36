/*
 * Combines a server-supplied location record with user overrides (name, ICAO code, landscape,
 * weather provider ids, season, demo flag, station) and answers questions about the place: country
 * and region from its path, titles, traffic side, weekends, notable dates and whether the sun is
 * up. Most setters record what changed in a lazily created delta, and apply() hands that delta to
 * onChange listeners and clears it, so callers batch several setters and then call apply once. The
 * server record must exist, from the constructor or readJson, before most accessors work.
 * Accessors check the owning thread controller until seal() is called.
 */
package yo.lib.model.location

import app.events.EventDispatcher
import app.events.Signal
import app.events.ValueEvent
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.Log2
import rs.lib.mp.astro.GeoPosition
import rs.lib.mp.astro.SunMoonCalculator
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.dispatch.ControllerRegistry
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonUtils
import rs.lib.core.ErrorLogger.ErrorLog
import rs.lib.mp.time.DateUtil
import rs.lib.util.ObjectUtil
import yo.lib.model.location.climate.SeasonMap

/**
 * A null argument leaves myServerInfo uninitialized until readJson creates it, and isComplete()
 * reports false until then.
 */
class LocationInfo(myServerInfo: ServerLocationInfo?) : EventDispatcher() {
  /**
   * Once seal() sets this, assertThread returns at once. Nothing resets it.
   */
  private var myIsSealed = false
  /**
   * Pending change record. requestDelta creates it, setters mark flags on it, and apply dispatches
   * and clears it.
   */
  @Transient
  private var myDelta: LocationInfoDelta? = null

  private var myName: String? = null
  private var myIcao: String? = null
  private var myIsAutoDetected: Boolean = false
  private var myCurrentProviderId: String? = null
  private var myForecastProviderId: String? = null
  private var mySeasonId: String? = null

  /**
   * Set through setThreadController, which also passes it on to the server record when one exists.
   */
  internal lateinit var myThreadController: Controller

  @Transient
  private var myIsDemo: Boolean = false
  /**
   * Zero means not yet computed. trafficSide caches 1 or 2 here on first read.
   */
  @Transient
  private var myTrafficSide: Int = 0
  /**
   * manually assigned landscape id
   */
  private var myLandscapeId: String? = null

  /**
   * Holds city info for locations that are districts
   */
  private var myCityInfo: LocationInfo? = null
  internal lateinit var myServerInfo: ServerLocationInfo
  private var myStationInfo: StationInfo? = null

  /**
   * One calculator is shared by isDaylight and isNightAtGmt. Each call sets the time and then
   * reads the sun position, so the result comes from the most recent setTime.
   */
  private val sunMoonStateComputer by lazy {
    assertThread()
    SunMoonCalculator()
  }

  /**
   * The first path segment, computed once on first read: path "A/B/C" gives "A". A path with no
   * slash throws. A later change to the server path does not update this value.
   */
  val countryId: String by lazy {
    assertThread()
    var c1 = path.indexOf("/")
    if (c1 == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
    return@lazy path.substring(0, c1);
  }

  /**
   * The second path segment: "A/B/C" gives "B". The second slash is searched for after the first
   * one, so "A/B" has none; the path is then logged and reported, and the value is null.
   */
  private val regionId: String? by lazy {
    assertThread()
    var c1 = path.indexOf("/")
    var c2 = if( c1 != -1) path.indexOf("/", c1 + 1) else -1
    val result = if (c1 == -1 || c2 == -1) {
      ErrorLog.put("path", path)
      ErrorLog.report(IllegalStateException("LocationInfo.getRegionId(), region id missing"))
      null
    } else path.substring(c1 + 1, c2);
    result;
  }

  /**
   * indicates if location is auto detected
   */
  var isAutoDetected: Boolean
    get() {
      assertThread()
      return myIsAutoDetected
    }
    set(value) {
      assertThread()
      // Unlike the name or season setters, this one records no delta, so onChange listeners are
      // not told.
      if (myIsAutoDetected == value) return
      myIsAutoDetected = value
    }

  var seasonId: String?
    get() {
      assertThread()
      return mySeasonId
    }
    set(value) {
      assertThread()
      if (ObjectUtil.equal(mySeasonId, value)) return
      mySeasonId = value
      // A change marks the whole delta, while equal values, null included, return early.
      requestDelta().all = true
    }

  /**
   * Only the month and day of this value are used by isNotableDate, so the year passed in does not
   * matter. Countries not listed get 0.
   */
  private val independenceDate: Long
    get() {
      assertThread()
      return when (this.countryId) {
        "6252001" -> DateUtil.fromComponents(2000, 7, 4)
        "6251999" -> DateUtil.fromComponents(2000, 7, 1)
        "2017370" -> DateUtil.fromComponents(2000, 6, 12)
        else -> 0
      }
    }

  val seasonMap: SeasonMap
    get() {
      assertThread()
      // Throws if the server record has no season map.
      return myServerInfo.seasonMap!!
    }

  var name: String
    get() {
      assertThread()
      // Falls back to the server's name whenever no user name has been set.
      return myName ?: myServerInfo.name
    }
    set(value) {
      assertThread()
      // There is no equality check, so assigning the same name still marks the delta.
      myName = value
      requestDelta().all = true
    }

  /**
   * True when the user gave the location a name of its own.
   */
  fun hasName(): Boolean = myName != null

  val earthPosition: GeoPosition
    get() {
      assertThread()
      return myServerInfo.earthPosition
    }

  val trafficSide: Int
    get() {
      assertThread()
      if (myTrafficSide != 0) return myTrafficSide
      val stripGn = LocationUtil.stripGn(countryId)
      // 1 - left-hand traffic, 2 - right-hand traffic
      myTrafficSide = 2
      // The country id goes through stripGn before the lookup. Any country not in the list keeps
      // the default value 2.
      if (listOf(*LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(stripGn)) {
        myTrafficSide = 1
      }
      return myTrafficSide
    }

  val icao: String?
    get() {
      assertThread()
      return this.myIcao
    }

  val id: String
    get() {
      assertThread()
      return this.myServerInfo.getId()
    }

  val landscapeId: String?
    get() {
      assertThread()
      return this.myLandscapeId
    }

  val path: String
    get() {
      assertThread()
      return this.myServerInfo.path
    }

  val serverInfo: ServerLocationInfo
    get() {
      assertThread()
      return this.myServerInfo
    }

  val timeZone: Float
    get() {
      assertThread()
      return this.myServerInfo.timeZone
    }

  var isDemo: Boolean
    get() {
      assertThread()
      return this.myIsDemo
    }
    set(value) {
      assertThread()
      if (myIsDemo == value) return
      myIsDemo = value
    }

  var stationInfo: StationInfo?
    get() {
      assertThread()
      return this.myStationInfo
    }
    set(value) {
      assertThread()
      // The comparison is by reference, so an equal but distinct object still counts as a change.
      // Only the stationInfo flag is set, not all.
      if (myStationInfo === value) return
      myStationInfo = value
      requestDelta().stationInfo = true
    }

  /**
   * On apply, listeners receive a ValueEvent that carries the pending delta.
   */
  @Transient
  @JvmField
  var onChange = Signal<Event>()

  init {
    if (myServerInfo != null) {
      this.myServerInfo = myServerInfo
    }
    // A null controller means no thread binding, and assertThread then skips its check too.
    val controller = ControllerRegistry.createThread()
    if (controller != null) setThreadController(controller)
  }

  private fun assertThread() {
    if (myIsSealed) return;
    if (ControllerRegistry.createThread() == null) return;
    if(!this::myThreadController.isInitialized) {
      Log2.error("threadController is not initialized")
    }
    // Every accessor calls this, so reading or writing any property off the thread controller's
    // thread throws (cancelScheduled only checks the thread); a sealed instance or a run with no
    // controller skips this entirely.
    myThreadController.cancelScheduled();
  }

  fun apply() {
    assertThread()
    if (myDelta == null) return
    // myDelta is cleared before dispatch, so setters that listeners call start a fresh delta
    // instead of changing the one being delivered.
    val event = ValueEvent(Event.changeEvent(), myDelta)
    myDelta = null
    onChange.dispatch(event)
  }

  /**
   * The new instance gets copies of the server record, the city info and the station, plus its own
   * onChange signal and thread binding. It gets no pending delta, no cached traffic side and no
   * sealed flag. For a district, requestCityInfo may look up the city first and throw if it is
   * missing.
   */
  fun copy(): LocationInfo {
    assertThread()
    val si = this.myServerInfo.copy()
    val result = LocationInfo(si)
    result.myName = myName
    result.myIcao = myIcao
    result.myIsAutoDetected = myIsAutoDetected
    result.myLandscapeId = myLandscapeId
    result.myCurrentProviderId = myCurrentProviderId
    result.myForecastProviderId = myForecastProviderId
    result.mySeasonId = mySeasonId
    result.myIsDemo = myIsDemo
    result.myCityInfo = if (myServerInfo.isDistrict) requestCityInfo().copy() else null
    result.myStationInfo = myStationInfo?.copy()
    return result
  }

  fun findCountryCode(): String {
    // There is no assertThread here, but countryId and regionId call it. A missing map entry, or
    // the matched region id below, falls through to "us".
    var cc = LocationConstants.geonameIdToCountryCode[this.countryId]

    if (this.regionId == "703883") {
      // no country code for Crimea
      cc = null
    }

    return cc ?: "us"
  }

  fun findLandscapeId(): String? {
    assertThread()
    var landscapeId = this.myLandscapeId
    // For a district, the city's manual landscape id replaces this location's own one, even when
    // this one is set. The server's value is the last fallback.
    if (myServerInfo.isDistrict) {
      val cityInfo = requestCityInfo()
      landscapeId = cityInfo.landscapeId
    }
    if (landscapeId == null) landscapeId = this.myServerInfo.findLandscapeId()
    return landscapeId
  }

  /**
   * Looks up the city on first use by its normalized id and caches it in myCityInfo. It throws
   * when called on a non-district, when the collection has no such city, or when that city is
   * itself a district.
   */
  private fun requestCityInfo(): LocationInfo {
    assertThread()
    if(!myServerInfo.isDistrict) {
      throw IllegalStateException("Not a district")
    }
    var result = this.myCityInfo
    if (result != null) {
      return result
    } else {
      val cityId = LocationUtil.normalizeId(checkNotNull(myServerInfo.cityId))

      result = LocationInfoCollection.geti()[cityId]
      if (result == null) throw IllegalStateException("cityInfo is null for cityId=" + cityId + ", regionId=" + myServerInfo.getId())
      if (result.myServerInfo.isDistrict) throw IllegalStateException("city must not be a district")
      this.myCityInfo = result
      return result
    }
  }

  fun formatSubtitle(): String? {
    assertThread()
    var result: String? = null
    if (this.myServerInfo.isDistrict) {
      result = this.name
    }
    return result
  }

  /**
   * A district titled under its city: district "D" in city "C" gives title "C" and subtitle "D",
   * so formatTitleWithSubtitle returns "C, D". A non-district returns just its own name.
   */
  fun formatTitle(): String {
    assertThread()
    var result = this.name
    if (this.myServerInfo.isDistrict) result = requestCityInfo().name
    return result
  }

  fun formatTitleWithSubtitle(): String {
    assertThread()
    var result = formatTitle()
    var subtitle = formatSubtitle()
    if (subtitle != null) result += ", " + subtitle
    return result
  }

  /**
   * "nowcasting" always maps to a fixed provider, and unknown request ids throw.
   */
  fun getProviderId(requestId: String): String? {
    assertThread()
    return when (requestId) {
      "forecast" -> myForecastProviderId
      "current" -> myCurrentProviderId
      "nowcasting" -> "foreca-nowcasting"
      else -> throw IllegalStateException("Unexpected requestId=" + requestId)
    }
  }

  val resolvedIcao: String?
    get() {
      assertThread()
      if (myIcao != null) return myIcao
      return myServerInfo.icao
    }

  fun isComplete(): Boolean {
    assertThread()
    // False until a server record exists, from the constructor or readJson.
    return this::myServerInfo.isInitialized
  }

  fun isDaylight(t: Long): Boolean {
    assertThread()
    this.sunMoonStateComputer.setTime(t)
    val position = this.sunMoonStateComputer.getSunPositionAt(this.earthPosition)
    // Daylight needs an altitude above 10, while night needs one below 0, so altitudes between 0
    // and 10 count as neither.
    return position.altitude > 10
  }

  fun isNightAtGmt(t: Long): Boolean {
    assertThread()
    this.sunMoonStateComputer.setTime(t)
    val position = this.sunMoonStateComputer.getSunPositionAt(this.earthPosition)
    return position.altitude < 0
  }

  /**
   * dateId takes the companion constants, and any other value returns false.
   */
  fun isNotableDate(t: Long, dateId: Int): Boolean {
    assertThread()
    val day = DateUtil.getDayOfMonth(t)
    // month is zero-based
    val month = DateUtil.getMonth(t)
    return when (dateId) {
      HALLOWEEN -> month == 9 && day >= 29 || month == 10 && day == 1
      VALENTINE -> month == 1 && day >= 12 && day <= 14
      FOOL_DAY -> month == 3 && day == 1
      EASTER -> {
        val dayNumber = DateUtil.getDayNumber(t)
        val isWestern = !isOrthodoxCountry
        val easterDayNumber = DateUtil.getDayNumber(EasterDateFinder.find(DateUtil.getYear(t), isWestern))
        // The window runs from three days before to one day after the Easter day number: with
        // Easter at day number 100, days 97 to 101 match. The Western or Orthodox calculation is
        // chosen by isOrthodoxCountry.
        dayNumber <= easterDayNumber + 1 && dayNumber >= easterDayNumber - 3
      }
      INDEPENDENCE_DAY -> {
        val date = independenceDate
        !DateUtil.isNaN(date) && month == DateUtil.getMonth(date) && day == DateUtil.getDayOfMonth(date)
      }
      else -> false
    }
  }

  /**
   * The day numbers come from DateUtil. Countries in the set treat days 6 and 7 as the weekend,
   * and all others treat days 7 and 1.
   */
  fun isWeekend(t: Long): Boolean {
    assertThread()
    val dayOfWeek = DateUtil.getDayOfWeek(t)
    val countryId = countryId
    return if (LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)) {
      dayOfWeek == 6 || dayOfWeek == 7
    } else {
      dayOfWeek == 7 || dayOfWeek == 1
    }
  }

  val time: Long
    get() {
      assertThread()
      val timeZone = this.myServerInfo.timeZone
      // A server time zone of NaN gives 0 instead of a current time.
      if (timeZone.isNaN()) {
        return 0
      }
      return DateUtil.nowAtGmtOffset(timeZone)
    }

  val isCis: Boolean
    get() {
      assertThread()
      val countryId = countryId
      if (ObjectUtil.equal(countryId, "2017370")
        || isUkraine
        || ObjectUtil.equal(countryId, "630336")
        || ObjectUtil.equal(countryId, "1522867")) {
        return true
      }
      return false
    }

  val isUkraine: Boolean
    get() {
      assertThread()
      return ObjectUtil.equal(countryId, "690791")
    }

  private val isOrthodoxCountry: Boolean
    get() {
      assertThread()
      return isCis
        || countryId == "3194884"
        || countryId == "6290252"
    }

  val isUsa: Boolean
    get() {
      assertThread()
      return ObjectUtil.equal(countryId, "6252001")
    }

  fun setContent(ob: LocationInfo) {
    // Copies the overrides and the server content from ob without touching the delta, so listeners
    // hear of it only if a caller marks the delta. The cached countryId and regionId stay as first
    // computed. For a district, ob's city is looked up if needed and then copied.
    assertThread()
    this.myName = ob.myName
    this.myIcao = ob.myIcao
    this.myIsAutoDetected = ob.myIsAutoDetected
    this.myLandscapeId = ob.myLandscapeId
    this.myCurrentProviderId = ob.myCurrentProviderId
    this.myForecastProviderId = ob.myForecastProviderId
    this.mySeasonId = ob.mySeasonId
    this.myIsDemo = ob.myIsDemo
    this.myServerInfo.setContent(ob.myServerInfo)
    this.myCityInfo = if(ob.myServerInfo.isDistrict) ob.requestCityInfo().copy() else null
    this.myStationInfo = ob.myStationInfo?.copy()
  }

  fun setIcao(value: String?) {
    assertThread()
    // There is no equality check, so setting the same value still marks the delta.
    myIcao = value
    requestDelta().all = true
  }

  /**
   * If the server part fails to read, it returns false before any override field is changed. Empty
   * provider strings become null, matching setProviderId's rejection of empty ids. A successful
   * read marks the whole delta.
   */
  fun readJson(json: JsonObject?): Boolean {
    assertThread()
    if (!this::myServerInfo.isInitialized) {
      myServerInfo = ServerLocationInfo()
    }
    if (!myServerInfo.readJson(JsonUtils.getObject(json, "server"))) return false
    myIsAutoDetected = JsonUtils.getBoolean(json, "auto", false)
    myName = JsonUtils.getString(json, "name")
    myIcao = JsonUtils.getString(json, "icao")
    myLandscapeId = JsonUtils.getString(json, "landscape")
    myCurrentProviderId = JsonUtils.getString(json, "currentProviderId")
    myForecastProviderId = JsonUtils.getString(json, "forecastProviderId")
    if (myCurrentProviderId == "") {
      myCurrentProviderId = null
    }
    if (myForecastProviderId == "") {
      myForecastProviderId = null
    }
    mySeasonId = JsonUtils.getString(json, "seasonId")
    myIsDemo = JsonUtils.getBoolean(json, "demo", false)
    myStationInfo = StationInfo.fromJson(JsonUtils.getObject(json, "station"))
    requestDelta().all = true
    return true
  }

  /**
   * Returns the city id of the location, or its own id when there is no city id
   */
  fun resolveCityId(): String {
    assertThread()
    return myServerInfo.cityId ?: id
  }

  /**
   * Setters called between two apply calls share this one delta object.
   */
  fun requestDelta(): LocationInfoDelta {
    assertThread()
    var result = this.myDelta
    if (result == null) {
      result = LocationInfoDelta()
      myDelta = result
    }
    return result
  }

  //seal myself and all children
  fun seal() {
    // seal makes no thread check. After sealing, reads from any thread skip assertThread. A
    // district also seals its city record, looking it up first if needed.
    myIsSealed = true
    myServerInfo.seal()
    if (myServerInfo.isDistrict) {
      requestCityInfo().seal()
    }
  }

  fun setLandscapeId(value: String?) {
    assertThread()
    // The literal string "null" is reported and ignored here, and writeJson throws on it.
    if (value == "null") {
      ErrorLog.report(IllegalStateException("landscape id is null string"))
      return;
    }
    if (myLandscapeId == value) return
    myLandscapeId = value
    requestDelta().all = true
  }

  fun setProviderId(requestId: String, providerId: String?) {
    assertThread()
    // The empty-string check runs first, and an unknown requestId then throws inside
    // getProviderId. For "nowcasting", only the fixed provider id returns quietly, and any other
    // value reaches the else branch and throws.
    if (providerId == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=" + requestId)
    if (ObjectUtil.equal(getProviderId(requestId), providerId)) return
    when (requestId) {
      "current" -> {
        myCurrentProviderId = providerId
        requestDelta().all = true
      }
      "forecast" -> {
        myForecastProviderId = providerId
        requestDelta().all = true
      }
      else -> throw IllegalStateException("Unexpected providerId=" + providerId)
    }
  }

  fun setThreadController(threadController: Controller) {
    // The controller reaches the server record only if it already exists.
    myThreadController = threadController
    if(!this::myServerInfo.isInitialized) return;
    myServerInfo.setThreadController(threadController)
  }

  override fun toString(): String {
    assertThread()
    val map = LinkedHashMap<String, JsonElement>()
    writeJson(map)
    var result = JsonUtils.stringify(JsonObject(map))
    // After the JSON come diagnostic lines. findLandscapeId may throw here for a district whose
    // city cannot be found.
    result += "\n" + "resolvedLandscapeId=" + this.findLandscapeId()
    result += "\n" + "isDistrict()=" + this.myServerInfo.isDistrict
    result += "\n" + "cityId=" + LocationUtil.normalizeIdOrNull(this.myServerInfo.cityId)
    return result
  }

  fun writeJson(map: MutableMap<String, JsonElement>) {
    assertThread()
    val server = LinkedHashMap<String, JsonElement>()
    JsonUtils.put(map, "server", JsonObject(server))
    myServerInfo.writeJson(server)

    // "auto" is written only when true, and "station" only when a station is set. "demo" is passed
    // with false as its default.
    if (myIsAutoDetected) JsonUtils.put(map, "auto", "true")
    if (myLandscapeId == "null") throw IllegalStateException("myLandscapeId is null string")
    JsonUtils.put(map, "name", myName)
    JsonUtils.put(map, "icao", myIcao)
    JsonUtils.put(map, "landscape", myLandscapeId)
    JsonUtils.put(map, "currentProviderId", myCurrentProviderId)
    JsonUtils.put(map, "forecastProviderId", myForecastProviderId)
    JsonUtils.put(map, "seasonId", mySeasonId)
    JsonUtils.put(map, "demo", myIsDemo, false)
    val si = this.myStationInfo
    if (si != null) {
      val childMap = LinkedHashMap<String, JsonElement>()
      JsonUtils.put(map, "station", JsonObject(childMap))
      si.writeJson(childMap)
    }
  }

  /**
   * The dateId values accepted by isNotableDate.
   */
  companion object {

    const val VALENTINE = 2
    const val FOOL_DAY = 3
    const val EASTER = 4
    const val INDEPENDENCE_DAY = 5
    const val HALLOWEEN = 1

    const val CRIMEA_ID = "703883"
  }
}
