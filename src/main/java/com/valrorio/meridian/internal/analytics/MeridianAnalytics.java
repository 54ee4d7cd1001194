package com.valrorio.meridian.internal.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.util.ConfigReader;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.AnalyticsAccessTokenRequest;
import com.valrorio.meridian.requests.KeenHttpHandler;
import com.valrorio.meridian.util.AppLifecycleListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static entry point for Google Analytics trackers and Keen event queueing. Most public methods
 * return early through isEnabled. isEnabled is false whenever the static initializer could not
 * create instance.
 */
public class MeridianAnalytics {
	public static final String ACTIVE_CAMPAIGN  = "active";
	public static final String PASSIVE_CAMPAIGN = "passive";

	/**
	 * The enum for Event Type
	 */
	public enum EventType {

		ENGAGEMENT("App Engagement","user_engagement"),
		SESSION("Session","sessions"),
		CAMPAIGN("Campaigns","campaigns"),
		DIRECTIONS("Directions","directions"),
		MAPS("Maps","maps"),
		HEATMAPS("Heatmaps","heatmaps"),
		SEARCH("Search","search"),
		LOCATIONSHARING("Location Sharing","location_sharing"),
		LIFECYCLE("Lifecycle Events","lifecycle"),
		SCREENVIEW("Screen View","screenviews");

		public String categoryName;
		public String collectionName;

		EventType(String categoryName,String collectionName){
			this.categoryName = categoryName;
			this.collectionName = collectionName;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getCollectionName() {
			return collectionName;
		}
	}

	public static final MeridianLogger logger = MeridianLogger.forTag("MeridianAnalytics");

	/**
	 * Stays null when any class in getRequiredClassNames is missing at load time. isEnabled then
	 * stays false and all reporting is skipped.
	 */
	public static MeridianAnalytics instance;
	public static KeenClient keenClient;
	public GoogleAnalytics googleAnalytics = null;
	public List<Tracker> trackers = new ArrayList<>();
	public String skuUsage;
	public String vertical;
	public static String appName;
	public static String appType;
	public static String appVersion;
	public static String namespace;
	public static String orgId;
	public static String locationId;
	public static String accessToken;
	public static String orgName;
	public static String locationName;
	public static String deviceId;
	public static String flavor;
	/**
	 * These start as empty strings, so getMapInfo and the directions calls send "" until a setter
	 * runs.
	 */
	public static String mapId           = "";
	public static String fromMapId       = "";
	public static String toMapId         = "";
	public static String fromPlacemarkId = "";
	public static String toPlacemarkId   = "";
	public static String url = "";

	static {
		// className is declared outside the loop so the catch can log which class was missing. The
		// first missing class stops the loop and leaves instance null.
		String className = null;
		try {
			for (String requiredClassName : getRequiredClassNames()) {
				className = requiredClassName;
				Class.forName(className);
			}
			instance = new MeridianAnalytics();
		} catch (ClassNotFoundException e) {
			logger.d(className + "not found, events will not be reported.");
		}
		// These defaults are assigned even when instance stays null. The setters can change them
		// only while analytics is enabled.
		appType = "SDK";
		namespace = "com.valrorio.meridian";
		appVersion = "5.7.0";
	}

	/**
	 * Gets tracker by google analytics ID
	 * @param id ID of the tracker to retrieve
	 */
	public static Tracker getTrackerById(String id) {
		// Returns the first tracker whose "&tid" equals id, or null when none matches.
		for (int i = 0; i < instance.trackers.size(); i++ ) {
			Tracker tracker = instance.trackers.get(i);
			if (tracker != null && tracker.get("&tid").equals(id)) {
				return tracker;
			}
		}
		return null;
	}

	/**
	 * Gets all SDK Keen Addons
	 */
	public static Map getAddons() {
		return buildAddons();
	}

	/**
	 * Posts an event to the analytics bus
	 * @param event BaseEvent
	 */
	public static void postEvent(BaseEvent event) {
		// A KeenEvent is dropped until initKeen has initialized the client, while other event
		// types are still posted. Handlers in this class receive events only after init has
		// registered the instance on the bus.
		if (!isEnabled()) {
			return;
		}
		if (event instanceof KeenEvent && !KeenClient.isInitialized()) {
			return;
		}
		logger.d("Posting analytics event: %s", event.toString());
		AnalyticsBus.getInstance().post(event);
	}

