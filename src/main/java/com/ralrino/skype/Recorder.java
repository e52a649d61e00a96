/*
 * Coordinates recording of a conversation across Skype and the other call detectors. The
 * constructor starts a thread that watches participant counts, starts every detector, binds the
 * loopback sockets through ServerSocketsManager and turns stream processor errors into a STOP
 * command. start() sets the started flag and spawns a thread that waits for a detector to report a
 * conversation, then picks the file path, per-recording log and save handler and starts the
 * StreamProcessor. processCall sends each in-progress Skype call's audio to a free loopback port
 * and feeds the shared CallTracker; stop() clears that state and registers recordings longer than
 * a threshold.
 */
package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.SystemOS;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.ConversationType;
import com.ralrino.conversation.ExternalCallDetector;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.conversation.ViberCallDetector;
import com.ralrino.media.VideoRecorderActionHandler;
import com.ralrino.terminal.Context;
import com.ralrino.terminal.Terminal;
import com.ralrino.terminal.commands.Command;
import com.ralrino.terminal.commands.Response;
import com.skype.Call;
import com.skype.CallAdapter;
import com.skype.CallStatusChangedListener;
import com.skype.Chat;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.json.JSONObject;

public class Recorder {

	private static final int CONNECT_AND_COMMAND_TIMEOUT = 30 * 1000;
	/**
	 * Calls already routed to a port; processCall checks it to skip duplicates, the watcher thread
	 * iterates a copy of it, and stop() clears it.
	 */
	public final List<Call> processedCalls = Collections
			.synchronizedList(new ArrayList<Call>());
	/**
	 * Last participant count seen per call; the watcher rescans any call missing here or whose
	 * live count differs.
	 */
	private final Map<Call, Integer> participantCounts = Collections
			.synchronizedMap(new HashMap<Call, Integer>());
	private final ServerSocketsManager serverSocketsManager = new ServerSocketsManager();
	private final StreamProcessor streamProcessor = new StreamProcessor(
			serverSocketsManager);
	private final CallTracker callTracker = new CallTracker();
	/**
	 * Filled once in the constructor; list order matters because getType keeps the last detector
	 * that reports a conversation.
	 */
	private final List<CallDetector> callDetectors = new ArrayList<CallDetector>();
	private final static Logger LOGGER = Logger.getLogger(Recorder.class);
	private RollingFileAppender fileAppender;
	private RecorderActionHandler connectionLostHandler;
	/**
	 * Cached conversation type; null means not yet resolved, and setStarted(false) resets it so
	 * the next recording detects it again.
	 */
	private ConversationType type = null;
	/**
	 * Set by start() and cleared by stop(); the waiting loop in start() polls it, so clearing it
	 * ends that wait.
	 */
	private boolean started = false;

	public boolean isSkypeRunning() {
		boolean isRunning = false;
		if (!Settings.getOptUseSkypeAPI()){
			return isRunning;
		}
		try {
			isRunning = Skype.isRunning();
		} catch (SkypeException e) {
			LOGGER.error("Can't check running Skype", e);
		}
		return isRunning;
	}
	
	public boolean isReady() {
		// Only a SKYPE conversation depends on Skype: it is ready when the API option is off or
		// Skype runs, and any other type is always ready.
		return this.getType() == ConversationType.SKYPE ? (!Settings.getOptUseSkypeAPI() || this
				.isSkypeRunning()) : true;
	}

	/**
	 * Returns null when the API option is off or the lookup throws; the error is only logged, as
	 * in getSkypeId below.
	 */
	public String getSkypeVersion() {
		String version = null;
		if (!Settings.getOptUseSkypeAPI()){
			return version;
		}
		try {
			version = Skype.getVersion();
		} catch (SkypeException exception) {
			LOGGER.error("Can't get Skype version", exception);
		}
		return version;
	}

	public String getSkypeId() {
		String skypeId = null;
		if (!Settings.getOptUseSkypeAPI()){
			return null;
		}
		try {
			skypeId = Skype.getProfile().getId();
		} catch (SkypeException exception) {
			LOGGER.error("Can't get Skype id", exception);
		}
		return skypeId;
	}

