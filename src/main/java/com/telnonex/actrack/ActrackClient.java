/*
 * Connects the local activity database to a remote JSON service and keeps the two in step. A
 * client is built around a Database whose activity store must hold a server generator. The first
 * init call posts once and caches a Result whose initiatingDeviceId goes into every later
 * device-scoped request, so those calls throw IllegalStateException until init has run. Each call
 * pairs an anonymous RequestWriter with a ResponseReader and hands both to JsonServiceClient. The
 * inner ResultReader parses the common response shape, upserts downloaded slots and feeds the
 * summary listeners. Backup upload and restore page through the service in loops, and static
 * helpers handle account actions that need no instance.
 */
package com.telnonex.actrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.telnonex.actrack.JsonServiceClient.RequestWriter;
import com.telnonex.actrack.JsonServiceClient.ResponseReader;
import com.telnonex.band.Database;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.common.SleepStage;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;
import com.telnonex.core.threads.StoppableThread;
import com.telnonex.data.ActivityStore;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataExporter;
import com.telnonex.data.FullpowerDataImporter;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorCursor;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.MonitorSlot;
import com.telnonex.data.SleepSlot;
import com.telnonex.data.SlotType;
import com.telnonex.data.StoredItemType;
import com.telnonex.data.SummaryCache;
import com.telnonex.data.SyncState;
import com.telnonex.data.WeightSlot;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client class to implement how an application can talk to the Actrack HTTP server.
 *
 * {@link #init} has to be called before the other instance requests.
 */
public class ActrackClient {
    /**
     * Tag for the android.util.Log calls. The Logger2 instance below is a separate logger, and
     * both are used side by side throughout the class.
     */
    private static final String kMe = "ActrackClient";

    private static Logger2 log = Logger2.getLogger(ActrackClient.class);

    /**
     * Name of the private SharedPreferences file used for restore bookkeeping. Only
     * KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME is written to it, and that value is stored in seconds.
     */
    private static final String SHARED_PREFERENCES_NAME = "ActrackClientPrefs";
    private static final String KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME = "LAST_SYNC";
    private static final String GENERATOR_IDENTIFIER = "Server";
    private static final int GENERATOR_PLATFORM = 0;
    /**
     * HTTP transport shared by every instance request. Its timeouts come from actrackConfig in the
     * constructor and can later be changed through withConnectTimeout and withReadTimeout, which
     * affects all later calls on this client.
     */
    private final JsonServiceClient client;
    private final String uuid;
    private final int priority;
    private final String notificationToken;
    /**
     * Kept for JsonRequestWriter, which reads slots from it when building init and upload bodies;
     * activityStore below is the same database seen through DatabaseImpl.astore().
     */
    private final Database database;
    private final ActivityStore activityStore;
    private final String userDisplayName;
    private final String userFirstName;
    private final String userLastName;
    private final long userModifiedTime;
    /**
     * Response of the first init call, or null before it. Device-scoped requests read
     * initiatingDeviceId from it. Once it is set, init never posts again, so it is effectively
     * write-once for the life of this client.
     */
    private Result initResult;
    /**
     * The store's SERVER generator. Every slot parsed from a response is tagged with its dbid, and
     * download and webui record their last sync time on it after a 200 response.
     */
    private final Generator generator;
    /**
     * Number of days before today's local midnight at which the download and webui windows start.
     * It is read when the request body is written, not when it is set.
     */
    private             int syncDays = 30;
    private final ServerConfig actrackConfig;
    /**
     * Server clock in milliseconds, as last seen by any ResultReader in a currentServerTimeMs or
     * currentServerTimeGmtMs field. It is 0 until such a field arrives. download and webui divide
     * it by 1000 to get the generator's last sync time.
     */
    private long lastCurrentServerTime;
    /**
     * Slot kinds this client uploads and accepts from downloads. SLEEP is not in the default set,
     * so sleep slots are skipped until withSlotTypes adds it.
     */
    private EnumSet<SlotType> slotTypes = EnumSet.of(SlotType.MONITOR, SlotType.WEIGHT);

    /**
     * Shared ResultReader with no slot or summary listener, used by every call that only needs the
     * parsed Result back.
     */
    private final ResponseReader<Result> responseReader;

    /**
     * Immutable profile built by readUser. Absent numbers stay 0, absent strings stay null, and
     * notifySettings is always filled, using defaults for any notify keys the response leaves out.
     */
    public static class User {
        public final long birthYearGmtSecs;
        public final String displayName;
        public final String firstName;
        public final String lastName;
        public final long firstLoginTimeGmtSecs;
        public final double heightMeters;
        public final boolean isFemale;
        public final String locale;
        public final String teamName;
        public final String timezone;
        public final long updateTimestampSecs;
        public final double weightKgs;
        public final NotifySettings notifySettings;

        @Override
        public String toString() {
            // birthYearGmtSecs is multiplied by 1000 because Date takes milliseconds. displayName,
            // locale, timezone and the notify settings are not included in the text.
            return "User fn=" + firstName + " ln=" + lastName + " ht=" + heightMeters + " female=" + isFemale + " team=" + teamName +
                    " weight=" + weightKgs + " dob=" + new Date(birthYearGmtSecs * 1000L);
        }

        public User(long birthYearGmtSecs, String displayName, String firstName, String lastName, long firstLoginTimeGmtSecs,
                double heightMeters, boolean isFemale, String locale, String teamName, String timezone, long updateTimestampSecs,
                double weightKgs, NotifySettings notifySettings) {
            this.birthYearGmtSecs = birthYearGmtSecs;
            this.displayName = displayName;
            this.firstName = firstName;
            this.lastName = lastName;
            this.firstLoginTimeGmtSecs = firstLoginTimeGmtSecs;
            this.heightMeters = heightMeters;
            this.isFemale = isFemale;
            this.locale = locale;
            this.teamName = teamName;
            this.timezone = timezone;
            this.updateTimestampSecs = updateTimestampSecs;
            this.weightKgs = weightKgs;
            this.notifySettings = notifySettings;
        }
    }

    /**
     * One row of a leaderboard list, filled by readLeaderboardEntry. Fields whose keys are missing
     * from the entry stay 0, null or false.
     */
    public static class LeaderboardEntry {
        public final long userOrTeamId;
        public final String displayName;
        public final String firstName;
        public final String lastName;
        public final String imageKey;
        public final long sumStars;
        public final long sumSteps;
        public final long averageStars;
        public final long averageSteps;
        public final long memberCount;
        public final long rank;
        public final boolean self;

        public LeaderboardEntry(long userOrTeamId, String displayName, String firstName, String lastName,
                String imageKey, long sumStars, long sumSteps, long averageStars, long averageSteps,
                long memberCount, long rank, boolean self) {
            this.userOrTeamId = userOrTeamId;
            this.displayName = displayName;
            this.firstName = firstName;
            this.lastName = lastName;
            this.imageKey = imageKey;
            this.sumStars = sumStars;
            this.sumSteps = sumSteps;
            this.averageStars = averageStars;
            this.averageSteps = averageSteps;
            this.memberCount = memberCount;
            this.rank = rank;
            this.self = self;
        }
    }

    /**
     * Each of the three arrays stays null when its key is absent from the leaders object. It is an
     * empty array when the key is present but holds no webUiClientLeaderboardEntries.
     */
    public static class Leaders {
        public final String startDay;
        public final String endDay;
        public final LeaderboardEntry[] teamLeaders;
        public final LeaderboardEntry[] individualLeaders;
        public final LeaderboardEntry[] teamMembers;
        public final long totalTeams;
        public final long totalIndividuals;

        public Leaders(String startDay, String endDay, LeaderboardEntry[] teamLeaders,
                LeaderboardEntry[] individualLeaders, LeaderboardEntry[] teamMembers,
                long totalTeams, long totalIndividuals) {
            this.startDay = startDay;
            this.endDay = endDay;
            this.teamLeaders = teamLeaders;
            this.individualLeaders = individualLeaders;
            this.teamMembers = teamMembers;
            this.totalTeams = totalTeams;
            this.totalIndividuals = totalIndividuals;
        }
    }

    /**
     * Common outcome of most calls. httpResponseCode is the HTTP status, while statusCode,
     * internalCode and description come from the JSON body. Readers that build a Result outside
     * ResultReader leave the arrays, user, leaders and time fields at 0 or null, so callers must
     * null-check goal and device in those cases.
     */
    public static class Result {
        public final int httpResponseCode;
        public final int statusCode;
        public final String internalCode;
        public final String description;
        public final long initiatingDeviceId;
        public final long currentServerTime;
        public final int slotCount;
        public final ClientGoal[] goal;
        public final ClientDevice[] device;
        public final User user;
        public final long oldestSlotTime;
        public final long newestSlotTime;
        public final String paginationToken;

        public final String domainImageUrl;
        public final String splashImageUrl;
        public final Leaders leaders;
        public final String authorizationToken;

        Result(int httpResponseCode, int statusCode, String internalCode, String description,
                long initiatingDeviceId, long currentServerTime, int slotCount, ClientGoal[] goal,
                ClientDevice[] device, User user, long oldestSlotTime, long newestSlotTime,
                String paginationToken, String domainImageUrl, String splashImageUrl,
                Leaders leaders, String authorizationToken) {
            this.httpResponseCode = httpResponseCode;
            this.statusCode = statusCode;
            this.internalCode = internalCode;
            this.description = description;
            this.initiatingDeviceId = initiatingDeviceId;
            this.currentServerTime = currentServerTime;
            this.slotCount = slotCount;
            this.goal = goal;
            this.device = device;
            this.user = user;
            this.oldestSlotTime = oldestSlotTime;
            this.newestSlotTime = newestSlotTime;
            this.paginationToken = paginationToken;
            this.domainImageUrl = domainImageUrl;
            this.splashImageUrl = splashImageUrl;
            this.leaders = leaders;
            this.authorizationToken = authorizationToken;
        }

        @Override
        public String toString() {
            return "ActrackClient.Result httpCode=" + httpResponseCode + " internalCode=" + internalCode +
                    " desc=" + description + " user=" + user + " domainImageURL=" + domainImageUrl;
        }

        /**
         * Looks only at the HTTP status. A 200 response whose body carries statusCode 401 does not
         * count as an auth failure.
         */
        public boolean isAuthFailed() {
            return httpResponseCode == 401;
        }

        /**
         * @return true only if this was a 401 with internalCode "PASSWORD"
         */
        public boolean isAuthUpdatePassword() {
            return httpResponseCode == 401 && "PASSWORD".equals(internalCode);
        }

        /**
         * Passes when either field equals SUCCESS, and neither status code is consulted. For
         * example, internalCode null with description SUCCESS passes.
         */
        public boolean isSuccess() {
            return "SUCCESS".equals(internalCode) || "SUCCESS".equals(description);
        }

        /**
         * Only set through the package-private chained setter below. The userCreate response
         * reader uses it to flag the FAIL0003 reply.
         */
        private boolean userExists = false;

        Result userExists(boolean userExists) {
            this.userExists = userExists;
            return this;
        }

        /**
         * Needs both the flag and a body statusCode of 400. When reuseExistingUser turns FAIL0003
         * into a success, the flag is never set, so this stays false.
         */
        public boolean userExists() {
            return statusCode == 400 && userExists;
        }
    }

    /**
     * Start and end are seconds. readUser defaults them to 28,800 (8 * 3600) and 61,200 (17 *
     * 3600) when the user object omits them. The two opt-in flags are boxed so that null can mean
     * no string value arrived.
     */
    public static class NotifySettings {
        public final long notifyStartTimeSecs;
        public final long notifyEndTimeSecs;
        public final boolean notifyMultipleAvailable;
        public final boolean notifyMotivationAlert;
        public final boolean notifyStarEarned;
        public final boolean notifySounds;
        public final boolean notifyNeedToSync;
        public final Boolean primaryOptInFlag;
        public final Boolean thirdPartyOptInFlag;


        @Override
        public String toString() {
            // The two opt-in flags are not included in this text.
            return String.format("start:%d, end:%d, Multi:%s, Motivation:%s, StarEarned:%s, Sounds:%s, NeedToSync:%s",
                    notifyStartTimeSecs, notifyEndTimeSecs, notifyMultipleAvailable,
                    notifyMotivationAlert, notifyStarEarned, notifySounds, notifyNeedToSync);
        }

        /**
         * Form for callers without opt-in data. It delegates with both opt-in flags set to null.
         */
        public NotifySettings(long notifyStartTimeSecs, long notifyEndTimeSecs,
                              boolean notifyMultipleAvailable, boolean notifyMotivationAlert,
                              boolean notifyStarEarned, boolean notifySounds, boolean notifyNeedToSync) {
            this(notifyStartTimeSecs, notifyEndTimeSecs, notifyMultipleAvailable,
                    notifyMotivationAlert, notifyStarEarned, notifySounds, notifyNeedToSync, null, null);
        }

        public NotifySettings(long notifyStartTimeSecs, long notifyEndTimeSecs,
                              boolean notifyMultipleAvailable, boolean notifyMotivationAlert,
                              boolean notifyStarEarned, boolean notifySounds, boolean notifyNeedToSync,
                              Boolean primaryOptInFlag, Boolean thirdPartyOptInFlag) {
            this.notifyStartTimeSecs = notifyStartTimeSecs;
            this.notifyEndTimeSecs = notifyEndTimeSecs;
            this.notifyMultipleAvailable = notifyMultipleAvailable;
            this.notifyMotivationAlert = notifyMotivationAlert;
            this.notifyStarEarned = notifyStarEarned;
            this.notifySounds = notifySounds;
            this.notifyNeedToSync = notifyNeedToSync;
            this.primaryOptInFlag = primaryOptInFlag;
            this.thirdPartyOptInFlag = thirdPartyOptInFlag;
        }
    }

    /**
     * Device record that is sent to init and parsed back by readClientDevice. In that reader,
     * lastActivityUpdate and lastActivitySlot come from the lastMoveUpdateGmtSecs and
     * lastMoveSlotGmtSecs keys, and lastStepsFetched comes from updateTimeGmtSecs.
     */
    public static class ClientDevice {
        public final long deviceId;
        public final String manufacturer;
        public final String model;
        public final String serialNumber;
        public final String deviceNotificationToken;
        public final String token;
        public final String tokenScope;
        public final String tokenSecret;
        public final String status;
        public final long priority;
        public final long hardwareVersion;
        public final String providerId;
        public final long lastActivityUpdate;
        public final long lastActivitySlot;
        public final String uuid;
        public final long lastStepsFetched;

        public ClientDevice( long deviceId, String manufacturer, String model, String serialNumber,
                String deviceNotificationToken, String token, String tokenScope, String tokenSecret,
                String status, long priority, long hardwareVersion, String providerId,
                long lastActivityUpdate, long lastActivitySlot, long lastStepsFetched, String uuid) {
            this.deviceId = deviceId;
            this.manufacturer = manufacturer;
            this.model = model;
            this.serialNumber = serialNumber;
            this.deviceNotificationToken = deviceNotificationToken;
            this.token = token;
            this.tokenScope = tokenScope;
            this.tokenSecret = tokenSecret;
            this.status = status;
            this.priority = priority;
            this.hardwareVersion = hardwareVersion;
            this.providerId = providerId;
            this.lastActivityUpdate = lastActivityUpdate;
            this.lastActivitySlot = lastActivitySlot;
            this.uuid = uuid;
            this.lastStepsFetched = lastStepsFetched;
        }
        /**
         * Builds a device to send. deviceId, hardwareVersion, the three time fields and
         * deviceNotificationToken are fields only readClientDevice fills from a response, so here
         * they are left at 0 or null.
         */
        public ClientDevice(String manufacturer, String model, String serialNumber, long priority,
                String token, String tokenScope, String tokenSecret, String uuid, String providerId,
                String status) {
            super();
            this.deviceId = 0;
            this.manufacturer = manufacturer;
            this.model = model;
            this.serialNumber = serialNumber;
            this.deviceNotificationToken = null;
            this.token = token;
            this.tokenScope = tokenScope;
            this.tokenSecret = tokenSecret;
            this.status = status;
            this.priority = priority;
            this.hardwareVersion = 0;
            this.providerId = providerId;
            this.lastActivityUpdate = 0;
            this.lastActivitySlot = 0;
            this.lastStepsFetched = 0;
            this.uuid = uuid;
        }
    }

    /**
     * One goal rule from a response's clientGoals array. Absent counts stay 0 and absent strings
     * stay null.
     */
    public static class ClientGoal {
        public final String goalname;
        public final int goalcount;
        public final String rulestattype;
        public final String ruleaction;
        public final int ruleamount;
        public final int ruletimeframe;
        public final int ruledelay;
        public final int stars;
        public final String goalClassName;
        public final long nextEligibleActivitySecs;

        public ClientGoal(String goalname, int goalcount, String rulestattype, String ruleaction,
                int ruleamount, int ruletimeframe, int ruledelay, int stars,
                String goalClassName, long nextEligibleActivitySecs) {
            this.goalname = goalname;
            this.goalcount = goalcount;
            this.rulestattype = rulestattype;
            this.ruleaction = ruleaction;
            this.ruleamount = ruleamount;
            this.ruletimeframe = ruletimeframe;
            this.ruledelay = ruledelay;
            this.stars = stars;
            this.goalClassName = goalClassName;
            this.nextEligibleActivitySecs = nextEligibleActivitySecs;
        }
    }

    /**
     * Per-goal entry of a daily summary. readSummaryDailyGoal builds it and readSummaryDaily
     * passes it to WebuiSummaryListener.onSummaryDownloaded in an array.
     */
    public static class GoalSummary {
        public final String goalName;
        public final long lastGoalSuccessTimeGmtSecs;
        public final int stars;
        public final boolean goalMet;
        public final int goalCount;
        public final int measuredCount;

        public GoalSummary(String goalName, long lastGoalSuccessTimeGmtSecs, int stars,
                boolean goalMet, int goalCount, int measuredCount) {
            this.goalName = goalName;
            this.lastGoalSuccessTimeGmtSecs = lastGoalSuccessTimeGmtSecs;
            this.stars = stars;
            this.goalMet = goalMet;
            this.goalCount = goalCount;
            this.measuredCount = measuredCount;
        }
    }

    /**
     * Construct an Actrack client.
     */
    public ActrackClient(String uuid, int priority,
            String notificationToken, Database database,
            String userDisplayName, String userFirstName, String userLastName, long userModifiedTime,
            String clientName, String clientVersion, ServerConfig actrackConfig) throws UnsupportedEncodingException {
        // Built first so the shared reader exists before any request. It is an inner instance, so
        // it reads slotTypes, generator and activityStore from this client when it parses, not
        // when it is built.
        this.responseReader = new ResultReader(null, null);
        this.uuid = uuid;
        this.priority = priority;
        this.notificationToken = notificationToken;
        this.database = database;
        // This cast ties the client to DatabaseImpl. Any other Database implementation throws
        // ClassCastException here, before any other field is set.
        this.activityStore = (((DatabaseImpl)database).astore());
        this.userDisplayName = userDisplayName;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.userModifiedTime = userModifiedTime;
        // Timeouts start from the config. The with methods can override them afterwards on the
        // same JsonServiceClient.
        this.client = new JsonServiceClient(clientName, clientVersion)
            .setConnectTimeout(actrackConfig.getConnectTimeout())
            .setReadTimeout(actrackConfig.getReadTimeout());
        this.actrackConfig = actrackConfig;

        // Downloaded slots are attributed to this generator and its sync time is persisted after
        // downloads, so construction fails with AssertionError when the store has no SERVER
        // generator.
        Generator generator = activityStore.genStore().getFirstOfType(GeneratorType.SERVER);
        if (generator == null) {
            throw new AssertionError("There is no server generator in the database which" +
                    " is odd since it is put in there unconditionally on create.");
        }
        this.generator = generator;
        Log.d(kMe, "generator:dbid=" + generator.dbid());
    }

    /**
     * How many days back the app requests when syncing.
     *
     * @param syncDays may be zero for today, or more to get older activities.
     */
    public ActrackClient withSyncDays(int syncDays) {
        // 0 starts the download and webui windows at today's local midnight; 30 starts them at
        // midnight thirty days earlier. Returns this so it can be chained with the other with
        // methods.
        this.syncDays = syncDays;
        return this;
    }

    /**
     * Changes the shared transport, so the new value applies to every later request from this
     * client.
     */
    public ActrackClient withConnectTimeout(int connectTimeoutMs) {
        client.setConnectTimeout(connectTimeoutMs);
        return this;
    }

    public ActrackClient withReadTimeout(int readTimeoutMs) {
        client.setReadTimeout(readTimeoutMs);
        return this;
    }

    /**
     * Optional.
     *
     * @param allowInvalidCert if true, server certificate validation is bypassed;
     *      WARNING: this allows MITM attacks, so should only be used for testing against
     *      a dev server.
     */
    public ActrackClient withAllowInvalidCert(boolean allowInvalidCert) {
        // Forwards the flag to JsonServiceClient; its effect is decided there.
        client.setAllowInvalidCert(allowInvalidCert);
        return this;
    }

    /**
     * Replaces the set rather than adding to it. Calling with no arguments leaves it empty, so
     * uploadDay finds nothing to send and ResultReader stores no slots.
     */
    public ActrackClient withSlotTypes(SlotType... types) {
        slotTypes.clear();
        for (SlotType type : types) {
            slotTypes.add(type);
        }
        return this;
    }

    /**
     * Reads a value that must be a JSON string or null. null is consumed with skipValue and
     * returned as Java null. Any other token, including a number or boolean, throws
     * AssertionError.
     */
    private static String nextString(JsonReader reader) throws IOException {
        String result;
        switch (reader.peek()) {
        case STRING:
            result = reader.nextString();
            break;

        case NULL:
            reader.skipValue();
            result = null;
            break;

        default:
            throw new AssertionError();
        }
        return result;
    }

    /**
     * Shorthand for init with updateClientUserInfo false, provider id MuvAPI and no notify
     * settings.
     */
    public Result init(final ClientDevice[] devices, final Map<String, String> thirdPartyTokens, final boolean fetchForExternalDevices) throws IOException, InterruptedException {
        return init(devices, thirdPartyTokens, fetchForExternalDevices, false, "MuvAPI");
    }

    /**
     * Same as the previous overload but lets the caller choose updateClientUserInfo; the provider
     * stays MuvAPI.
     */
    public Result init(final ClientDevice[] devices, final Map<String, String> thirdPartyTokens, final boolean fetchForExternalDevices,
            final boolean updateClientUserInfo) throws IOException, InterruptedException {
        return init(devices, thirdPartyTokens, fetchForExternalDevices, updateClientUserInfo, "MuvAPI");
    }

    /**
     * Passes null notify settings on to the full overload.
     */
    public Result init(final ClientDevice[] devices, final Map<String, String> thirdPartyTokens, final boolean fetchForExternalDevices,
            final boolean updateClientUserInfo, String providerId) throws IOException, InterruptedException {
        return init(devices, thirdPartyTokens, fetchForExternalDevices, updateClientUserInfo, providerId, null);
    }

    /**
     * Registers the devices and user with the server and returns the parsed Result through the
     * shared responseReader. The cached Result supplies initiatingDeviceId to every later
     * device-scoped call.
     */
    public Result init(final ClientDevice[] devices, final Map<String, String> thirdPartyTokens, final boolean fetchForExternalDevices,
                       final boolean updateClientUserInfo, String providerId, final NotifySettings notifySettings) throws IOException, InterruptedException {

        Log.d("problem", "ActrackClient, init function, providerID: " + providerId);

        // Posts only while nothing is cached. Later calls return the first Result whatever
        // arguments they pass, even if that first Result reports a failure, because initResult is
        // never cleared.
        if (initResult == null) {
            initResult = client.post(actrackConfig.getInitURL(), new RequestWriter() {

                @Override
                public void write(JsonWriter writer) throws IOException {
                    log.debug("displayName:%s, first:%s, last:%s", userDisplayName, userFirstName, userLastName);
                    Log.d("problem", "ActrackClient, init function, displayName: " +
                            userDisplayName + ", first: " + userFirstName + ", last: " + userLastName);
                    // The body combines this client's constructor fields (uuid, priority,
                    // notification token, user names and modified time, database) with this call's
                    // devices, tokens and flags.
                    JsonRequestWriter.writeInitRequest(writer, uuid, priority, notificationToken,
                            thirdPartyTokens, userDisplayName, userFirstName, userLastName, userModifiedTime,
                            database,
                            devices, fetchForExternalDevices, updateClientUserInfo, providerId, notifySettings);
                }

                // Every RequestWriter in this class returns null here; none adds headers of its
                // own.
                @Override
                public Map<String, List<String>> getHeaders() {
                    return null;
                }

            }, responseReader);

        }

        return initResult;
    }

    /**
     * Posts one local day's slots of the types in slotTypes. It returns null without contacting
     * the server when hasSlots finds nothing, so a null result means there was nothing to send,
     * not that the request failed.
     */
    public Result uploadDay(int year, int month, int day) throws IOException, InterruptedException {
        if (initResult == null) {
            log.error("initResult was not called, so uploadDay cannot run");
            throw new IllegalStateException("ActrackClient: init not called");
        }
        if(!JsonRequestWriter.hasSlots(database, year, month, day, slotTypes)) {
            log.debug("No slots to upload");
            return null;
        }

        return client.post(actrackConfig.getUploadURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                // year, month and day are passed through unchanged to select the day, together
                // with the current slotTypes set.
                JsonRequestWriter.writeUploadRequest(writer, initResult.initiatingDeviceId,
                        database, year, month, day, slotTypes);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

        }, responseReader);
    }

    /**
     * Used by uploadBackup. remainingCountToBeUploaded is called before each batch, an onError
     * variant is called when a batch fails or an exception escapes, and onFinished is called from
     * a finally block, so it always comes last.
     */
    public interface UploadListener {
        /**
         * Called before each upload batch with the number of records still to be uploaded.
         */
        void remainingCountToBeUploaded(int remainingCount);
        /**
         * Unrecoverable error, sorry.
         */
        void onError(Exception e);
        /**
         * Called if we got a response but with an error.
         */
        void onError(int httpResponseCode, String internalCode, String description);
        /**
         * This is the catch-all final exit.
         */
        void onFinished();
    }

    /**
     * Uses the process-wide context from AppContext, so the static helpers work without an
     * instance. MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getPrefs() {
        return AppContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Resets the backup state by marking all objects as "not exported".
     */
    public void resetBackupState() {
        // Marks everything in this client's store as not exported, so the next uploadBackup starts
        // again from the full set.
        DataExporter.resetExportables(activityStore);
    }

    /** Resets the backup state by marking all objects as "not exported".
     */
    public static void resetBackupStateStatic() {
        // Does the same work as resetBackupState, but through the Database.database() singleton
        // cast to DatabaseImpl, so it needs no client.
        DataExporter.resetExportables(((DatabaseImpl)Database.database()).astore());
    }

    /**
     * Reset the backup status. This is what you do when you
     * want the user to go back to step 1 of trying a restore.
     *
     * This clears the last server sync time, removes the stored
     * restore time and marks all objects as "not exported".
     */
    public static void clearBackupRestoreStatus() {
        // Clears the importer's stored server sync time and the saved restore time first, then
        // resets the exportables. commit writes synchronously, and its boolean result is ignored.
        FullpowerDataImporter.clearLastServerSyncTimeSecs(((DatabaseImpl)Database.database()).astore());
        getPrefs().edit().remove(KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME).commit();
        resetBackupStateStatic();
    }

    /**
     * Just reset the backup status.
     */
    public static void clearBackupRestoreStatusLite() {
        // Removes only the saved restore time. The next restoreBackup(listener) then reads 0 from
        // the preferences, while export flags and the importer's stored time are left alone.
        getPrefs().edit().remove(KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME).commit();
    }

    /**
     * Upload the backup to the server.
     */
    public void uploadBackup(UploadListener uploadListener) {
        // Uses batches of 5,000 records per post.
        uploadBackup(uploadListener, 5000);
    }

    /**
     * Upload the backup to the server. This may involve multiple calls
     * of the backup API to actually upload all the data.
     *
     * This method blocks, and so makes a good candidate for an IntentService.
     *
     * @param uploadListener a callback for error and finished events
     * @param maxRecordsPerBatch records sent per upload call
     */
    public void uploadBackup(UploadListener uploadListener, final int maxRecordsPerBatch) {
        // Runs batches until the exporter reports finished, a batch's body statusCode is not 200,
        // or an exception is thrown. The listener may be null, in which case every callback is
        // skipped.
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        try {
            // When JSON export is disabled in the store, nothing is posted, but onFinished still
            // runs from the finally block.
            if(activityStore.jsonExportEnabled()) {
                // One-element array lets the anonymous writer hand back the exporter it used,
                // since captured locals must be effectively final. It is cleared before each post
                // so markAsHandled only ever acts on this batch's exporter.
                final DataExporter[] exportHolder = new DataExporter[1];
                do {
                    // Counted afresh before every batch, so the listener sees the number shrink.
                    // With 12,000 pending records and batches of 5,000 that each export the full
                    // limit, it sees 12,000, then 7,000, then 2,000.
                    int count = DataExporter.exportDataCount(activityStore);
                    if(uploadListener != null) {
                        uploadListener.remainingCountToBeUploaded(count);
                    }
                    Log.d(kMe, "uploadBackup:count=" + count);
                    exportHolder[0] = null;
                    // Checkpoint before each post. Anything it throws is caught below and reported
                    // through onError(e).
                    StoppableThread.checkCurrentThread();
                    Result result = client.post(actrackConfig.getExportURL(), new RequestWriter() {

                        @Override
                        public void write(JsonWriter writer)
                                        throws IOException, InterruptedException {
                            // The exporter writes at most maxRecordsPerBatch records into this
                            // body and is kept so that exactly those records can be marked
                            // afterwards.
                            exportHolder[0] = JsonRequestWriter.writeUploadChronosRequest(writer,
                                    initResult.initiatingDeviceId, activityStore, maxRecordsPerBatch);
                        }

                        @Override
                        public Map<String, List<String>> getHeaders() {
                            return null;
                        }

                    }, responseReader);
                    // Only the body's statusCode is checked here. Any value other than 200 reports
                    // the error and stops the loop, and this batch is never marked handled.
                    if(result.statusCode != 200) {
                        if(uploadListener != null) {
                            uploadListener.onError(result.httpResponseCode, result.internalCode, result.description);
                        }
                        break;
                    }
                    // Marking happens only after a 200 body, so a batch the server rejected stays
                    // pending for the next call. The loop stops once the exporter says it has
                    // nothing more to send.
                    exportHolder[0].markAsHandled();
                    if(exportHolder[0].finished()) {
                        break;
                    }
                    StoppableThread.checkCurrentThread();
                }
                while(true);
            }
        } catch (Exception e) {
            // Any exception is logged and reported through onError(e). The finally block still
            // calls onFinished afterwards.
            log.error("", e);
            if(uploadListener != null) {
                uploadListener.onError(e);
            }
        } finally {
            // Reached on every path, so onFinished is the last callback a listener receives from
            // this call.
            if(uploadListener != null) {
                Log.d("problem", "ActrackClient, uploadBackup funtion, finally");
                uploadListener.onFinished();
            }
        }
    }

    /**
     * Restore progress notification callbacks.
     */
    public interface RestoreListener {
        /**
         * Progress reporting.
         *
         * @param page the current page
         * @param limit records-per-page
         */
        void onRestoreProgress(int page, int limit);
        /**
         * Called if we got a response but with an error.
         */
        void onError(int httpResponseCode, String internalCode, String description);
        /**
         * Unrecoverable error, sorry.
         */
        void onError(Exception e);
        /**
         * This is the catch-all final exit.
         */
        void onFinished();
    }

    /**
     * Mutable state shared by each restore page's writer and reader, and carried across pages. The
     * codes are reset before every post, paginationToken moves from one response into the next
     * request, and serverRestoreStartTimeMs keeps the first time it was set.
     */
    private class RestoreResult {
        int httpResponseCode;
        int statusCode;
        String internalCode;
        String description;
        String paginationToken;
        long serverRestoreStartTimeMs;

    }

    /**
     * Restore the database, starting from the last stored restore time.
     *
     * @param restoreListener for progress on restore
     */
    public void restoreBackup(RestoreListener restoreListener) {
        // 0 is used when nothing has been stored yet, for example after
        // clearBackupRestoreStatusLite.
        long lastServerSyncTimeSecs = getPrefs().getLong(KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME, 0L);
        Log.d(kMe, "restoreBackup:lastServerSyncTimeSecs=" + new Date(1000L * lastServerSyncTimeSecs));

        Log.d("problem", "AtrackClient, restoreBackup function");
        restoreBackup(restoreListener, lastServerSyncTimeSecs);
    }

    /**
     *
     * @param restoreListener for progress on restore
     * @param lastServerSyncTimeSecs also to get this behavior use {@link #clearBackupRestoreStatusLite()}
     */
    public void restoreBackup(RestoreListener restoreListener,
            final long lastServerSyncTimeSecs) {
        // Pages through the download URL, importing each page's chronosData into the store as it
        // streams in. It reports progress per successful page and saves the restore start time
        // once the last page arrives. The listener may be null.
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        try {
            final RestoreResult result = new RestoreResult();
            // Page size kept in an array so the loop can raise it while the writer reads it. The
            // first request asks for 100 records and every later one for 10,000.
            final int[] resultLimitSize = new int[1];
            resultLimitSize[0] = 100;
            // Logs every progress report from the importer and adds a stop checkpoint between
            // imported items.
            FullpowerDataImporter.ImportListener listener = new FullpowerDataImporter.ImportListener() {

                @Override
                public void
                importProgress(StoredItemType itemType, int totalCount, int count) throws InterruptedException {
                    Log.d(kMe, "restoreBackup:progress:type=" + itemType + "," + count + "/" + totalCount);
                    StoppableThread.checkCurrentThread();
                }

                @Override
                public void
                importProgress(FullpowerDataImporter.ImportSection section, int totalCount, int count) throws InterruptedException {
                    Log.d(kMe, "restoreBackup:progress:section=" + section + "," +
                            count + "/" + totalCount);
                    StoppableThread.checkCurrentThread();
                }

                @Override
                public void
                importProgress(StoredItemType itemType, SlotType slotType, int totalCount, int count) throws InterruptedException {
                    Log.d(kMe, "restoreBackup:progress:type=" + itemType + ",slotType=" + slotType + "," + count + "/" + totalCount);
                    StoppableThread.checkCurrentThread();
                }

            };
            // Page index passed to onRestoreProgress; it starts at 0.
            int iteration = 0;
            do {
                StoppableThread.checkCurrentThread();

                // The same RestoreResult serves every page, so these fields are reset before each
                // post. httpResponseCode starts at 200 and only the reader's onError changes it.
                result.httpResponseCode = 200;
                result.statusCode = 0;
                result.internalCode = null;
                result.description = null;
                client.post(actrackConfig.getDownloadURL(), new RequestWriter() {

                    @Override
                    public void write(JsonWriter writer) throws IOException, InterruptedException {
                        // lastServerSyncTimeSecs is the same for every page; only the limit and
                        // the pagination token change from one request to the next.
                        JsonRequestWriter.writeFetchChronosRequest(writer,
                                initResult.initiatingDeviceId,
                                lastServerSyncTimeSecs,
                                resultLimitSize[0],
                                result.paginationToken);
                        // Cleared as soon as it has been written. A response that carries no
                        // paginationToken therefore leaves it null, which ends the loop.
                        result.paginationToken = null;
                    }

                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                }, new ResponseReader<Void>() {

                    @Override
                    public Void read(JsonReader reader) throws IOException, InterruptedException {
                        reader.beginObject();
                        // Falls back to the device clock when the page has no currentServerTimeMs.
                        long serverTimeMs = System.currentTimeMillis();
                        FullpowerDataImporter.ImportContext importContext = null;
                        while (reader.hasNext()) {
                            StoppableThread.checkCurrentThread();
                            String nextName = reader.nextName();
                            // Envelope keys other than description, internalCode, statusCode,
                            // currentServerTimeMs, paginationToken and chronosData are read past
                            // without being kept.
                            if ("version".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if("description".equals(nextName)) {
                                result.description = nextString(reader);
                            }
                            else if("id".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if("initiatingDeviceId".equals(nextName)) {
                                Log.d("problem", "ActrackClient, restoreBackup function, initiatingDeviceId, " +
                                        "url: " + actrackConfig.getDownloadURL());
                                reader.skipValue();
                            }
                            else if ("internalCode".equals(nextName)) {
                                result.internalCode = nextString(reader);
                            }
                            else if ("requestId".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("statusCode".equals(nextName)) {
                                result.statusCode = reader.nextInt();
                            }
                            else if ("clientDevices".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("clientGoals".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("clientSlotList".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("clientUser".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("currentServerTimeMs".equals(nextName)) {
                                serverTimeMs = reader.nextLong();
                                // Set only while still 0, so it holds the first page's server time
                                // across all pages. The value saved at the end is that first time,
                                // not the last page's.
                                if(result.serverRestoreStartTimeMs == 0) {
                                    result.serverRestoreStartTimeMs = serverTimeMs;
                                }
                            }
                            else if ("domainImageUrl".equals(nextName)) {
                                reader.skipValue();
                            }
                            else if ("paginationToken".equals(nextName)) {
                                result.paginationToken = nextString(reader);
                            }
                            else if ("chronosData".equals(nextName)) {
                                Log.d("problem", "ActrackClient, restoreBackup function, chronosData, " +
                                        "url: " + actrackConfig.getDownloadURL());
                                // The importer consumes the whole chronosData value from this
                                // reader and writes it into the store. Its context is finished
                                // only after the rest of the envelope has been read.
                                importContext = FullpowerDataImporter.importDB(activityStore, reader, listener);
                            } else {
                                Log.d(kMe, "restoreBackup unrecognized name=" + nextName);
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        if(result.paginationToken == null && result.httpResponseCode == 200 && result.statusCode == 200) {
                            // Written on the page that arrives without a pagination token, which
                            // is the last page, and only when its HTTP and status codes are both
                            // 200. The value is stored in seconds: a start of
                            // 1,700,000,000,500 ms is saved as 1,700,000,000.
                            getPrefs().edit().putLong(KEY_LAST_SUCCESSFUL_SYNC_SERVER_TIME, result.serverRestoreStartTimeMs / 1000).commit();
                        }
                        // Each page closes its own import context, using this page's server time
                        // in seconds. Without a currentServerTimeMs field, the device clock read
                        // when parsing began is used instead. A page without chronosData (an
                        // error body) has none, and its status is reported below.
                        if (importContext != null)
                            importContext.finish(serverTimeMs / 1000);
                        Log.d(kMe, "restoreBackup:serverTimeMs=" + new Date(serverTimeMs));
                        return null;
                    }

                    @Override
                    public void onError(int httpResponseCode) {
                        Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                        // Stores the HTTP code so the check after the post reports this page as
                        // failed.
                        result.httpResponseCode = httpResponseCode;
                    }

                });
                // Both the HTTP code and the body statusCode must be 200. The first successful
                // page reports (0, 100) and the second (1, 10000), because the limit and iteration
                // are raised only after progress is reported.
                if(result.httpResponseCode == 200 && result.statusCode == 200) {
                    if(restoreListener != null) {
                        restoreListener.onRestoreProgress(iteration, resultLimitSize[0]);
                    }
                    // A token means more pages follow. The loop continues with the larger limit,
                    // and the writer sends this token.
                    if(result.paginationToken != null) {
                        resultLimitSize[0] = 10000;
                        iteration++;
                        continue;
                    }
                } else {
                    // The listener gets whatever codes and text the failing page left in result.
                    if(restoreListener != null) {
                        restoreListener.onError(result.httpResponseCode, result.internalCode, result.description);
                    }
                }
                // Reached both after the last successful page and after an error, so only the
                // token case goes round again.
                break;
            }
            while(true);

        } catch (Exception e) {
            // Exceptions from the checkpoints, the transport or the import end the restore. They
            // are reported through onError(e), and onFinished follows from the finally block.
            log.error("", e);
            if(restoreListener != null) {
                restoreListener.onError(e);
            }
        }
        finally {
            if(restoreListener != null) {
                restoreListener.onFinished();
            }
        }
    }

    /**
     * Built in two steps. readImageResult fills the body fields with HTTP code 0, and
     * uploadImage's reader copies them into a new instance that carries the HTTP code recorded by
     * onError.
     */
    public static class ImageResult {
        public final int httpResponseCode;
        public final int statusCode;
        public final String internalCode;
        public final String description;
        public final long initiatingDeviceId;
        public final boolean isUserOrTeam;     // true=user false=team
        public final long userOrTeamID;
        public final String imageKey;
        public final long currentServerTime;

        public ImageResult(final int httpResponseCode, final int statusCode, final String internalCode, final String description,
                final long initiatingDeviceId, final boolean isUserOrTeam, final long userOrTeamID,
                final String imageKey, final long currentServerTime) {
            this.httpResponseCode = httpResponseCode;
            this.statusCode = statusCode;
            this.internalCode = internalCode;
            this.description = description;
            this.initiatingDeviceId = initiatingDeviceId;
            this.isUserOrTeam = isUserOrTeam;
            this.userOrTeamID = userOrTeamID;
            this.imageKey = imageKey;
            this.currentServerTime = currentServerTime;
        }

        @Override
        public String toString() {
            return String.format("ActrackClient.ImageResult httpCode=%d internalCode=%s desc=%s isUserOrTeam=%s userOrTeamID=%d imageKey=%s, serverTime=%d",
                        httpResponseCode, internalCode, description, isUserOrTeam, userOrTeamID, imageKey, currentServerTime);
        }

        public boolean isAuthFailed() {
            return httpResponseCode == 401;
        }

        /**
         * Uses the same rule as Result.isSuccess: either field equal to SUCCESS passes.
         */
        public boolean isSuccess() {
            return "SUCCESS".equals(internalCode) || "SUCCESS".equals(description);
        }
    }

    /**
     * Uploads a JPEG of the bitmap as a multipart request.
     *
     * @param bitmap the image
     * @param isAvatar true if it is a user avatar pic; false for a team pic
     * @param userOrTeamId the user or team the image belongs to
     * @return the parsed image result
     */
    public ImageResult uploadImage(final Bitmap bitmap, final boolean isAvatar, final long userOrTeamId) {
        // Builds a multipart body with a json part and one image part, then posts it to the webui
        // URL.
        final org.apache.http.entity.mime.MultipartEntityBuilder entityBuilder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. The whole encoded image is held in memory as a
        // byte array before it is added to the body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final byte[] imgBytes = baos.toByteArray();
        // init must already have run, because initResult is dereferenced here without the check
        // the other calls make.
        String json = JsonRequestWriter.getUploadImageJSON(initResult.initiatingDeviceId, userOrTeamId, isAvatar);

        entityBuilder.addPart("json", new org.apache.http.entity.mime.content.StringBody(json, org.apache.http.entity.ContentType.APPLICATION_JSON));
        // The part name and file name follow isAvatar: avatar and avatar.jpg for true, team and
        // team.jpg for false.
        if (isAvatar) {
            entityBuilder.addBinaryBody("avatar", imgBytes, org.apache.http.entity.ContentType.create("image/jpg"), "avatar.jpg");
        } else {
            entityBuilder.addBinaryBody("team", imgBytes, org.apache.http.entity.ContentType.create("image/jpg"), "team.jpg");
        }
        // Sets a fixed multipart boundary instead of letting the builder generate one.
        entityBuilder.setBoundary("----");

        return client.multiImageUploadPost(actrackConfig.getWebuiURL(), entityBuilder, new ResponseReader<ImageResult>() {
            // Starts at 200 and is replaced by onError. read copies it into the returned
            // ImageResult.
            private int httpResponseCode = 200;

            @Override
            public ImageResult read(JsonReader reader) throws IOException {
                ImageResult r = readImageResult(reader);
                return new ImageResult(httpResponseCode, r.statusCode, r.internalCode, r.description, r.initiatingDeviceId,
                        r.isUserOrTeam, r.userOrTeamID, r.imageKey, r.currentServerTime);
            }

            @Override
            public void onError(int httpResponseCode) {
                log.debug("image upload failed: %s", httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }
        });

    }

    /**
     * Defaults used when keys are absent: userOrTeamID is -1, strings are empty rather than null,
     * and isUserOrTeam is true. Unknown keys are skipped without logging.
     */
    private ImageResult readImageResult(final JsonReader reader) throws IOException {
        ImageResult result;

        boolean isUserOrTeam = true;
        long userOrTeamID = -1;
        String imageKey = "";
        String internalCode = "";

        String description = "";
        int statusCode = 0;
        long initiatingDeviceId = 0;
        long currentServerTime = 0;

        reader.beginObject();

        while (reader.hasNext()) {

            String nextName = reader.nextName();

            if ("description".equals(nextName)) {
                description = reader.nextString();
            } else if ("initiatingDeviceId".equals(nextName)) {
                initiatingDeviceId = reader.nextLong();
            } else if ("internalCode".equals(nextName) || "errorStatus".equals(nextName)) {
                internalCode = reader.nextString();
            } else if ("statusCode".equals(nextName)) {
                statusCode = reader.nextInt();
            } else if ("currentServerTimeGmtMs".equals(nextName)) {
                currentServerTime = reader.nextLong();
            } else if ("imageCategory".equals(nextName)) {
                // Any imageCategory other than avatar, including an empty string, counts as a team
                // image and sets the flag false.
                isUserOrTeam = "avatar".equals(reader.nextString());
            } else if ("imageKey".equals(nextName)) {
                imageKey = reader.nextString();
            } else if ("userOrTeamId".equals(nextName)) {
                userOrTeamID = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }

        // statusCode comes from the body; the HTTP code field is 0 here and uploadImage's reader
        // fills it in.
        result = new ImageResult(0, statusCode, internalCode, description, initiatingDeviceId, isUserOrTeam, userOrTeamID,
                imageKey, currentServerTime);

        return result;
    }

    /**
     * Callbacks fired by ResultReader while a summary object is parsed, in the order its entries
     * appear in the stream. onUserSummaryDownloaded is called once per summary object, after the
     * object has been fully read.
     */
    public interface WebuiSummaryListener {
        void onSummaryDownloaded(int year, int month, int day, GoalSummary[] goals, double distMeters, double kiloCals, double kiloCalsRmr, int steps);

        void onStepsSummaryDownloaded(int year, int month, int day, int steps, long summaryTime);

        void onMultiplesSummaryDownloaded(int year, int month, int day, int multiples, long goalStartTime, long metTime, String goalName);

        void onVelocitiesSummaryDownloaded(int year, int month, int day, int multiples, long goalStartTime, long metTime, String goalName);

        void onUserSummaryDownloaded(long userID, String userImageKey, long userTeamID, long userTeamLeaderId, String userTeamImageKey, String userTeamName, boolean userTeamLeader, long lastMoveSlotTime);
    }

    /**
     * Fetches slots for the syncDays window and upserts them into the store while parsing. It then
     * records the server time on the generator when the HTTP code is 200.
     */
    public Result download(SlotsListener onSlotsDownloaded) throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getDownloadURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                // The window starts at local midnight syncDays back. With syncDays 2 and a call at
                // 14:30, it is midnight two days ago, sent in seconds.
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                today.add(Calendar.DAY_OF_MONTH, -syncDays);
                // The end of the range is the current device time in seconds; the generator's
                // stored last sync time is sent between the two.
                JsonRequestWriter.writeFetchRequest(writer,
                        initResult.initiatingDeviceId,
                        today.getTimeInMillis() / 1000L,
                        generator.lastSyncTimeUT(),
                        System.currentTimeMillis() / 1000L, // ms --> secs
                        null, null);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResultReader(onSlotsDownloaded, null));
        // lastCurrentServerTime holds whatever the last ResultReader saw. A 200 response without a
        // server time therefore stores the previous value, and 0 if none has been seen yet.
        if (result.httpResponseCode == 200) {
            SyncState last = new SyncState();
            // Stored in seconds; a server time of 1,700,000,000,500 ms becomes 1,700,000,000.
            last.lastSync = lastCurrentServerTime / 1000;
            generator.updateLastSyncTimes(last);
            // Persisted at once, so the next download or webui request sends the new last sync
            // time.
            activityStore.genStore().upsertGenerator(generator);
        }
        return result;
    }

    /**
     * Upserts one MonitorSlot with fixed values (10 steps, 5 m, 1 kcal, aerobic, 5 active) under
     * the server generator. startTimeMs is used unchanged as both the unique id and the timestamp.
     */
    private void addFakeData(final long startTimeMs) {
        MonitorSlot slot = new MonitorSlot();
        slot.setUniqueId(startTimeMs);
        slot.setSteps(10);
        slot.setDistanceM(5);
        slot.setAerobic(true);
        slot.setKcals(1);
        slot.setActiveTime(5);
        slot.setTimestamp(startTimeMs);
        slot.setGeneratorId(generator.dbid());

        activityStore.slotStore().upsertSlot(slot);
    }

    /**
     *
     * @param onSummaryDownloaded receives the downloaded summaries
     * @return the parsed result; the statusCode inside it is only meaningful
     *      if the response code was 200
     */
    public Result webui(WebuiSummaryListener onSummaryDownloaded) throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                // Same window as download: local midnight syncDays before today, in seconds.
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                today.add(Calendar.DAY_OF_MONTH, -syncDays);

                JsonRequestWriter.writeWebuiRequest(writer,
                        initResult.initiatingDeviceId,
                        today.getTimeInMillis() / 1000L,
                        generator.lastSyncTimeUT(),
                        System.currentTimeMillis() / 1000L, // ms --> secs
                        null, null);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResultReader(null, onSummaryDownloaded));
        if (result.httpResponseCode == 200) {
            SyncState last = new SyncState();
            last.lastSync = lastCurrentServerTime / 1000;
            generator.updateLastSyncTimes(last);
            activityStore.genStore().upsertGenerator(generator);
        }
        return result;
    }

    /**
     * @param summariesDaysBack days back for the daily summaries
     * @param stepsDaysBack days back for the steps summaries
     * @param multiplesDaysBack days back for the multiples summaries
     * @param velocityDaysBack days back for the velocity summaries
     */
    public Result webui(final int summariesDaysBack, final int stepsDaysBack, final int multiplesDaysBack,
                        final int velocityDaysBack, WebuiSummaryListener onSummaryDownloaded) throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                DateFormat.getDateTimeInstance();
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                // Each start is taken from today's midnight. The previous subtraction is added
                // back first, so the days-back values do not add up. With 7 and 30, summaries
                // start seven days back and steps thirty days back, not thirty-seven.
                today.add(Calendar.DAY_OF_MONTH, -summariesDaysBack);
                long summariesStartTimeSecs = today.getTimeInMillis() / 1000L;

                today.add(Calendar.DAY_OF_MONTH, summariesDaysBack);
                today.add(Calendar.DAY_OF_MONTH, -stepsDaysBack);
                long stepsStartTimeSecs = today.getTimeInMillis() / 1000L;

                today.add(Calendar.DAY_OF_MONTH, stepsDaysBack);
                today.add(Calendar.DAY_OF_MONTH, -multiplesDaysBack);
                long multiplesStartTimeSecs = today.getTimeInMillis() / 1000L;

                today.add(Calendar.DAY_OF_MONTH, multiplesDaysBack);
                today.add(Calendar.DAY_OF_MONTH, -velocityDaysBack);
                long velocityStartTimeSecs = today.getTimeInMillis() / 1000L;

                // Besides the four starts, the request carries the generator's last sync time and
                // the current device time in seconds.
                JsonRequestWriter.writeWebuiRequest(writer,
                        initResult.initiatingDeviceId,
                        summariesStartTimeSecs,
                        stepsStartTimeSecs,
                        multiplesStartTimeSecs,
                        velocityStartTimeSecs,
                        generator.lastSyncTimeUT(),
                        System.currentTimeMillis() / 1000L, // ms --> secs
                        null, null);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResultReader(null, onSummaryDownloaded));
        // Same bookkeeping as the other webui overload.
        if (result.httpResponseCode == 200) {
            SyncState last = new SyncState();
            last.lastSync = lastCurrentServerTime / 1000;
            generator.updateLastSyncTimes(last);
            activityStore.genStore().upsertGenerator(generator);
        }
        return result;
    }

    /**
     * Requests a leaderboard page. The Leaders object arrives in the returned Result, parsed by
     * the shared reader.
     */
    public Result webuiLeaderboard(final long startTimeGmtSecs, final long endTimeGmtSecs, final boolean includeIndividuals,
                                   final boolean includeTeams, final int resultLimitSize, final int startRow,
                                   final boolean includeUserOrTeam, final boolean includeTeamMembers, final long includeTeamId)
            throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                // startRow and resultLimitSize pass through unchanged, as do the include flags and
                // includeTeamId.
                JsonRequestWriter.writeWebuiLeaderboardRequest(writer,
                        initResult.initiatingDeviceId,
                        startTimeGmtSecs,
                        startTimeGmtSecs,
                        endTimeGmtSecs,
                        includeIndividuals,
                        includeTeams,
                        resultLimitSize,
                        startRow,
                        includeUserOrTeam,
                        includeTeamMembers,
                        includeTeamId);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, responseReader);
        return result;
    }

    /**
     * Does not require init. The body is a single newpassword field, and the shared reader parses
     * the reply.
     */
    public Result updatePassword(final String newPassword) throws IOException, InterruptedException {
        Result result = client.post(actrackConfig.getUpdatePasswordURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) throws IOException {
                writer.beginObject();
                writer.name("newpassword").value(newPassword);
                writer.endObject();
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, responseReader);


        return result;
    }

    /**
     * Iterates over the results and calls back the listener object.
     */
    public static interface SlotsListener {
        /**
         * @return the number of slots between times when the callback should be made
         */
        int slotCount();
        /**
         * The times are the oldest and newest slot timestamps seen so far in this response,
         * converted to milliseconds. The count is the running number of monitor slots.
         */
        void onSlotsDownloaded(long firstTimestmapMs, long lastTimestampMs, int slotCount);
    }

    /**
     * Parses the service's common response object into a Result. Along the way it stores slots,
     * collects goals and devices, reads the user and leaders, and forwards summaries to the
     * optional listener. It also records the server time in lastCurrentServerTime.
     */
    private class ResultReader implements ResponseReader<Result> {

        /**
         * Selectors for readMultiplesVelocitiesSummary. They choose which listener callback gets
         * the parsed entry.
         */
        private static final int MULTIPLES = 0;
        private static final int VELOCITIES = 1;
        private final WebuiSummaryListener onSummaryDownloaded;
        private final SlotsListener onSlotsDownloaded;
        /**
         * Running step total of the current clientMoveSlots array. It is used only in
         * readActivitySlot's periodic log line.
         */
        private int stepTotal;
        /**
         * HTTP code recorded by onError for the next read. It starts at 200.
         */
        private int httpResponseCode = 200;

        ResultReader(SlotsListener onSlotsDownloaded, WebuiSummaryListener onSummaryDownloaded) {
            this.onSlotsDownloaded = onSlotsDownloaded;
            this.onSummaryDownloaded = onSummaryDownloaded;
        }

        @Override
        public Result read(JsonReader reader) throws IOException {
            // Takes the code onError stored and resets the field to 200. On the shared reader, one
            // error response is therefore not reported again by the next call.
            int responseCode = httpResponseCode;
            httpResponseCode = 200;
            ArrayList<ClientGoal> goals = new ArrayList<ClientGoal>();
            ArrayList<ClientDevice> devices = new ArrayList<ClientDevice>();
            reader.beginObject();
            long initiatingDeviceId = 0;
            long currentServerTime = 0;
            String internalCode = null;
            String description = null;
            User user = null;
            String paginationToken = null;
            String domainImageUrl = null;
            String splashImageUrl = null;
            Leaders leaders = null;
            // Sentinels: with no monitor slots in the response, the Result carries Long.MAX_VALUE
            // and Long.MIN_VALUE.
            long oldestSlot = Long.MAX_VALUE;
            long newestSlot = Long.MIN_VALUE;
            int statusCode = 0;
            int slotCount = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("description".equals(nextName)) {
                    description = nextString(reader);
                }
                else if("internalCode".equals(nextName) || "errorStatus".equals(nextName)) {
                    internalCode = nextString(reader);
                }
                else if ("statusCode".equals(nextName)) {
                    statusCode = reader.nextInt();
                }
                else if ("initiatingDeviceId".equals(nextName)) {
                    initiatingDeviceId = reader.nextLong();
                }
                else if ("currentServerTimeMs".equals(nextName) || "currentServerTimeGmtMs".equals(nextName)) {
                    // Also written to the outer field, where download and webui read it after the
                    // post returns.
                    currentServerTime = reader.nextLong();
                    lastCurrentServerTime = currentServerTime;
                }
                else if ("paginationToken".equals(nextName)) {
                    paginationToken = nextString(reader);
                }
                else if ("domainImageKey".equals(nextName)) {
                    // The ImageKey values go into the Result's Url fields unchanged.
                    domainImageUrl = nextString(reader);
                    log.debug("domainImageKey:%s", domainImageUrl);
                }
                else if ("splashImageKey".equals(nextName)) {
                    splashImageUrl = nextString(reader);
                    log.debug("splashImageKey:%s", splashImageUrl);
                }
                else if ("clientSlotList".equals(nextName)) {
                    // A non-object value, such as null, is skipped whole.
                    if(reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                    }
                    else {
                        reader.beginObject();
                        while(reader.hasNext()) {
                            String nextName2 = reader.nextName();
                            // A sub-list is stored only when its slot type is in slotTypes.
                            // Otherwise the same key falls to the skip branch, so with the default
                            // set sleep slots are read past.
                            if (slotTypes.contains(SlotType.MONITOR) && "clientMoveSlots".equals(nextName2)) {
                                // Reset for each move-slot array, so the logged total covers only
                                // the current array.
                                stepTotal = 0;
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    // Only monitor slots are counted. Weight and sleep slots
                                    // neither raise slotCount nor trigger the listener or the
                                    // cache clear below.
                                    slotCount++;
                                    MonitorSlot slot = readActivitySlot(reader, slotCount);
                                    activityStore.slotStore().upsertSlot(slot);
                                    // Slot timestamps are seconds, so they are multiplied by 1000
                                    // to get milliseconds. 1,700,000,000 becomes
                                    // 1,700,000,000,000.
                                    oldestSlot = Math.min(oldestSlot, slot.getTimestamp() * 1000L);
                                    newestSlot = Math.max(newestSlot, slot.getTimestamp() * 1000L);
                                    if(onSlotsDownloaded != null) {
                                        // Fires every slotCount() slots. With 50, the listener
                                        // hears at 50, 100 and 150. A value of 0 turns it off,
                                        // which also avoids a modulo by zero, since that would
                                        // throw ArithmeticException.
                                        if(onSlotsDownloaded.slotCount() != 0 &&  slotCount % onSlotsDownloaded.slotCount() == 0) {
                                            onSlotsDownloaded.onSlotsDownloaded(oldestSlot, newestSlot, slotCount);
                                        }
                                    }
                                }
                                reader.endArray();
                            } else if (slotTypes.contains(SlotType.WEIGHT) && "clientBiometricSlots".equals(nextName2)) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    activityStore.slotStore().upsertSlot(readBiometrics(reader));
                                }
                                reader.endArray();
                            } else if (slotTypes.contains(SlotType.SLEEP) && "clientSleepSlots".equals(nextName2)) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    activityStore.slotStore().upsertSlot(readSleep(reader));
                                }
                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                }
                else if ("clientGoals".equals(nextName)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        goals.add(readClientGoal(reader));
                    }
                    reader.endArray();
                }
                else if ("clientDevices".equals(nextName)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        devices.add(readClientDevice(reader));
                    }
                    reader.endArray();
                }
                else if ("clientUser".equals(nextName)) {
                    // readUser returns null for a non-object value, so user stays null in that
                    // case.
                    user = readUser(reader);
                }
                else if ("summary".equals(nextName)) {
                    // readSummary calls the listener without a null check, so it is entered only
                    // when a listener was given and the value is an object. Otherwise the value is
                    // skipped.
                    if (onSummaryDownloaded == null || reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                    } else {
                        // The summary's start time in seconds, or -1, replaces oldestSlot in the
                        // returned Result.
                        oldestSlot = readSummary(reader);
                    }
                }
                else if ("leaders".equals(nextName)) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                    } else {
                        leaders = readLeaders(reader);
                    }
                } else {
                    Log.d(kMe, "readResult unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Cached daily summaries are dropped only when monitor slots were stored. Weight or
            // sleep slots alone leave the cache as it was.
            if(slotCount > 0) {
                // just clear the whole thing...
                SummaryCache.dailyCache.clear();
            }

            // The arrays are never null here: empty lists become empty arrays. authorizationToken
            // is always null from this reader.
            return new Result(responseCode, statusCode, internalCode, description, initiatingDeviceId, currentServerTime, slotCount,
                    goals.toArray(new ClientGoal[goals.size()]), devices.toArray(new ClientDevice[devices.size()]), user,
                    oldestSlot, newestSlot, paginationToken, domainImageUrl, splashImageUrl, leaders, null);
        }

        /**
         * Builds one MonitorSlot from a move-slot object. Absent keys stay 0, 0.0 or false.
         */
        private MonitorSlot readActivitySlot(JsonReader reader, int slotCount) throws IOException {
            reader.beginObject();
            int steps = 0;
            double distMeters = 0.0;
            long timeStampSecs = 0;
            double kiloCals = 0.0;
            double latitude = 0.0;
            double longitude = 0.0;
            double altitude = 0.0;
            boolean isAerobic = false;
            int activeTimeSecs = 0;
            int gmtOffset = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("steps".equals(nextName)) {
                    steps = reader.nextInt();
                }
                else if ("distMeters".equals(nextName)) {
                    distMeters = reader.nextDouble();
                }
                else if ("aerobic".equals(nextName)) {
                    isAerobic = reader.nextBoolean();
                }
                else if ("kiloCals".equals(nextName)) {
                    kiloCals = reader.nextDouble();
                }
                else if ("activeTimeSecs".equals(nextName)) {
                    activeTimeSecs = reader.nextInt();
                }
                else if ("timeGmtSecs".equals(nextName)) {
                    timeStampSecs = reader.nextLong();
                }
                else if ("kiloCalsRmr".equals(nextName)) {
                    // Keys that are recognised but not kept are still read with nextDouble, which
                    // consumes the value. Leaving it unread would break the next nextName call.
                    reader.nextDouble(); // not used
                }
                else if ("speedMetersPerSecs".equals(nextName)) {
                    reader.nextDouble(); // not used
                }
                else if ("altitude".equals(nextName)) {
                    altitude = reader.nextDouble();
                }
                else if ("longitude".equals(nextName)) {
                    longitude = reader.nextDouble();
                }
                else if ("latitude".equals(nextName)) {
                    latitude = reader.nextDouble();
                }
                else if ("gmtOffsetToDeviceLocal".equals(nextName)) {
                    gmtOffset = reader.nextInt();
                } else {
                    Log.d(kMe, "readActivitySlot unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            MonitorSlot slot = new MonitorSlot();
            // The server time in seconds serves as both the unique id and the timestamp, so
            // upserting the same slot again replaces it instead of adding a copy.
            slot.setUniqueId(timeStampSecs);
            slot.setSteps(steps);
            slot.setDistanceM(distMeters);
            slot.setAerobic(isAerobic);
            slot.setKcals(kiloCals);
            slot.setActiveTime(activeTimeSecs);
            slot.setTimestamp(timeStampSecs);
            slot.setUtOffset(gmtOffset);
            // The location carries the slot's own timestamp. Missing coordinates become zeros.
            slot.setLocation(new GeoLocation(latitude, longitude, altitude, timeStampSecs));
            slot.setGeneratorId(generator.dbid());
            stepTotal += steps;
            // Logs every hundredth slot of the response (100, 200, ...) to show download progress
            // without a line per slot.
            if((slotCount % 100) == 0) {
                Log.d(kMe, "slotCount=" + slotCount + ",steps=" + steps + ",stepTotal=" + stepTotal + ",time=" + new Date(1000 * timeStampSecs));
            }
            return slot;
        }

        /**
         * Absent strings stay null and absent numbers stay 0. Unknown keys are logged and skipped.
         */
        private ClientGoal readClientGoal(JsonReader reader) throws IOException {
            reader.beginObject();
            String goalName = null;
            String ruleStatType = null;
            String ruleAction = null;
            int goalCount = 0;
            int ruleAmount = 0;
            int ruleTimeFrame = 0;
            int ruleDelay = 0;
            int stars = 0;
            String goalClassName = null;
            long nextEligibleActivitySecs = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("goalName".equals(nextName)) {
                    goalName = nextString(reader);
                }
                else if ("goalCount".equals(nextName)) {
                    goalCount = reader.nextInt();
                }
                else if ("ruleStatType".equals(nextName)) {
                    ruleStatType = nextString(reader);
                }
                else if ("ruleAction".equals(nextName)) {
                    ruleAction = nextString(reader);
                }
                else if ("ruleAmount".equals(nextName)) {
                    ruleAmount = reader.nextInt();
                }
                else if ("ruleTimeFrame".equals(nextName)) {
                    ruleTimeFrame = reader.nextInt();
                }
                else if ("ruleDelay".equals(nextName)) {
                    ruleDelay = reader.nextInt();
                }
                else if ("stars".equals(nextName)) {
                    stars = reader.nextInt();
                }
                else if ("goalClassName".equals(nextName)) {
                    goalClassName = nextString(reader);
                }
                else if ("nextEligibleActivitySecs".equals(nextName)) {
                    nextEligibleActivitySecs = reader.nextLong();
                } else {
                    Log.d(kMe, "readClientGoal unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new ClientGoal(goalName, goalCount, ruleStatType, ruleAction,
                    ruleAmount, ruleTimeFrame, ruleDelay, stars, goalClassName, nextEligibleActivitySecs);
        }

        /**
         * Unlike the other readers, it skips unknown keys without logging them.
         */
        private ClientDevice readClientDevice(JsonReader reader) throws IOException {
            reader.beginObject();
            long deviceId = 0;
            String manufacturer = null;
            String model = null;
            String serialNumber = null;
            String deviceNotificationToken = null;
            String token = null;
            String tokenScope = null;
            String tokenSecret = null;
            String status = null;
            long priority = 0;
            long hardwareVersion = 0;
            String providerId = null;
            long lastActivityUpdateTime = 0;
            long lastActivitySlotTime = 0;
            long lastStepsFetchedTime = 0;
            String uuid = null;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("deviceId".equals(nextName)) {
                    deviceId = reader.nextLong();
                }
                else if ("manufacturer".equals(nextName)) {
                    manufacturer = nextString(reader);
                }
                else if ("model".equals(nextName)) {
                    model = nextString(reader);
                }
                else if ("serialNumber".equals(nextName)) {
                    serialNumber = nextString(reader);
                }
                else if ("deviceNotificationToken".equals(nextName)) {
                    deviceNotificationToken = nextString(reader);
                }
                else if ("token".equals(nextName)) {
                    token = nextString(reader);
                }
                else if ("tokenScope".equals(nextName)) {
                    tokenScope = nextString(reader);
                }
                else if ("tokenSecret".equals(nextName)) {
                    tokenSecret = nextString(reader);
                }
                else if ("status".equals(nextName)) {
                    status = nextString(reader);
                }
                else if ("priority".equals(nextName)) {
                    priority = reader.nextLong();
                }
                else if ("hardwareVersion".equals(nextName)) {
                    hardwareVersion = reader.nextLong();
                }
                else if ("providerId".equals(nextName)) {
                    providerId = nextString(reader);
                }
                else if ("lastMoveUpdateGmtSecs".equals(nextName)) {
                    lastActivityUpdateTime = reader.nextLong();
                }
                else if ("lastMoveSlotGmtSecs".equals(nextName)) {
                    lastActivitySlotTime = reader.nextLong();
                }
                else if ("uuid".equals(nextName)) {
                    uuid = nextString(reader);
                }
                else if ("updateTimeGmtSecs".equals(nextName)) {
                    // updateTimeGmtSecs fills the lastStepsFetched field of ClientDevice.
                    lastStepsFetchedTime = reader.nextLong();
                    log.debug("lastStepsFetched:%d", lastStepsFetchedTime);
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new ClientDevice(deviceId, manufacturer, model, serialNumber,
                    deviceNotificationToken, token, tokenScope, tokenSecret,
                    status, priority, hardwareVersion, providerId,
                    lastActivityUpdateTime, lastActivitySlotTime, lastStepsFetchedTime, uuid);
        }


        /**
         * Builds a WeightSlot under the server generator. The leanMass and bmi values are consumed
         * but not stored.
         */
        private WeightSlot readBiometrics(JsonReader reader) throws IOException {
            reader.beginObject();
            long timeGmtSecs = 0;
            double weightKgs = 0;
            double bodyFatPct = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("timeGmtSecs".equals(nextName)) {
                    timeGmtSecs = reader.nextLong();
                }
                else if ("weightKgs".equals(nextName)) {
                    weightKgs = reader.nextDouble();
                }
                else if ("leanMass".equals(nextName)) {
                    reader.nextDouble(); // ignored
                }
                else if ("bodyFat".equals(nextName)) {
                    bodyFatPct = reader.nextDouble();
                }
                else if ("bmi".equals(nextName)) {
                    reader.nextDouble(); // ignored
                } else {
                    Log.d(kMe, "readBiometrics unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            WeightSlot slot = new WeightSlot();
            slot.setUniqueId(timeGmtSecs);
            slot.setGeneratorId(generator.dbid());
            slot.setWeightKg(weightKgs);
            slot.setBodyFatPct(bodyFatPct);
            slot.setTimestamp(timeGmtSecs);
            // The biometric object carries no offset key in this parser, so the offset is set to
            // 0.
            slot.setUtOffset(0);
            return slot;
        }


        /**
         * Builds a SleepSlot under the server generator. The sleep stage stays UNDEFINED unless a
         * sleepType number arrives.
         */
        private SleepSlot readSleep(JsonReader reader) throws IOException {
            long timeGmtSecs = 0;
            double altitude = 0;
            double longitude = 0;
            double latitude = 0;
            int gmtOffsetToDeviceLocal = 0;
            SleepStage sleepType = SleepStage.UNDEFINED;
            int sleepQuality = 0;

            reader.beginObject();
            while(reader.hasNext()) {
                String nextName = reader.nextName();
                if ("timeGmtSecs".equals(nextName)) {
                    timeGmtSecs = reader.nextLong();
                }
                else if("altitude".equals(nextName)) {
                    altitude = reader.nextDouble();
                }
                else if("longitude".equals(nextName)) {
                    longitude = reader.nextDouble();
                }
                else if("latitude".equals(nextName)) {
                    latitude = reader.nextDouble();
                }
                else if("gmtOffsetToDeviceLocal".equals(nextName)) {
                    gmtOffsetToDeviceLocal = reader.nextInt();
                }
                else if("sleepType".equals(nextName)) {
                    // The integer is mapped through SleepStage.fromValue; the mapping itself lives
                    // in that enum.
                    sleepType = SleepStage.fromValue(reader.nextInt());
                }
                else if("sleepQuality".equals(nextName)) {
                    sleepQuality = reader.nextInt();
                }
                else {
                    Log.d(kMe, "readSleep unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            SleepSlot slot = new SleepSlot();
            slot.setUniqueId(timeGmtSecs);
            slot.setGeneratorId(generator.dbid());
            slot.setTimestamp(timeGmtSecs);
            slot.setUtOffset(gmtOffsetToDeviceLocal);
            slot.setLocation(new GeoLocation(latitude, longitude, altitude, timeGmtSecs));
            slot.setSleepType(sleepType);
            // sleepQuality is stored as the slot's sleep metric.
            slot.setSleepMetric(sleepQuality);

            return slot;
        }

        /**
         * A null or other non-object value is consumed and gives a null user, so the Result has no
         * profile.
         */
        private User readUser(JsonReader reader) throws IOException {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            reader.beginObject();
            long birthYearGmtSecs = 0;
            String displayName = null;
            String firstName = null;
            String lastName = null;
            long firstLoginTimeGmtSecs = 0;
            double heightMeters = 0;
            boolean isFemale = false;
            String locale = null;
            String teamName = null;
            String timezone = null;
            long updateTimestampSecs = 0;
            double weightKgs = 0;
            // Default notify window when the keys are absent: 8 * 3600 = 28,800 s, and 17 * 3600 =
            // 61,200 s for the end below.
            long notifyStartTimeSecs = (8 * 3600);
            boolean notifyMultipleAvailable = false;
            boolean notifyMotivationAlert = false;
            boolean notifyStarEarned = false;
            boolean notifySounds = false;
            // Defaults to true, unlike the other notify flags, which default to false.
            boolean notifyNeedToSync = true;
            Boolean primaryOptInFlag = null;
            Boolean thirdPartyOptInFlag = null;

            long notifyEndTimeSecs = (17 * 3600);
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("birthYearGmtSecs".equals(nextName)) {
                    birthYearGmtSecs = reader.nextLong();
                }
                else if ("displayName".equals(nextName)) {
                    displayName = nextString(reader);
                }
                else if ("firstNameGivenName".equals(nextName) || "firstName".equals(nextName)) {
                    firstName = nextString(reader);
                }
                else if ("surnameFamilyName".equals(nextName) || "lastName".equals(nextName)) {
                    lastName = nextString(reader);
                }
                else if ("firstLoginTimeGmtSecs".equals(nextName)) {
                    firstLoginTimeGmtSecs = reader.nextLong();
                }
                else if ("heightMeters".equals(nextName)) {
                    heightMeters = reader.nextDouble();
                }
                else if ("isFemale".equals(nextName)) {
                    isFemale = reader.nextBoolean();
                }
                else if ("locale".equals(nextName)) {
                    locale = nextString(reader);
                }
                else if ("teamName".equals(nextName)) {
                    teamName = nextString(reader);
                }
                else if ("timezone".equals(nextName)) {
                    timezone = nextString(reader);
                }
                else if ("updateTimestampSecs".equals(nextName)) {
                    updateTimestampSecs = reader.nextLong();
                }
                else if ("weightKgs".equals(nextName)) {
                    weightKgs = reader.nextDouble();
                }
                else if ("notifyStartTimeSecs".equals(nextName)) {
                    log.debug("start found");
                    notifyStartTimeSecs = reader.nextLong();
                }
                else if ("notifyEndTimeSecs".equals(nextName)) {
                    log.debug("end found");
                    notifyEndTimeSecs = reader.nextLong();
                }
                else if ("notifyMultipleAvailable".equals(nextName)) {
                    log.debug("multiple found");
                    notifyMultipleAvailable = reader.nextBoolean();
                }
                else if ("notifyMotivationAlert".equals(nextName)) {
                    log.debug("motivation found");
                    notifyMotivationAlert = reader.nextBoolean();
                }
                else if ("notifyStarEarned".equals(nextName)) {
                    log.debug("star found");
                    notifyStarEarned = reader.nextBoolean();
                }
                else if ("notifySounds".equals(nextName)) {
                    log.debug("sounds found");
                    notifySounds = reader.nextBoolean();
                }
                else if ("notifyNeedToSync".equals(nextName)) {
                    log.debug("need to sync found");
                    notifyNeedToSync = reader.nextBoolean();
                }
                else if ("primaryOptInFlag".equals(nextName)) {
                    // Only a string value sets the flag: T gives true and any other string gives
                    // false. A null or non-string value is skipped and leaves the flag null.
                    if(reader.peek() == JsonToken.STRING) {
                        primaryOptInFlag = "T".equals(reader.nextString());
                    }
                    else {
                        reader.skipValue();
                    }
                }
                else if ("thirdPartyOptInFlag".equals(nextName)) {
                    if(reader.peek() == JsonToken.STRING) {
                        thirdPartyOptInFlag = "T".equals(reader.nextString());
                    }
                    else {
                        reader.skipValue();
                    }
                } else {
                    Log.d(kMe, "readUser unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Always built, so User.notifySettings is never null when a user object was parsed.
            NotifySettings notifySettings = new NotifySettings(
                    notifyStartTimeSecs, notifyEndTimeSecs, notifyMultipleAvailable,
                    notifyMotivationAlert, notifyStarEarned, notifySounds, notifyNeedToSync, primaryOptInFlag, thirdPartyOptInFlag);
            return new User(birthYearGmtSecs, displayName, firstName, lastName, firstLoginTimeGmtSecs,
                    heightMeters, isFemale, locale, teamName, timezone, updateTimestampSecs, weightKgs, notifySettings);
        }

        /**
         * Reads the summary object, reporting the dailies, the steps, multiples and
         * velocities summaries and the user summary to the listener.
         *
         * @return the start time in GMT seconds, or -1 if none was sent
         */
        private long readSummary(JsonReader reader) throws IOException {
            // Reads one summary object. Dailies, steps, multiples and velocities are forwarded as
            // they stream past, and onUserSummaryDownloaded is called once at the end.
            long startTimeGmtSecs = -1;
            long lastMoveSlotGmtSecs = 0;
            long userID = -1;
            long userTeamLeaderID = -1;
            long userTeamID = -1;
            boolean userTeamLeader = false;
            String userImageKey = "";
            String userTeamName = "";
            String userTeamImageKey = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                // dailies must be an array. Any other value falls through to the final branch and
                // is skipped.
                if ("dailies".equals(nextName) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        readSummaryDaily(reader);
                    }
                    reader.endArray();
                }
                else if ("startTimeGmtSecs".equals(nextName)) {
                    startTimeGmtSecs = reader.nextLong();
                }
                else if("lastMoveSlotGmtSecs".equals(nextName)){
                    lastMoveSlotGmtSecs = reader.nextLong();
                }
                else if("startDayYYYYMMDD".equals(nextName)) {
                    String daystr = reader.nextString();
                    try {
                        // Parsed in the device's default time zone, so the seconds depend on that
                        // zone. Whichever of this and startTimeGmtSecs comes later in the object
                        // wins. A bad string throws RuntimeException and ends the parse.
                        startTimeGmtSecs = (new SimpleDateFormat("yyyyMMdd").parse(daystr).getTime() / 1000L);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
                else if ("stepsSummaries".equals(nextName)) {
                    reader.beginArray();
                    while(reader.hasNext()) {
                        readStepsSummary(reader);
                    }
                    reader.endArray();
                }
                else if ("multiplesSummaries".equals(nextName)) {
                    reader.beginArray();
                    while(reader.hasNext()) {
                        readMultiplesVelocitiesSummary(reader, MULTIPLES);
                    }
                    reader.endArray();
                }
                else if ("velocitiesSummaries".equals(nextName)) {
                    reader.beginArray();
                    while(reader.hasNext()) {
                        readMultiplesVelocitiesSummary(reader, VELOCITIES);
                    }
                    reader.endArray();
                }
                else if ("userId".equals(nextName)) {
                    userID = reader.nextLong();
                }
                else if ("userImageKey".equals(nextName)) {
                    userImageKey = reader.nextString();
                }
                else if ("userTeamId".equals(nextName)) {
                    userTeamID = reader.nextLong();
                }
                else if ("userTeamLeaderId".equals(nextName)) {
                    userTeamLeaderID = reader.nextLong();
                }
                else if ("userTeamImageKey".equals(nextName)) {
                    userTeamImageKey = reader.nextString();
                }
                else if ("userTeamLeader".equals(nextName)) {
                    userTeamLeader = reader.nextBoolean();
                }
                else if ("userTeamName".equals(nextName)) {
                    userTeamName = reader.nextString();
                } else {
                    log.debug("readSummary unrecognized name=%s", nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Without a team id, the team fields are replaced by -1, empty strings and false, even
            // if some of them were sent.
            if (userTeamID != -1) {
                onSummaryDownloaded.onUserSummaryDownloaded(userID, userImageKey, userTeamID, userTeamLeaderID, userTeamImageKey, userTeamName, userTeamLeader, lastMoveSlotGmtSecs);
            } else {
                onSummaryDownloaded.onUserSummaryDownloaded(userID, userImageKey, -1, -1, "", "", false, lastMoveSlotGmtSecs);
            }
            return startTimeGmtSecs;
        }

        /**
         * Parses one daily entry and reports it only when a day key was present.
         */
        private void
        readSummaryDaily(JsonReader reader) throws IOException {
            String[] parts;
            ArrayList<GoalSummary> goals = new ArrayList<GoalSummary>();
            double distMeters = 0;
            double kiloCals = 0;
            double kiloCalsRmr = 0;
            reader.beginObject();
            int year = 0, month = 0, day = 0, steps = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("day".equals(nextName)) {
                    // The value is split on dashes into year, month and day. Fewer than three
                    // parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
                    // NumberFormatException.
                    String yearString = nextString(reader);
                    /* String YYYY-MM-DD */
                    parts = yearString.split("-");
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]);
                    day = Integer.parseInt(parts[2]);

                } else if ("goals".equals(nextName) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        goals.add(readSummaryDailyGoal(reader));
                    }
                    reader.endArray();
                } else if ("moves".equals(nextName) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String valueName = reader.nextName();
                        if ("distMeters".equals(valueName)) {
                            distMeters = reader.nextDouble();
                        } else if ("kiloCals".equals(valueName)) {
                            kiloCals = reader.nextDouble();
                        } else if ("kiloCalsRmr".equals(valueName)) {
                            kiloCalsRmr = reader.nextDouble();
                        } else if ("steps".equals(valueName)) {
                            steps = reader.nextInt();
                        } else {
                            Log.d(kMe, "readSummaryDaily.moves unrecognized name=" + valueName);
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    Log.d(kMe, "readSummaryDaily unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A daily entry without a day key is read but never reported, because year stays 0.
            if(year != 0) {
                onSummaryDownloaded.onSummaryDownloaded(year, month, day,
                        goals.toArray(new GoalSummary[goals.size()]), distMeters, kiloCals,
                        kiloCalsRmr, steps);
            }
        }

        /**
         * Read the steps summary information.
         *
         * @param reader containing the JSON stream
         * @throws IOException as documented
         */
        private void readStepsSummary(JsonReader reader) throws IOException {
            String[] parts;
            reader.beginObject();
            int year = 0, month = 0, day = 0, steps = 0;
            long summaryTimeSecs = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("dayYYYYMMDD".equals(nextName)) {
                    String yearString = nextString(reader);
                    /* String YYYY-MM-DD */
                    parts = yearString.split("-");
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]);
                    day = Integer.parseInt(parts[2]);
                } else if ("sumSteps".equals(nextName)) {
                    steps = reader.nextInt();
                } else if ("summaryTimeSecs".equals(nextName)) {
                    summaryTimeSecs = reader.nextLong();
                } else {
                    Log.d(kMe, "readStepsSummary unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            onSummaryDownloaded.onStepsSummaryDownloaded(year, month, day,
                    steps, summaryTimeSecs);
        }

        /**
         * Read multiples and velocities. They both share the same JSON format, but come from two
         * different streams of records.
         *
         * @param reader containing the JSON stream
         * @throws IOException as documented
         */
        private void readMultiplesVelocitiesSummary(JsonReader reader, int type) throws IOException {
            String[] parts;
            reader.beginObject();
            int year = 0, month = 0, day = 0, totalMultiplesVelocities = 0;
            long metTime = 0, goalStartTime = 0;
            String goalName = null;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("dayYYYYMMDD".equals(nextName)) {
                    String yearString = nextString(reader);
                    /* String YYYY-MM-DD */
                    parts = yearString.split("-");
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]);
                    day = Integer.parseInt(parts[2]);
                } else if ("sumSteps".equals(nextName)) {
                    totalMultiplesVelocities = reader.nextInt();
                } else if ("goalStartTimeSecs".equals(nextName)) {
                    goalStartTime = reader.nextLong();
                } else if ("goalMetTimeSecs".equals(nextName)) {
                    metTime = reader.nextLong();
                } else if ("goalName".equals(nextName)) {
                    goalName = nextString(reader);
                } else {
                    Log.d(kMe, "readMultiplesVelocitiesSummary unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            switch (type) {
                case MULTIPLES:
                    onSummaryDownloaded.onMultiplesSummaryDownloaded(year, month, day, totalMultiplesVelocities, goalStartTime, metTime, goalName);
                    break;
                case VELOCITIES:
                    onSummaryDownloaded.onVelocitiesSummaryDownloaded(year, month, day, totalMultiplesVelocities, goalStartTime, metTime, goalName);
                    break;
            }
        }

        /**
         * Absent keys leave goalName null, the counts 0 and goalMet false.
         */
        private GoalSummary readSummaryDailyGoal(JsonReader reader)
                throws IOException {
            reader.beginObject();
            String goalName = null;
            long lastGoalSuccessTimeSecs = 0;
            int stars = 0;
            boolean goalMet = false;
            int goalCount = 0;
            int measuredCount = 0;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("goalName".equals(nextName)) {
                    goalName = nextString(reader);
                } else if ("lastGoalSuccessTimeGmtSecs".equals(nextName)) {
                    lastGoalSuccessTimeSecs = reader.nextLong();
                } else if ("stars".equals(nextName)) {
                    stars = reader.nextInt();
                } else if ("goalMet".equals(nextName)) {
                    goalMet = reader.nextBoolean();
                } else if ("goalCount".equals(nextName)) {
                    goalCount = reader.nextInt();
                } else if ("measuredCount".equals(nextName)) {
                    measuredCount = reader.nextInt();
                } else {
                    Log.d(kMe, "readSummaryDailyGoal unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new GoalSummary(goalName, lastGoalSuccessTimeSecs,
                    stars, goalMet, goalCount, measuredCount);
        }

        /**
         * The two day values are kept as strings exactly as sent.
         */
        private Leaders readLeaders(JsonReader reader) throws IOException {
            String startDay = null, endDay = null;
            long totalTeams = 0;
            long totalIndividuals = 0;
            LeaderboardEntry[] teamLeaders = null;
            LeaderboardEntry[] individualLeaders = null;
            LeaderboardEntry[] teamMembers = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("startDayYYYYMMDD".equals(nextName)) {
                    startDay = nextString(reader);
                }
                else if ("endDayYYYYMMDD".equals(nextName)) {
                    endDay = nextString(reader);
                }
                else if ("teamLeaders".equals(nextName)) {
                    teamLeaders = readLeadersList(reader);
                }
                else if ("individualLeaders".equals(nextName)) {
                    individualLeaders = readLeadersList(reader);
                }
                else if ("teamMembers".equals(nextName)) {
                    teamMembers = readLeadersList(reader);
                }
                else if ("totalTeamLeaders".equals(nextName)) {
                    totalTeams = reader.nextLong();
                    log.debug("totalTeams: %d", totalTeams);
                }
                else if ("totalIndividualLeaders".equals(nextName)) {
                    totalIndividuals = reader.nextLong();
                    log.debug("totalIndividuals: %d", totalIndividuals);
                } else {
                    Log.d(kMe, "readLeaders unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new Leaders(startDay, endDay, teamLeaders, individualLeaders, teamMembers,
                    totalTeams, totalIndividuals);
        }

        /**
         * Expects an object holding a webUiClientLeaderboardEntries array. If that key is missing,
         * the result is an empty array, not null.
         */
        private LeaderboardEntry[] readLeadersList(JsonReader reader) throws IOException {
            ArrayList<LeaderboardEntry> leaders = new ArrayList<LeaderboardEntry>();
            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("webUiClientLeaderboardEntries".equals(nextName)) {
                    reader.beginArray();
                    while(reader.hasNext()) {
                        leaders.add(readLeaderboardEntry(reader));
                    }
                    reader.endArray();
                } else {
                    Log.d(kMe, "readLeadersList unrecognized name=" + nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return leaders.toArray(new LeaderboardEntry[leaders.size()]);
        }

        /**
         * Absent numbers stay 0, strings null and self false. sumStars and sumSteps fill the stars
         * and steps totals.
         */
        private LeaderboardEntry readLeaderboardEntry(JsonReader reader) throws IOException {
            reader.beginObject();
            long userOrTeamId = 0;
            String displayName = null;
            String firstName = null;
            String lastName = null;
            String imageKey = null;
            long stars = 0;
            long steps = 0;
            long averageStars = 0;
            long averageSteps = 0;
            long memberCount = 0;
            long rank = 0;
            boolean self = false;
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if ("userOrTeamId".equals(nextName)) {
                    userOrTeamId = reader.nextLong();
                }
                else if ("displayName".equals(nextName)) {
                    displayName = nextString(reader);
                }
                else if ("firstName".equals(nextName)) {
                    firstName = nextString(reader);
                }
                else if ("lastName".equals(nextName)) {
                    lastName = nextString(reader);
                }
                else if ("imageKey".equals(nextName)) {
                    imageKey = nextString(reader);
                }
                else if ("sumStars".equals(nextName)) {
                    stars = reader.nextLong();
                }
                else if ("sumSteps".equals(nextName)) {
                    steps = reader.nextLong();
                }
                else if ("memberCount".equals(nextName)) {
                    memberCount = reader.nextLong();
                    log.debug("memberCount: %d", memberCount);
                }
                else if ("rank".equals(nextName)) {
                    rank = reader.nextLong();
                }
                else if ("self".equals(nextName)) {
                    self = reader.nextBoolean();
                }
                else if ("averageStars".equals(nextName)) {
                    averageStars = reader.nextLong();
                }
                else if ("averageSteps".equals(nextName)) {
                    averageSteps = reader.nextLong();
                } else {
                    log.debug("readLeaderboardEntry unrecognized name=%s", nextName);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new LeaderboardEntry(userOrTeamId, displayName, firstName, lastName,
                    imageKey, stars, steps, averageStars, averageSteps, memberCount, rank, self);
        }

        @Override
        public void onError(int httpResponseCode) {
            Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
            this.httpResponseCode = httpResponseCode;
        }

    }

    /**
     * Does not require init. The shared reader parses the reply.
     */
    public Result userUpdate(final String oldUsername, final String newUsername, final boolean changeToNamed) throws IOException, InterruptedException {
        Result result = client.post(actrackConfig.getUserUpdateURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                JsonRequestWriter.writeUserUpdateRequest(writer, oldUsername, newUsername, changeToNamed);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, responseReader);

        return result;
    }

    /**
     * The body carries this client's initiatingDeviceId along with the team id, new name and
     * leader id.
     */
    public Result teamNameUpdate(final String teamName, final long teamId, final long teamLeaderId) throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter _writer) throws IOException {
                JsonRequestWriter.writeTeamNameUpdateRequest(_writer, initResult.initiatingDeviceId, teamId, teamName, teamLeaderId);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, responseReader);

        return result;
    }

    /**
     * Same as teamNameUpdate, but without a name.
     */
    public Result teamLeaderUpdate(final long teamId, final long teamLeaderId) throws IOException, InterruptedException {
        if (initResult == null) {
            throw new IllegalStateException("ActrackClient: init not called");
        }
        Result result = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter _writer) throws IOException {
                JsonRequestWriter.writeTeamLeaderUpdateRequest(_writer, initResult.initiatingDeviceId, teamId, teamLeaderId);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, responseReader);

        return result;
    }

    /**
     * Fetches message texts as a map from messageCode to a map from localeCode to text.
     */
    public HashMap<String, HashMap<String, String>>
    getMessageStrings() throws IOException, InterruptedException {
        ResponseReader<HashMap<String, HashMap<String, String>>> reader =
                new ResponseReader<HashMap<String, HashMap<String, String>>>() {

            // Set by onError. read then throws IOException with the code instead of parsing the
            // body.
            boolean error = false;
            int httpResponseCode = 0;

            @Override
            public HashMap<String, HashMap<String, String>>
            read(JsonReader reader) throws IOException {
                if(error) {
                    throw new IOException("HTTP error:" + httpResponseCode);
                }
                String messageCode = null;
                String localeCode = null;
                String localeSpecificMessageText = null;
                HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
                // The top level here is a bare array of message objects.
                reader.beginArray();
                while(reader.hasNext()) {
                    reader.beginObject();
                    messageCode = null;
                    localeCode = null;
                    localeSpecificMessageText = null;
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("messageCode".equals(nextName)) {
                            messageCode = nextString(reader);
                        }
                        else if("localeCode".equals(nextName)) {
                            localeCode = nextString(reader);
                        }
                        else if("localeSpecificMessageText".equals(nextName)) {
                            localeSpecificMessageText = nextString(reader);
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Entries missing any of the three fields are dropped.
                    if(messageCode != null && localeCode != null && localeSpecificMessageText != null) {
                        HashMap<String, String> localeSpecificMessages = result.get(messageCode);
                        if(localeSpecificMessages == null) {
                            localeSpecificMessages = new HashMap<String, String>();
                            result.put(messageCode, localeSpecificMessages);
                        }
                        // A repeated messageCode and localeCode pair keeps the later text.
                        localeSpecificMessages.put(localeCode, localeSpecificMessageText);
                    }
                }
                reader.endArray();
                return result;
            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                error = true;
                this.httpResponseCode = httpResponseCode;
            }

        };
        // The request carries no body; the writer throws AssertionError if it is ever called.
        HashMap<String, HashMap<String, String>> result = client.get(actrackConfig.getGetMessageStringsURL(), new RequestWriter() {

            @Override
            public void write(JsonWriter writer) {
                log.error("shouldn't be writing anything");
                throw new AssertionError();
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, reader);

        return result;
    }

    public HashMap<String, HashMap<String, String>>
    getMessageStrings(String url1) throws IOException, InterruptedException {
        // A malformed string throws MalformedURLException, which is an IOException, before any
        // request is made.
        URL url = new URL(url1);
        ResponseReader<HashMap<String, HashMap<String, String>>> reader =
                new ResponseReader<HashMap<String, HashMap<String, String>>>() {

            boolean error = false;
            int httpResponseCode = 0;

            @Override
            public HashMap<String, HashMap<String, String>>
            read(JsonReader reader) throws IOException {
                if(error) {
                    throw new IOException("HTTP error:" + httpResponseCode);
                }
                String messageCode = null;
                String localeCode = null;
                String localeSpecificMessageText = null;
                HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
                reader.beginObject();
                // Here the root is an object whose first key must be muvMessageString. Otherwise
                // null is returned and nothing further is read.
                if(!reader.hasNext() || !reader.nextName().equals("muvMessageString")) {
                    return null;
                }
                reader.beginArray();
                while(reader.hasNext()) {
                    reader.beginObject();
                    messageCode = null;
                    localeCode = null;
                    localeSpecificMessageText = null;
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("messageCode".equals(nextName)) {
                            messageCode = nextString(reader);
                        }
                        else if("localeCode".equals(nextName)) {
                            localeCode = nextString(reader);
                        }
                        else if("localeSpecificMessageText".equals(nextName)) {
                            localeSpecificMessageText = nextString(reader);
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if(messageCode != null && localeCode != null && localeSpecificMessageText != null) {
                        HashMap<String, String> localeSpecificMessages = result.get(messageCode);
                        if(localeSpecificMessages == null) {
                            localeSpecificMessages = new HashMap<String, String>();
                            result.put(messageCode, localeSpecificMessages);
                        }
                        localeSpecificMessages.put(localeCode, localeSpecificMessageText);
                    }
                }
                reader.endArray();
                reader.endObject();
                return result;
            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                error = true;
                this.httpResponseCode = httpResponseCode;
            }

        };
        HashMap<String, HashMap<String, String>> result = client.get(url, new RequestWriter() {

            @Override
            public void write(JsonWriter writer) {
                log.error("shouldn't be writing anything");
                throw new AssertionError();
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, reader);

        return result;
    }

    /**
     * The email preferences URL is built from the opt-in parameters fetched just before. Those
     * parameters are null when that request failed.
     */
    public URL fetchEmailPrefsURL() throws IOException, InterruptedException {
        String urlParams = fetchOptInParams();
        return actrackConfig.getEmailPrefsURL(urlParams);
    }

    /**
     * Posts the opt-in request to the webui URL and returns the urlParams string from the reply,
     * or null on a non-200 code or when the key is missing.
     */
    public String fetchOptInParams() throws IOException, InterruptedException {
        String urlParams = client.post(actrackConfig.getWebuiURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                JsonRequestWriter.writeFetchOptInParamsRequest(writer);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<String>() {

            private int httpResponseCode = 200;

            @Override
            public String read(JsonReader reader) throws IOException {
                String urlParams = null;
                // A recorded non-200 code returns null without reading the body.
                if(httpResponseCode != 200) {
                    return null;
                }

                reader.beginObject();
                while(reader.hasNext()) {
                    String nextName = reader.nextName();
                    if ("urlParams".equals(nextName)) {
                        urlParams = reader.nextString();
                    }
                    else{
                        reader.skipValue();
                    }
                }
                reader.endObject();
                return urlParams;
            }


            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });
        return urlParams;
    }

    /**
     * The URL and the three token request values come from the config by key name. No init is
     * needed.
     */
    public Result getAuthorizationToken() throws IOException, InterruptedException {

        Result result = client.post(new URL(actrackConfig.getString("ActrackServerOAuth2TokenURL")), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                JsonRequestWriter.writeOAuth2TokenRequest(writer,
                        actrackConfig.getString("ActrackServerOAuth2TokenClientID"),
                        actrackConfig.getString("ActrackServerOAuth2TokenSecret"),
                        actrackConfig.getString("ActrackServerOAuth2TokenScopes"));
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String internalCode = null;
                String description = "unknown error";
                // Defaults when the body omits them: statusCode 400 and the description unknown
                // error, so a body without those keys does not look successful.
                int statusCode = 400;
                String token = null;

                // A non-200 code makes read return null instead of a Result, so this method then
                // returns null.
                if (httpResponseCode != 200) {
                    return null;
                }
                String nextToken;
                reader.beginObject();
                while (reader.hasNext()) {
                    String nextName = reader.nextName();
                    if ("clientOauth2BearerToken".equals(nextName)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            nextToken = reader.nextName();
                            if (nextToken.equals("bearerToken")) {
                                // Prefixed ready for an Authorization header: a token abc is
                                // stored as Bearer abc.
                                token = "Bearer " + reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                    } else if ("statusCode".equals(nextName)) {
                        statusCode = reader.nextInt();
                    } else if ("description".equals(nextName)) {
                        description = reader.nextString();
                    } else if ("internalCode".equals(nextName)) {
                        internalCode = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // The token goes into authorizationToken. The other list and time fields stay 0 or
                // null.
                return new Result(httpResponseCode, statusCode, internalCode, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, token);
            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });

        return result;
    }

    /**
     * Contact the Actrack server and tell it that the user wants
     * to reset their password.
     *
     * @param emailAddress that points to the user account
     * @return the result
     */
    public static Result resetPassword(String emailAddress, ServerConfig actrackConfig) throws IOException, InterruptedException {
        // Each static helper builds its own JsonServiceClient from the config, so it needs no
        // client instance or init.
        JsonServiceClient client = new JsonServiceClient();
        client.setConnectTimeout(actrackConfig.getConnectTimeout())
        .setReadTimeout(actrackConfig.getReadTimeout())
        .setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        return client.get(actrackConfig.getResetPasswordURL(emailAddress), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) {
                throw new AssertionError();
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String description = "Unrecognized response";
                int statusCode = 0;
                // The body's status key becomes description. On a non-200 code the body is not
                // read, and the result carries Unrecognized response with statusCode 0.
                if(httpResponseCode == 200) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("status".equals(nextName)) {
                            description = reader.nextString();
                        } else if ("statusCode".equals(nextName)) {
                            statusCode = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    description = "Unrecognized response";
                    statusCode = 0;
                }
                return new Result(httpResponseCode, statusCode, null, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, null);
            }


            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });
    }

    /**
     * Contact the Actrack server and tell it that the user wants
     * to reset their password, posting the email address as a form.
     *
     * @param emailAddress that points to the user account
     * @return the result
     */
    public static Result resetPasswordNew(String emailAddress, ServerConfig actrackConfig) throws IOException, InterruptedException {
        // Builds a form body of two fields: app set to true and email set to the URL-encoded
        // address.
        StringBuilder body = new StringBuilder();
        body.append("app=");
        body.append(true);
        body.append("&");
        body.append("email");
        body.append("=");
        // Encoded as UTF-8 form data, so a space becomes a plus sign and @ becomes %40.
        body.append(URLEncoder.encode(emailAddress, "UTF-8"));
        Log.d(kMe, "resetPasswordNew:body=" + body);

        Log.d(kMe, "forgot password url:"+actrackConfig.getResetPasswordNewURL());

        JsonServiceClient client = new JsonServiceClient();
        client.setConnectTimeout(actrackConfig.getConnectTimeout())
        .setReadTimeout(actrackConfig.getReadTimeout())
        .setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        // Posts the form bytes with the form content type. The reply is parsed with the same
        // status and statusCode rules as resetPassword.
        return client.post(actrackConfig.getResetPasswordNewURL(), body.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded", new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String description = "Unrecognized response";
                int statusCode = 0;

                if(httpResponseCode == 200) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("status".equals(nextName)) {
                            description = reader.nextString();
                        } else if ("statusCode".equals(nextName)) {
                            statusCode = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    description = "Unrecognized response";
                    statusCode = 0;
                }

                Log.d(kMe, "result:responsecode:"+httpResponseCode+" statuscode:"+statusCode+" description:"+description);
                return new Result(httpResponseCode, statusCode, null, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, null);

            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }
        });
    }

    /**
     * Ask the server to reset the password of the account
     * associated with the email address.
     *
     * @param emailAddress that points to the user account
     * @return the result
     */

    public static Result resetPasswordMUV(String emailAddress, ServerConfig actrackConfig) throws IOException, InterruptedException {

        // The email address goes into the URL built by getResetPasswordNewURL and is sent as a
        // GET. The reply is read the same way as in resetPassword.
        JsonServiceClient client = new JsonServiceClient();
        client.setConnectTimeout(actrackConfig.getConnectTimeout())
        .setReadTimeout(actrackConfig.getReadTimeout())
        .setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        return client.get(actrackConfig.getResetPasswordNewURL(emailAddress), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) {
                throw new AssertionError();
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String description = "Unrecognized response";
                int statusCode = 0;

                if (httpResponseCode == 200) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("status".equals(nextName)) {
                            description = reader.nextString();
                        } else if ("statusCode".equals(nextName)) {
                            statusCode = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    description = "Unrecognized response";
                    statusCode = 0;
                }
                return new Result(httpResponseCode, statusCode, null, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, null);


            }


            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });
    }

    /**
     * Does not reuse an existing user, so a FAIL0003 reply is reported through userExists().
     */
    public static Result userCreate(final String username, final String password, final boolean changeToNamed,
            ServerConfig actrackConfig) throws IOException, InterruptedException {
        return userCreate(username, password, changeToNamed, actrackConfig, false);
    }

    public static Result
    userCreate(final String username, final String password, final boolean changeToNamed,
            ServerConfig actrackConfig, final boolean reuseExistingUser)
                throws IOException, InterruptedException {

        // Its own client. Only the two timeouts are taken from the config here.
        JsonServiceClient client = new JsonServiceClient();
        client.setConnectTimeout(actrackConfig.getConnectTimeout())
            .setReadTimeout(actrackConfig.getReadTimeout());
        return client.post(actrackConfig.getUserCreateURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                JsonRequestWriter.writeUserCreateRequest(writer, username, password, changeToNamed);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String internalCode = null;
                String description = "Unrecognized response";
                int statusCode = 0;
                boolean userExists = false;
                if(httpResponseCode == 200) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("description".equals(nextName)) {
                            description = reader.nextString();
                        } else if ("statusCode".equals(nextName)) {
                            statusCode = reader.nextInt();
                        }
                        else if ("internalCode".equals(nextName) || "errorStatus".equals(nextName)) {
                            internalCode = nextString(reader);
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    description = "Unrecognized response";
                    statusCode = 0;
                }
                Log.d(kMe, "reuseExistingUser=" + reuseExistingUser + ",internalCode=" + internalCode + ",statusCode=" + statusCode + ",description=" + description);
                // The FAIL0003 code with status 400 is handled in one of two ways. With
                // reuseExistingUser, it is rewritten into a success that isSuccess accepts.
                // Otherwise the userExists flag is raised and the 400 is kept.
                if("FAIL0003".equals(internalCode) && statusCode == 400) {
                    if(reuseExistingUser) {
                        /* overwrite the response so that this looks like a success. */
                        internalCode = "SUCCESS";
                        description = "SUCCESS";
                        statusCode = 200;
                    }
                    else {
                        userExists = true;
                    }
                }
                return new Result(httpResponseCode, statusCode, internalCode, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, null).userExists(userExists);
            }


            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });
    }

    /**
     * Overload that sends no extras.
     */
    public static Result uploadActivationSyncRecord(ServerConfig actrackConfig, final String providerId, String vendorId) throws IOException, InterruptedException {
        return uploadActivationSyncRecord(actrackConfig, providerId, vendorId, null);
    }

    public static Result uploadActivationSyncRecord(ServerConfig actrackConfig, final String providerId, final String vendorId,
            final Map<String, String> extras) throws IOException, InterruptedException {
        JsonServiceClient client = new JsonServiceClient();
        client.setConnectTimeout(actrackConfig.getConnectTimeout())
            .setReadTimeout(actrackConfig.getReadTimeout());
        return client.post(actrackConfig.getWebuinoauthURL(), new RequestWriter() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                // Reads all generators through the ActivityStore2 singleton, not through any
                // client's store, so this static method works without an instance.
                ActivityStore2 store = ActivityStore2.getInstance();
                GeneratorCursor cursor = store.genStore().getGenerators(null, null);
                ArrayList<Generator> generators;
                try {
                    // The cursor is closed in finally, so it is released even if copying its rows
                    // throws.
                    generators = cursor.vector();
                } finally {
                    cursor.close();
                }
                JsonRequestWriter.writeActivationSyncRecordRequest(writer, providerId, vendorId, generators, extras);
            }

            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }
        }, new ResponseReader<Result>() {

            private int httpResponseCode = 200;

            @Override
            public Result read(JsonReader reader) throws IOException {
                String internalCode = null;
                String description = "Unrecognized response";
                int statusCode = 0;
                // Parsed like the other static replies; errorStatus is not accepted as an
                // internalCode alias here.
                if(httpResponseCode == 200) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if ("description".equals(nextName)) {
                            description = reader.nextString();
                        } else if ("statusCode".equals(nextName)) {
                            statusCode = reader.nextInt();
                        }
                        else if ("internalCode".equals(nextName)) {
                            internalCode = nextString(reader);
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    description = "Unrecognized response";
                    statusCode = 0;
                    internalCode = null;
                }
                return new Result(httpResponseCode, statusCode, internalCode, description, 0L, 0L, 0, null, null, null, 0L, 0L, null, null, null, null, null);

            }


            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }

        });
    }
    /**
     * Appends the text and a line break to a file at a relative path, creating the file first if
     * needed. IOExceptions are printed rather than thrown, so callers never see a failure.
     */
    static void appendLog(String text)
    {

        // The path is relative, so it resolves against the process's working directory.
        File file = new File("sdcard/restore.json");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }

        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {
           e.printStackTrace();
        }
    }



}