	/**
	 * Applies the custom dimensions to a Google Analytics hit
	 * @param builder hit builder to add the dimensions to
	 */
	private void applyDimensions(HitBuilders.HitBuilder builder) {
		// Dimension slots are 1 location, 2 SDK version, 3 org, 4 vertical, 5 the fixed "SDK", 6
		// SKU usage and 7 the org and app names. Optional slots are left unset when their value is
		// null or empty.
		if (!Strings.isNullOrEmpty(locationId)) {
			builder.setCustomDimension(1, locationId);
		}
		builder.setCustomDimension(2, Meridian.getShared().getSDKVersion());
		if (!Strings.isNullOrEmpty(orgId)) {
			builder.setCustomDimension(3, orgId);
		}
		if (!Strings.isNullOrEmpty(vertical)) {
			builder.setCustomDimension(4, vertical);
		}
		builder.setCustomDimension(5, "SDK");
		if (!Strings.isNullOrEmpty(skuUsage)) {
			builder.setCustomDimension(6, skuUsage);
		}
		// Slot 7 example: orgName "Org" with appName "App" gives "Org - App", and with only one
		// set, that one alone. The early return when both are empty skips only slot 7 because it
		// is set last, so a dimension added below it would be skipped too.
		String appCombo = null;
		if (!Strings.isNullOrEmpty(orgName) && !Strings.isNullOrEmpty(appName)) {
			appCombo = orgName + " - " + appName;
		} else if (!Strings.isNullOrEmpty(orgName)) {
			appCombo = orgName;
		} else if (!Strings.isNullOrEmpty(appName)) {
			appCombo = appName;
		} else {
			return;
		}
		builder.setCustomDimension(7, appCombo);
	}

	/**
	 * Keen global properties apply to the whole client, so each call replaces the previous event's
	 * context, schema and collection. anonymousId comes from deviceId, which is null until
	 * initKeen has run.
	 */
	public static void setGlobalProperties(String eventCollection, String keenTimeStamp) {
		Map<String, Object> globalPropertiesMap = new HashMap<>();
		Map<String, Object> contextValueMap = buildContextWithAnonymousId(keenTimeStamp);
		globalPropertiesMap.put("context",contextValueMap);
		String schemaUrl = getSchemaUrl(eventCollection);
		globalPropertiesMap.put("schema",schemaUrl);
		globalPropertiesMap.put("collection",eventCollection);
		keenClient.setGlobalProperties(globalPropertiesMap);
	}

	public static void analyticsEvent(String collection, Map<String, Object> event, String keenTimeStamp) {
		if (!isEnabled()) {
			return;
		}
		KeenEvent keenEvent = new KeenEvent();
		keenEvent.collection = collection;
		keenEvent.properties = event;
		keenEvent.timestamp = keenTimeStamp;
		postEvent(keenEvent);
	}

	public static KeenClient getKeenClient() {
		return keenClient;
	}

	/**
	 * Builds the context value object for Keen
	 */
	public static Map<String,Object> buildContext(String keenTimeStamp) {
		Map<String,Object> context = new HashMap<>();
		Map<String,Object> locationInfoMap = new HashMap<>(getLocationInfo());
		Map<String,Object> mapInfo = getMapInfo();
		context.put("timestamp", keenTimeStamp);
		String clientEventId = UUID.randomUUID().toString();
		context.put("clientEventId",clientEventId);
		Locale loc = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
		context.put("locale",loc);
		locationInfoMap.put("map",mapInfo);
		context.put("meridian",locationInfoMap);
		Map<String,Object> osInfo = getOsInfo();
		context.put("os",osInfo);
		Map<String,Object> appInfo = getAppInfo();
		context.put("app",appInfo);
		return context;
	}

	/**
	 * Used for the directions and heatmaps collections, whose context omits anonymousId.
	 */
	public static void setGlobalPropertiesWithoutAnonymousId(String collection, String keenTimeStamp) {
		Map<String, Object> globalPropertiesMap = new HashMap<>();
		Map<String, Object> contextValueMap = buildContext(keenTimeStamp);
		globalPropertiesMap.put("context",contextValueMap);
		String schemaUrl = getSchemaUrl(collection);
		globalPropertiesMap.put("schema",schemaUrl);
		globalPropertiesMap.put("collection",collection);
		keenClient.setGlobalProperties(globalPropertiesMap);
	}