	public Recorder() {
		// Endless watcher: every 100 ms it walks a snapshot of processedCalls, so concurrent adds
		// cannot break the iteration, and reruns addParticipants for any call whose count was
		// never stored or has changed, e.g. a third user joining moves the count from 2 to 3 and
		// triggers a rescan.
		Thread t = new Thread() {
			public void run() {
				while (true) {
					for (Call call : new ArrayList<Call>(processedCalls)) {
						try {
							if (!(participantCounts.containsKey(call) && call
									.getParticipantsCount() == participantCounts
									.get(call))) {
								addParticipants(call);
							}
						} catch (SkypeException e) {
							LOGGER.error("Can't check participants", e);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LOGGER.error(e);
					}
				}
			}
		};
		t.setName(Constant.CHECK_PARTICIPANTS_THREAD);
		t.start();

		callDetectors.add(new SkypeCallDetector(this));
		callDetectors.add(new ExternalCallDetector(this,
				ConversationType.FACEBOOK));
		callDetectors.add(new ExternalCallDetector(this,
				ConversationType.HANGOUTS));
		if (!SystemOS.isMac()) {
			callDetectors.add(new ViberCallDetector(this));
		}
		for (CallDetector detector : callDetectors) {
			detector.start();
		}
		// init needs the stream processor so each SocketServer can hand its accepted sockets to
		// it.
		serverSocketsManager.init(streamProcessor);
		// A stream error during an active recording issues the same STOP command the terminal
		// processes for a user stop.
		streamProcessor.onError(new Runnable() {
			@Override
			public void run() {
				if (isStarted()) {
					Terminal.getCommandsProcessor().process(Command.STOP);
				}
			}
		});
	}
	


	/**
	 * Own profile user plus the participants of every processed call; the set keeps one entry for
	 * a user present in several calls.
	 */
	public List<User> getConversationUsers() throws SkypeException {
		Set<User> users = new HashSet<User>();
		users.add(Skype.getUser(Skype.getProfile().getId()));
		for (Call call : new ArrayList<Call>(this.processedCalls)) {
			users.addAll(call.getParticipants());
		}
		return new ArrayList<User>(users);
	}

	/**
	 * The lost-connection handler is captured when the listener is built, so
	 * setConnectionLostHandler must be called before connect() to take effect; connect and command
	 * timeouts are 3 s.
	 */
	public void connect() throws SkypeException, ConnectorException {
		Skype.setDeamon(false);
		Skype.setDebug(false);
		Connector.getInstance().sendProtocol();
		Connector.getInstance().setApplicationName(Constant.APP_NAME);
		Connector.getInstance().setConnectTimeout(3000);
		Connector.getInstance().setCommandTimeout(3000);
		LOGGER.info(MessageFormat.format("Skype version is {0}",
				getSkypeVersion()));
		Connector.getInstance().addConnectorListener(
				new SkypeConnectionListener(connectionLostHandler));
		// Incoming and outgoing calls are handled alike: processCall runs once a call turns
		// INPROGRESS, but only while isStarted() holds, which needs the stream processor running;
		// calls already in progress at start are picked up by processAllCalls instead.
		Skype.addCallListener(new CallAdapter() {
			public void callReceived(final Call call) throws SkypeException {
				call.addCallStatusChangedListener(new CallStatusChangedListener() {
					@Override
					public void statusChanged(Call.Status status)
							throws SkypeException {
						if (status == Call.Status.INPROGRESS && isStarted()) {
							processCall(call);
						}
					}
				});
			}

			@Override
			public void callMaked(final Call madeCall) throws SkypeException {
				madeCall.addCallStatusChangedListener(new CallStatusChangedListener() {
					@Override
					public void statusChanged(Call.Status status)
							throws SkypeException {
						if (status == Call.Status.INPROGRESS && isStarted()) {
							processCall(madeCall);
						}
					}
				});
			}
		});
		Skype.addChatMessageListener(new ChatMessagesRecorder(callTracker, this));
		// The constructor always adds a SkypeCallDetector, so this lookup finds one.
		getSkypeCallDetector().setConnected(true);
	}

	/**
	 * Only INPROGRESS calls are processed; any Skype failure is logged so the start thread still
	 * finishes.
	 */
	private void processAllCalls() {
		try {
			int activeCalls = Skype.getAllActiveCalls().length;
			if (activeCalls > 0) {
				LOGGER.info("There are " + activeCalls
						+ " active calls. Started processing ...");
				for (Call call : Skype.getAllActiveCalls()) {
					if (call.getStatus() == Call.Status.INPROGRESS) {
						processCall(call);
					}
				}
			}
		} catch (SkypeException e) {
			LOGGER.error("Can't process all active calls", e);
		}
	}

	private void processCall(Call call) throws SkypeException {
		LOGGER.info("Process call with id " + call.getId());
		if (call.getStatus() == Call.Status.INPROGRESS) {
			callTracker.setInprogress(true);
		}

		// Chats are seeded only while the tracker holds none: active chats on Windows, all chats
		// elsewhere; addParticipants later prunes them.
		if (!processedCalls.contains(call)) {
			if (callTracker.getChats().isEmpty()) {
				callTracker.addChats(Arrays
						.asList(SystemOS.isWindows() ? Skype
								.getAllActiveChats() : Skype.getAllChats()));
			}
			// Added before addParticipants so the watcher sees the call and participantCounts
			// already holds its count.
			processedCalls.add(call);
			addParticipants(call);
			if (!SystemOS.isMac()) {
				redirectDataToPort(call);
			}
			ChatNotificationListener chatNotificationListener = new ChatNotificationListener(
					call, callTracker);
			// The listener gets INPROGRESS at once if the call is already in progress, otherwise
			// it is attached and waits for that change.
			if (call.getStatus() == Call.Status.INPROGRESS) {
				chatNotificationListener.statusChanged(Call.Status.INPROGRESS);
			} else {
				call.addCallStatusChangedListener(chatNotificationListener);
			}
		} else {
			LOGGER.info("Call with id " + call.getId()
					+ " has been already processed");
		}
	}

	/**
	 * Synchronized so the watcher thread and processCall do not interleave count updates; chat
	 * pruning runs on its own thread because it queries Skype for every chat's members.
	 */
	private synchronized void addParticipants(final Call call)
			throws SkypeException {
		participantCounts.put(call, call.getParticipantsCount());
		callTracker.addParticipants(call.getParticipants());
		new Thread() {
			public void run() {
				List<String> chatIds = new ArrayList<String>();
				try {
					List<User> users = getConversationUsers();
					for (Chat chat : new ArrayList<Chat>(callTracker.getChats())) {
						List<User> members = Arrays.asList(chat
								.getAllMembers());
						// A chat is kept only if its members include every conversation user; e.g.
						// a chat with you and A survives a call with A, but is dropped once B
						// joins and is not a member.
						if (CollectionUtils.isSubCollection(users, members)) {
							chatIds.add(chat.getId());
						} else {
							callTracker.removeChat(chat);
						}
					}
				} catch (SkypeException e) {
					LOGGER.error("Chat processing error", e);
				}
				LOGGER.info(MessageFormat.format("Chats ({0}): {1}",
						chatIds.size(), StringUtils.join(chatIds, ", ")));
				LOGGER.info(MessageFormat.format(
						"Participant count for call with id {0}: {1}",
						call.getId(), participantCounts.get(call)));
			}
		}.start();
	}

	/**
	 * The first free port is used but leaves the free list only when SocketServer accepts the
	 * connection; a port failure is logged and the microphone is still redirected, while
	 * getMicPort gives the mic port to one call until it is returned and -1 otherwise.
	 */
	private void redirectDataToPort(Call call) throws SkypeException {
		try {
			int port = serverSocketsManager.getFreePort();
			call.setPortOutput(port);
			LOGGER.info("Redirected data to port " + port + " for call "
					+ call.getId());
		} catch (Exception e) {
			LOGGER.error("Can't get free port or redirect data to port!", e);
		}

		int micPort = serverSocketsManager.getMicPort();
		if (micPort > 0) {
			call.setPortCaptureMic(micPort);
			LOGGER.info("Redirected microphone data to port " + micPort);
		}
	}

	public boolean hasConversation() {
		boolean hasConversation = false;
		for (CallDetector detector : this.getCallDetectors()) {
			// The current result sits right of ||, so every detector is still asked after one
			// reports a conversation.
			hasConversation = detector.hasConversation() || hasConversation;
		}
		return hasConversation;
	}

	/**
	 * Resolved lazily and cached; if several detectors report a conversation the last in list
	 * order wins, and ALL is returned while none does.
	 */
	public ConversationType getType() {
		if (type == null) {
			for (CallDetector detector : this.getCallDetectors()) {
				if (detector.hasConversation()) {
					type = detector.getType();
				}
			}
		}
		if (type == null) {
			return ConversationType.ALL;
		}
		return type;
	}

	public void setType(ConversationType type) {
	   this.type = type;	
	}

	/**
	 * Replaces any previous recording's appender so the root logger writes to one per-recording
	 * file; append is false so an existing file is overwritten, and backup index 0 keeps no
	 * rolled-over copies.
	 */
	protected void updateLogger(String filePath) throws IOException {
		File file = new File(filePath);
		Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
		if (fileAppender != null) {
			Logger.getRootLogger().removeAppender(fileAppender);
			fileAppender.close();
		}
		fileAppender = new RollingFileAppender(layout,
				file.getAbsolutePath(), false);
		fileAppender.setMaxFileSize(Constant.LOGGER_SIZE);
		fileAppender.setMaxBackupIndex(0);
		Logger.getRootLogger().addAppender(fileAppender);
	}

	/**
	 * Returns true at once; the work runs on a thread. With makeSnapshots the wait and stream
	 * processor setup are skipped, and only the tracker and active calls are updated.
	 */
	public synchronized boolean start(final Context context, final boolean makeSnapshots) {
		for (CallDetector detector : this.getCallDetectors()) {
			detector.setAutoStop(false);
		}
		this.callTracker.reset();
		this.setStarted(true);
		final Recorder recorder = this;
		Thread startThread = new Thread() {

			public void run() {
				if (!makeSnapshots) {
					// Polls every 100 ms until a detector sees a conversation; stop() clearing
					// started ends the wait and the thread returns without recording.
					while (started && !hasConversation()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							LOGGER.error(e);
						}
					}
					if(!started){
						return;
					}
					context.started = true;
					// The video option depends on the conversation type, so getType() is resolved
					// first, and the file extension follows that choice.
					context.recordVideo = Settings.getOptRecordVideo(getType());
					LOGGER.info(MessageFormat.format(
							"Started recording with {0}...",
							context.recordVideo ? "video" : "audio"));
					context.filePath = FileHelper.getRecordFilePath(context.recordVideo ? Constant.VIDEO_FILE_EXTENSION : Constant.AUDIO_FILE_EXTENSION);
					context.recording = true;
					try {
						updateLogger(FileHelper.getLogFilePath(context.filePath));
					} catch (IOException e) {
						LOGGER.error(e);
					}

					LOGGER.info("Started call recording");
					// The video handler is assigned as an AudioRecorderActionHandler; an already
					// running processor keeps its current handler.
					if (!getStreamProcessor().isStarted()) {
						AudioRecorderActionHandler saveDataHandler = context.recordVideo ? 
								new VideoRecorderActionHandler(context.filePath, getStreamProcessor(), recorder)
								:
								new AudioRecorderActionHandler(context.filePath, getStreamProcessor(), recorder);
						
						getStreamProcessor().setSaveDataHandler(saveDataHandler);
						getStreamProcessor().startProcessor(getType());
					}
				}

				getCallTracker().setInprogress(true);
				getCallTracker().setType(getType());
				if (Settings.getOptUseSkypeAPI()) {
					processAllCalls();
				}
			}
		};
		startThread.start();
		return true;
	}
	