	/**
	 * Checked in this order by the static initializer. Adding a class here makes its absence
	 * disable all analytics.
	 */
	public static List<String> getRequiredClassNames() {
		List<String> classNames = new ArrayList<>();
		classNames.add("io.keen.client.java.KeenClient");
		classNames.add("androidx.lifecycle.ProcessLifecycleOwner");
		classNames.add("com.google.android.gms.analytics.GoogleAnalytics");
		return classNames;
	}

	public static Map<String,Object> buildContextWithAnonymousId(String keenTimeStamp) {
		Map<String,Object> context = new HashMap<>();
		Map<String,Object> locationInfoMap = new HashMap<>(getLocationInfo());
		Map<String,Object> mapInfo = getMapInfo();
		context.put("timestamp", keenTimeStamp);
		String clientEventId = UUID.randomUUID().toString();
		context.put("clientEventId",clientEventId);
		Locale loc = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
		context.put("locale",loc);
		locationInfoMap.put("map",mapInfo);
		context.put("meridian",locationInfoMap);
		Map<String,Object> osInfo = getOsInfo();
		context.put("os",osInfo);
		Map<String,Object> appInfo = getAppInfo();
		context.put("app",appInfo);
		context.put("anonymousId",deviceId);
		return context;
	}

	/**
	 * Clears all the events stored in the Keen event store
	 */
	public static void clearAllEvents() {
		if (!KeenClient.isInitialized()) {
			return;
		}
		try {
			for (Map.Entry<String, List<Object>> entry : keenClient.getEventStore().getHandles("fake_project_id").entrySet()) {
				List<Object> handles = entry.getValue();
				for (Object handle : handles) {
					keenClient.getEventStore().remove(handle);
				}
			}
		} catch (IOException e) {
			logger.d("Error clearing events");
		}
	}

	/**
	 * Sends a crash event on the Google Analytics tracker
	 * @param msg Message describing the crash
	 * @param th Throwable exception or error
	 */
	public static void crash(String msg, Throwable th) {
		if (!isEnabled()) {
			return;
		}
		CrashEvent crashEvent = new CrashEvent();
		crashEvent.throwable = th;
		crashEvent.message = msg;
		postEvent(crashEvent);
	}

	/**
	 * Example: "maps" gives
	 * "com.valrorio.meridian/collections/maps/v1.collection.schema.json".
	 */
	public static String getSchemaUrl(String collection) {
		return "com.valrorio.meridian/collections/" + collection + "/v1.collection.schema.json";
	}

	/**
	 * Aggregates application information
	 * @return Map object with application information
	 */
	public static Map<String,Object> getAppInfo() {
		Map<String,Object> appInfo = new HashMap<>();
		// A null or empty flavor gives an empty name.
		String name = splitCamelCase(flavor);
		appInfo.put("name",name);
		appInfo.put("namespace",namespace);
		appInfo.put("appType",appType);
		appInfo.put("version",appVersion);
		appInfo.put("sdkVersion", Meridian.getShared().getSDKVersion());
		return appInfo;
	}

	/**
	 * Method to create Google analytic Tracker with trackerId to send Analytic Dimensions.
	 * @param trackerId google analytic tracker
	 * @return Tracker object
	 */
	public static Tracker createTracker(String trackerId) {
		// Returns null when analytics is disabled, init has not created GoogleAnalytics, or
		// trackerId is null or empty.
		if (instance == null || instance.googleAnalytics == null || !isEnabled() || Strings.isNullOrEmpty(trackerId)) {
			return null;
		}
		Tracker tracker = instance.googleAnalytics.newTracker(trackerId);
		tracker.setAppId("com.valrorio.meridian");
		return tracker;
	}

	/**
	 * The date_time_parser addon reads context.timestamp and writes context.timestampInfo, so
	 * every context must carry "timestamp". The outer timestamp is taken when this runs, which for
	 * queued events is the background queue time.
	 */
	public static Map<String,Object> buildAddons() {
		Map<String,Object> addons = new HashMap<>();
		List<Map<String,Object>> addonsMap = new ArrayList<>();
		Map<String,Object> addonsChild = new HashMap<>();
		Map<String,Object> inputPropertyMap = new HashMap<>();
		inputPropertyMap.put("date_time","context.timestamp");
		addonsChild.put("name","keen:date_time_parser");
		addonsChild.put("input",inputPropertyMap);
		addonsChild.put("output","context.timestampInfo");
		addonsMap.add(addonsChild);
		addons.put("timestamp",AnalyticsEventUtils.getUtcTimestamp());
		addons.put("addons",addonsMap);
		return addons;

	}

	public static void event(String category) {
		event(category, null, null);
	}

	public static void event(String category, String action) {
		event(category, action, null);
	}

	public static void event(String category, String action, String label) {
		event(category, action, label, null);
	}

	/**
	 * Sends a custom event to the Google Analytics trackers
	 * @param category Category name for the event
	 */
	public static void event(String category, String action, String label, Long value) {
		// Only category is always set. Action and label are left off the hit when empty, and value
		// when null.
		if (!isEnabled()) {
			return;
		}
		EventEvent eventEvent = new EventEvent();
		eventEvent.category = category;
		eventEvent.action = action;
		eventEvent.label = label;
		eventEvent.value = value;
		postEvent(eventEvent);
	}

	/**
	 * Helper method to format application flavor name for display.
	 * Converts "FlavorionFlavorApp" to "Flavorion Flavor App"
	 * @param camelCaseString String representation of the application name
	 * @return String representation of the application name with spaces between the words
	 */
	@SuppressWarnings("RegexRedundantCharacterClass")
	public static String splitCamelCase(String camelCaseString) {
		if (Strings.isNullOrEmpty(camelCaseString)) {
			return "";
		}
		// Three boundaries: before a capital that starts a word after an acronym, before a capital
		// that follows a non-capital, and between a letter and a non-letter. Example: "ABCDemo2"
		// becomes "ABC Demo 2" and "myApp" becomes "my App".
		final String regex = "(?<=[A-Z])(?=[A-Z][a-z])" +
				"|(?<=[^A-Z])(?=[A-Z])" +
				"|(?<=[A-Za-z])(?=[^A-Za-z])";
		return camelCaseString.replaceAll(regex, " ");
	}

	/**
	 * Get current map information
	 * @return Map object with current map information
	 */
	public static Map<String,Object> getMapInfo() {
		Map<String,Object> map = new HashMap<>();
		map.put("id",mapId);
		return map;
	}

	/**
	 * Get current Location information
	 * @return Map object with current location information
	 */
	public static Map<String,Object> getLocationInfo() {
		Map<String,Object> locationInfo = new HashMap<>();
		locationInfo.put("locationId",locationId);
		locationInfo.put("modelVersion","V1");
		locationInfo.put("orgId",orgId);
		locationInfo.put("locationName",locationName);
		locationInfo.put("orgName",orgName);
		return locationInfo;
	}

	/**
	 * Gets an access token
	 * @return access token
	 */
	@SuppressWarnings("WeakerAccess")
	public static String getAccessToken() {
		return accessToken;
	}

	/**
	 * Gets the Google Analytics client id of the first tracker
	 * @return client id
	 */
	@SuppressWarnings("WeakerAccess")
	public static String getGATrackerId() {
		if (!isEnabled()) {
			return null;
		}
		// Returns "&cid" of the first tracker only. Returns null when disabled or when no tracker
		// exists.
		for (Tracker tracker : instance.trackers) {
			return tracker.get("&cid");
		}
		return null;
	}

	/**
	 * Get current location Id
	 */
	@SuppressWarnings("WeakerAccess")
	public static String getLocationId() {
		return locationId;
	}

	/**
	 * Gets the organization ID
	 * @return String representing the organization ID
	 */
	public static String getOrgId() {
		return orgId;
	}

	/**
	 * Aggregates OS information
	 * @return Map object with OS information
	 */
	public static Map<String,Object> getOsInfo() {
		Map<String,Object> osInfo = new HashMap<>();
		osInfo.put("name","android");
		// SDK_INT is sent as a string, so API level 30 becomes "30".
		osInfo.put("version",Integer.toString(Build.VERSION.SDK_INT));
		return osInfo;
	}