	public boolean start(final Context context) {
		return start(context, false);
	}


	/**
	 * The call lists and the started flag are always cleared, so a stop during the wait for a
	 * conversation ends it. Finishing the tracker, resetting state and counting the record happen
	 * only when the stream processor was running.
	 */
	public synchronized void stop() {
		processedCalls.clear();
		participantCounts.clear();
		this.setStarted(false);
		if (getStreamProcessor().isStarted()) {
			callTracker.finish();
			getStreamProcessor().stopProcessor();
			for (CallDetector detector : this.getCallDetectors()) {
				detector.setAutoStart(false);
			}
			// Duration in ms between the tracker's start and end times; only recordings above the
			// threshold are counted, registered and reported to the terminal as setRecordsNumber.
			long dur = getCallTracker().getEndTime().getTime() - getCallTracker().getStartTime().getTime();
			if (dur > Constant.CALL_REGISTRATION_DURATION_THRESHOLD) {
				Settings.incRecordsNumberThisMonth();
				registerRecord();
				new Response("setRecordsNumber").add(Context.VALUE, Settings.getRecordsNumberThisMonth()).send();
			}
		}
		LOGGER.info("Stopped call recording");
	}

	private void setStarted(boolean started) {
		this.started = started;
		if (!started) {
			this.setType(null);
		}
	}