	/**
	 * @return true if analytics should be reported
	 */
	public static boolean isEnabled() {
		if (instance == null) {
			return false;
		}
		return Meridian.getShared().shouldUseAnalytics();
	}

	/**
	 * Initialize our analytics tracker and optionally create additional trackers to send
	 * tracking data to.
	 * @param context Context object
	 */
	public static void init(Context context) {
		init(context, "UA-XXXXXXXX-X", null);
	}

	/**
	 * Initialize our analytics tracker and optionally create additional trackers to send
	 * tracking data to.
	 * @param context Context object
	 * @param trackerId An optional Google Analytics ID to track as.
	 * @param additionalTrackerIds Optional list of tracker refs to send hits to.
	 */
	public static void init(Context context, String trackerId, String[] additionalTrackerIds) {
		if (instance == null) {
			return;
		}
		if (instance.googleAnalytics == null) {
			instance.googleAnalytics = GoogleAnalytics.getInstance(context);
		}
		Tracker tracker = createTracker(trackerId);
		if (tracker != null) {
			// IP anonymization is set on every tracker this class creates, including those added
			// later.
			tracker.setAnonymizeIp(true);
			instance.trackers.add(tracker);
		} else {
			logger.w("Unable to initialize our Google Analytics tracker");
		}
		if (additionalTrackerIds != null) {
			for (String additionalTrackerId : additionalTrackerIds) {
				if (!Strings.isNullOrEmpty(additionalTrackerId)) {
					tracker = createTracker(additionalTrackerId);
					if (tracker != null) {
						tracker.setAnonymizeIp(true);
						instance.trackers.add(tracker);
						logger.d("Adding Google Analytics tracker for id %s", additionalTrackerId);
					} else {
						logger.w("Unable to initialize Google Analytics tracker for id %s", additionalTrackerId);
					}
				}
			}
		}
		AnalyticsBus.getInstance().register(instance);
	}

	/**
	 * KeenClient.initialize must run before postEvent and the other isInitialized checks let Keen
	 * events through. The default project set here is the one clearAllEvents reads handles from.
	 * flavor and deviceId feed the app name and anonymousId.
	 */
	public static void initKeen(final Context context) {
		if (instance == null) {
			return;
		}
		MeridianAnalytics.flavor = ConfigReader.getStringBuildConfig(context, "FLAVOR", "");
		keenClient = new AndroidKeenClientBuilder(context).withHttpHandler(new KeenHttpHandler()).build();
		deviceId = CampaignsService.getDeviceId(context);
		KeenClient.initialize(keenClient);
		keenClient.setDefaultProject(new KeenProject("fake_project_id", "fake_write_key", "fake_read_key"));
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
	}

	public static void logAnnotationTappedEvent(String screenName, String buttonType, String buttonText, List<String> actionTypes, List<String> actionTargets, String rootAnnotationId) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendAnnotationTappedEvent(screenName, buttonType, buttonText, actionTypes, actionTargets, rootAnnotationId);
	}

	public static void logCampaignEvent(String campaignName, String action, String cid, String payloadItemType, String payloadItemId, String payloadItemName, long timeSpent, String url) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendCampaignEvent(campaignName, action, cid, payloadItemType, payloadItemId, payloadItemName, timeSpent, url);
	}

	public static void logDirectionsEvent(String directionId, String directionType, float startNodeSortOrder, float endNodeSortOrder, float directionDistance, float directionDuration) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendDirectionsEvent(directionId, directionType, fromPlacemarkId, toPlacemarkId, startNodeSortOrder, endNodeSortOrder, directionDistance, directionDuration, fromMapId, toMapId);
	}

	/**
	 * This overload takes the map ids as parameters, which shadow the static fields. The placemark
	 * ids still come from the static fields.
	 */
	public static void logDirectionsEvent(String directionId, String directionType, float startNodeSortOrder,
										  float endNodeSortOrder, float directionDistance, float directionDuration, String fromMapId, String toMapId) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendDirectionsEvent(directionId, directionType, fromPlacemarkId, toPlacemarkId, startNodeSortOrder, endNodeSortOrder, directionDistance, directionDuration, fromMapId, toMapId);
	}

	/**
	 * Only checks whether analytics are enabled; heat map events are not reported.
	 *
	 * @param point pinch point
	 * @param interactionType type of the map interaction
	 */
	public static void logHeatMapsEvent(PointF point, String interactionType) {
		if (!isEnabled()) {
			return;
		}
	}

	public static void logLifeCycleEvent(String eventName, String nameAppFlow) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendLifecycleEvent(eventName, nameAppFlow, url);
	}

	public static void logLocationSharingEvent(String eventName, String label) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendLocationSharingEvent(eventName, label);
	}

	public static void logMapEvent(String mapId) {
		if (!isEnabled()) {
			return;
		}
		// The id is stored before getMapInfo reads it, so the view event carries the new id.
		MeridianAnalytics.setMapId(mapId);
		AnalyticsEventUtils.sendMapViewEvent(getMapInfo());
	}

	public static void logNotificationTappedEvent(String appBtn, String actionsBtn, String eventName) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendNotificationTappedEvent(appBtn, actionsBtn, eventName);
	}

	public static void logScreenEvent(String screenName) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendScreenViewEvent(screenName);
	}

	public static void logSearchEvent(String searchTerm) {
		if (!isEnabled()) {
			return;
		}
		AnalyticsEventUtils.sendSearchRequestedEvent(searchTerm);
	}

	public static void logUserEngagementEvent(String eventName, String label) {
		if (!isEnabled()) {
			return;
		}
		// Only these two event names are forwarded, and any other name is dropped.
		switch (eventName) {
			case "tile_pressed":
				AnalyticsEventUtils.sendTilePressedEvent(eventName, label);
				break;
			case "tabbar_pressed":
				AnalyticsEventUtils.sendTabBarPressedEvent(eventName, label);
				break;
			default:
				break;
		}
	}

	/**
	 * This method takes in two arrays, one for analytics trackers to add, and one for analytics trackers to remove. It will update
	 * our active trackers accordingly.
	 *
	 * @param addGoogleAnalyticsTrackers An array of Google Analytics tracker ids to add.
	 * @param removeGoogleAnalyticsTrackers An array of Google Analytics tracker ids to remove.
	 */
	public static void replaceActiveTrackers(String[] addGoogleAnalyticsTrackers, String[] removeGoogleAnalyticsTrackers) {
		if (Meridian.getShared() == null || !isEnabled()) {
			return;
		}
		if (addGoogleAnalyticsTrackers != null) {
			for (String additionalTrackerId : addGoogleAnalyticsTrackers) {
				if (getTrackerById(additionalTrackerId) == null) {
					Tracker tracker = createTracker(additionalTrackerId);
					if (tracker != null) {
						tracker.setAnonymizeIp(true);
						instance.trackers.add(tracker);
					} else {
						logger.w("Unable to initialize Google Analytics tracker for id %s", additionalTrackerId);
					}
				}
			}
		}
		if (removeGoogleAnalyticsTrackers != null) {
			for (String trackerId : removeGoogleAnalyticsTrackers) {
				Tracker tracker = getTrackerById(trackerId);
				if (tracker != null) {
					instance.trackers.remove(tracker);
				}
			}
		}
	}

	/**
	 * Sends a screen event to the Google Analytics trackers
	 * @param screenName Screen name
	 */
	@SuppressWarnings("WeakerAccess")
	public static void screen(String screenName) {
		if (!isEnabled()) {
			return;
		}
		ScreenEvent screenEvent = new ScreenEvent();
		screenEvent.screenName = screenName;
		postEvent(screenEvent);
	}

	/**
	 * Method to post the keen queued events in background.
	 */
	public static void sendQueueEventsAsync() {
		if (!KeenClient.isInitialized() || !isEnabled()) {
			return;
		}
		keenClient.sendQueuedEventsAsync();
	}

	/**
	 * Sets an access token for our analytics
	 * @param accessToken the access token
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setAccessToken(String accessToken) {
		if (!isEnabled()) {
			return;
		}
		MeridianAnalytics.accessToken = accessToken;
	}

	/**
	 * Requests an analytics access token when none is set, otherwise optionally sends the queued events
	 * @param sendQueuedEvents whether the queued events should be sent
	 */
	public static void setAccessTokenAndSendEvent(boolean sendQueuedEvents) {
		if (!isEnabled() || !KeenClient.isInitialized()) {
			return;
		}
		// A token is requested only when a location or org id is set and no token is held.
		// AccessTokenListener then sends the queue if asked. With no ids, or with a token already
		// held, the queue is sent directly when requested.
		if ((locationId != null || orgId != null) && Strings.isNullOrEmpty(accessToken)) {
			new AnalyticsAccessTokenRequest.Builder()
					.setLocationId(locationId)
					.setOrgId(orgId)
					.setListener(new AccessTokenListener(sendQueuedEvents))
					.setErrorListener(new AnalyticsErrorListener())
					.build()
					.sendRequest();
		} else if (sendQueuedEvents) {
			sendQueueEventsAsync();
		}
	}

	/**
	 * Sets the application name
	 * @param aAppName Application name
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setAppName(String aAppName) {
		// Like the other setters, the value is dropped, not deferred, while analytics is disabled.
		if (!isEnabled()) {
			return;
		}
		appName = aAppName;
	}

	/**
	 * Sets the application type
	 * @param aAppType Application type
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setAppType(String aAppType) {
		if (!isEnabled()) {
			return;
		}
		appType = aAppType;
	}

	/**
	 * Sets the application version
	 * @param aAppVersion Application version
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setAppVersion(String aAppVersion) {
		if (!isEnabled()) {
			return;
		}
		appVersion = aAppVersion;
	}

	/**
	 * Sets the current map (start point) id
	 * @param id Map Id
	 */
	public static void setFromMapId(String id) {
		if (!isEnabled()) {
			return;
		}
		fromMapId = id;
	}

	/**
	 * Sets the start point place mark id.
	 * @param id Placemark Id
	 */
	public static void setFromPlacemarkId(String id) {
		if (!isEnabled()) {
			return;
		}
		fromPlacemarkId = id;
	}

	/**
	 * Set current location id
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setLocationId(String locationId) {
		if (!isEnabled()) {
			return;
		}
		MeridianAnalytics.locationId = locationId;
	}

	/**
	 * Set current location name
	 */
	public static void setLocationName(String locName) {
		if (!isEnabled()) {
			return;
		}
		locationName = locName;
	}

	/**
	 * Sets the current map id
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setMapId(String id) {
		if (!isEnabled()) {
			return;
		}
		mapId = id;
	}

	/**
	 * Sets the namespace
	 * @param aNamespace Application namespace
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setNamespace(String aNamespace) {
		if (!isEnabled()) {
			return;
		}
		namespace = aNamespace;
	}

	/**
	 * Sets the organization ID
	 * @param organizationId String representing the organization ID
	 */
	public static void setOrgId(String organizationId) {
		if (!isEnabled()) {
			return;
		}
		orgId = organizationId;
	}

	/**
	 * Set current organization name
	 */
	public static void setOrgName(String orgName) {
		if (!isEnabled()) {
			return;
		}
		MeridianAnalytics.orgName = orgName;
	}

	/**
	 * Sets the SKU usage from the application
	 * @param _skuUsage Description of the application SKU
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setSKUUsage(String _skuUsage) {
		if (!isEnabled()) {
			return;
		}
		instance.skuUsage = _skuUsage;
	}
	/**
	 * Sets the destination map id
	 */
	public static void setToMapId(String id) {
		if (!isEnabled()) {
			return;
		}
		toMapId = id;
	}

	/**
	 * Sets the end point place mark id.
	 * @param id Placemark Id
	 */
	public static void setToPlacemarkId(String id) {
		if (!isEnabled()) {
			return;
		}
		toPlacemarkId = id;
	}

	public static void setUrl(String aurl) {
		if (!isEnabled()) {
			return;
		}
		url = aurl;
	}

	/**
	 * Sets the vertical reported to our analytics.
	 * @param _vertical The vertical setting.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void setVertical(String _vertical) {
		if (!isEnabled()) {
			return;
		}
		instance.vertical = _vertical;
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void on(CrashEvent evt) {
		if (!isEnabled()) {
			return;
		}
		for (Tracker tracker : instance.trackers) {
			HitBuilders.ExceptionBuilder eb = new HitBuilders.ExceptionBuilder();
			applyDimensions(eb);
			// Example: message "load failed" gives "load failed - " followed by the stack trace
			// text.
			String description = evt.message + " - " + Log.getStackTraceString(evt.throwable);
			eb.setDescription(description);
			tracker.send(eb.build());
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void on(EventEvent evt) {
		if (!isEnabled()) {
			return;
		}
		for (Tracker tracker : instance.trackers) {
			HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
					.setCategory(evt.category);
			if (!Strings.isNullOrEmpty(evt.action)) eb.setAction(evt.action);
			if (!Strings.isNullOrEmpty(evt.label)) eb.setLabel(evt.label);
			if (evt.value != null) eb.setValue(evt.value);
			applyDimensions(eb);
			tracker.send(eb.build());
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void on(ScreenEvent evt) {
		if (!isEnabled()) {
			return;
		}
		for (Tracker tracker : instance.trackers) {
			// The screen name stays set on the tracker, so later hits from it also carry it until
			// another screen event replaces it.
			tracker.setScreenName(evt.screenName);
			HitBuilders.HitBuilder hb = new HitBuilders.ScreenViewBuilder();
			applyDimensions(hb);
			tracker.send(hb.build());
		}
	}


	@SuppressWarnings("unused")
	@Subscribe
	public void on(KeenEvent evt) {
		if (!KeenClient.isInitialized() || !isEnabled()) {
			return;
		}
		// Queueing runs off the calling thread, one event after another, and the global
		// properties, the addons and their timestamp are built there at queue time.
		new QueueEventsTask().execute(evt);
	}

	public static class AnalyticsBus extends Bus {
		/**
		 * ThreadEnforcer.ANY lets events be posted from any thread. One shared bus serves the
		 * whole process.
		 */
		public static final AnalyticsBus instance = new AnalyticsBus(ThreadEnforcer.ANY);

		@SuppressWarnings("WeakerAccess")
		public AnalyticsBus(ThreadEnforcer threadEnforcer) {
			super(threadEnforcer);
		}

		public static AnalyticsBus getInstance() {
			return instance;
		}
	}

	public static class BaseEvent {}

	public static class CrashEvent extends BaseEvent {
		public String message;
		public Throwable throwable;

		@Override
		@SuppressWarnings("WeakerAccess")
		public String toString() {
			return "CrashEvent{" +
						   "message='" + message + '\'' +
						   ", th=" + throwable +
						   '}';
		}
	}

	public static class EventEvent extends BaseEvent {
		public String category;
		public String action;
		public String label;
		public Long value;

		@Override
		@SuppressWarnings("WeakerAccess")
		public String toString() {
			return "EventEvent{" +
						   "collection='" + category + '\'' +
						   ", action='" + action + '\'' +
						   ", label='" + label + '\'' +
						   ", value='" + value + '\'' +
						   '}';
		}
	}

	public static class KeenEvent extends BaseEvent {
		public String collection;
		public Map<String, Object> properties;
		public String timestamp;

		@Override
		@SuppressWarnings("WeakerAccess")
		public String toString() {
			return "KeenEvent{" +
						   "collection='" + collection + '\'' +
						   ", map='" + properties + '\'' +
						   '}';
		}
	}

	public static class ScreenEvent extends BaseEvent {
		public String screenName;

		@Override
		@SuppressWarnings("WeakerAccess")
		public String toString() {
			return "ScreenEvent{" +
						   "name='" + screenName + '\'' +
						   '}';
		}
	}

	/**
	 * Only the first event in params is queued, and on(KeenEvent) passes exactly one.
	 */
	public static class QueueEventsTask extends AsyncTask<KeenEvent, Void, Void> {

		@Override
		@SuppressWarnings("WeakerAccess")
		public Void doInBackground(KeenEvent... params){
			// Directions and heatmaps contexts are built without anonymousId, and every other
			// collection includes it. Global properties are set just before queueing, in the same
			// task, because the client holds only one set at a time.
			if (params[0].collection.equals(EventType.DIRECTIONS.getCollectionName())
					|| params[0].collection.equals(EventType.HEATMAPS.getCollectionName())) {
				setGlobalPropertiesWithoutAnonymousId(params[0].collection,params[0].timestamp);
			} else {
				setGlobalProperties(params[0].collection,params[0].timestamp);
			}
			getKeenClient().queueEvent(params[0].collection, params[0].properties, MeridianAnalytics.getAddons());
			return null;
		}
	}
}