	public boolean isStarted() {
		// Needs both the flag and a running stream processor, so it is false between start() and
		// the processor starting.
		return started && getStreamProcessor().isStarted();
	}

	public boolean isStarted(ConversationType type) {
		return this.isStarted() && this.getType() == type;
	}

	public boolean hasInProgressCalls() throws SkypeException {
		// Without the Skype API calls cannot be queried here, so an in-progress call is assumed.
		if (!Settings.getOptUseSkypeAPI()) {
			return true;
		}
		for (Call call : Skype.getAllActiveCalls()) {
			if (call.getStatus() == Call.Status.INPROGRESS) {
				return true;
			}
		}
		return false;
	}

	public boolean hasActiveCalls() throws SkypeException {
		// Same rule: true with the API option off, otherwise true if Skype lists any active call.
		return !Settings.getOptUseSkypeAPI() || Skype.getAllActiveCalls().length > 0;
	}

	public SkypeCallDetector getSkypeCallDetector() {
		for (CallDetector detector : this.getCallDetectors()) {
			if (detector instanceof SkypeCallDetector) {
				return (SkypeCallDetector) detector;
			}
		}
		return null;
	}

	public List<CallDetector> getCallDetectors() {
		return callDetectors;
	}

	

	public CallTracker getCallTracker() {
		return callTracker;
	}


	public StreamProcessor getStreamProcessor() {
		return streamProcessor;
	}

	/**
	 * Path of the save handler installed by start().
	 */
	public String getFilePath() {
		return getStreamProcessor().getSaveDataHandler().getFilePath();
	}

	
	public void setConnectionLostHandler(RecorderActionHandler connectionLostHandler) {
		this.connectionLostHandler = connectionLostHandler;
	}
	
	
	/**
	 * Posts JSON with the current millis as "random", the tracked type, license, OS and email; the
	 * reply is read and dropped, and exceptions are caught so stop() carries on.
	 */
	private void registerRecord() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(Constant.REGISTER_CALL_URL);
		JSONObject requestBody = new JSONObject();
		long randomValue = System.currentTimeMillis();
		try {
			requestBody.put("random", randomValue)
					.put("type", this.getCallTracker().getType().toString())
					.put("licenseType", Settings.getLicense())
					.put("os", SystemOS.getOs())
					.put("email", Settings.getEmail());
			post.setEntity(new StringEntity(requestBody.toString()));
			IOUtils.toString(client.execute(post).getEntity().getContent());
		} catch (Exception e) {
			
		}
	}
}
