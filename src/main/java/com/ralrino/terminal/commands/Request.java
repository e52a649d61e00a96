/*
 * Wraps the JSON object of one client request and reads typed values from it by key, with named
 * getters for the fields the commands use. Every getter goes through get, which returns null for a
 * missing key and logs and returns null on a JSON error. The string and list getters pass that
 * null or an empty list on, while the numeric and boolean getters need the key to be present. The
 * upload getters combine the type, the selected uploads and the file path to decide which media
 * file, chat text and snapshot files belong to an upload, and isEmptyUpload uses all three.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.entities.Message;
import com.ralrino.media.editor.Part;
import com.ralrino.terminal.Context;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private JSONObject object = new JSONObject();
	private static final Logger LOGGER = Logger.getLogger(Request.class);

	public JSONObject getObject() {
		return object;
	}

	public void setObject(JSONObject object) {
		this.object = object;
	}

	public Request(JSONObject request) {
		setObject(request);
	}

	/**
	 * A missing key gives null rather than an exception; getString, getFile and the list getters
	 * rely on this.
	 */
	public Object get(String key) {
		try {
			if (!object.has(key)) {
				return null;
			} else {
				return object.get(key);
			}
		} catch (JSONException e) {
			LOGGER.error("Request error", e);
			return null;
		}
	}

	public String getString(String key) {
		return get(key) != null ? get(key).toString() : null;
	}
	
	   public File getFile(String key) {
	        String path = get(key) != null ? get(key).toString() : null;
	        return path != null ? new File(path) : null;
	    }

	/**
	 * Parses the value's string form, so both 5 and "5" give 5. The key must be present, because
	 * get returns null for a missing key.
	 */
	public int getInt(String key) {
		return new Integer(get(key).toString());
	}

	/**
	 * Returns true only when the string form is "true", ignoring case. Any other value, such as
	 * "yes" or 1, gives false.
	 */
	public boolean getBoolean(String key) {
		return new Boolean(get(key).toString());
	}

	public long getLong(String key) {
		return new Long(get(key).toString());
	}

	public List<String> getStringList(String key) {
		List<String> list = new ArrayList<String>();

		// A value that is absent or is not a JSON array gives an empty list. Elements are
		// converted with toString, so numbers become strings.
		if (get(key) instanceof JSONArray) {
			JSONArray array = (JSONArray) get(key);
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.get(i).toString());
				} catch (JSONException e) {
					LOGGER.error(e);
				}
			}
		}

		return list;
	}

	public String getFilePath() {
		return getString(Context.FILE_PATH);
	}

	public File getFile() {
		// The file path key must be present, because File rejects a null path.
		return new File(getFilePath());
	}

	public List<String> getUploads() {
		return getStringList(Context.UPLOAD);
	}

	public String getType() {
		return getString(Context.TYPE);
	}

	public String getComment() {
		return getString(Context.COMMENT);
	}

	public String getTitle() {
		return getString(Context.TITLE);
	}

	public String getToken() {
		return getString(Context.TOKEN);
	}

	public String getStoreUrl() {
		return getString(Context.STORE_URL);
	}

	public String getNotebook() {
		return getString(Context.NOTEBOOK);
	}

	public List<String> getTags() {
		return getStringList(Context.TAGS);
	}

	public String getAction() {
		return getString(Context.ACTION);
	}

	public String getKey() {
		return getString(Context.KEY);
	}

	public String getValue() {
		return getString(Context.VALUE);
	}

	public int getCallLength() {
		return getInt(Context.CALL_LENGTH);
	}

	public boolean isValid() {
		return getBoolean(Context.IS_VALID);
	}

	/**
	 * Return media file depend on 'upload' containing 'video' or 'audio'
	 * 
	 * @return File or null
	 */
	public File getUploadMedia() {
		// Starts from the recorded file path and narrows it by type and selected uploads. getType
		// must be non-null, since equals is called on it.
		String filePath = getFilePath();

		// A video recording without the video upload falls back to its audio track: the same path
		// with AUDIO_FILE_EXTENSION in place of its extension. With neither upload selected,
		// nothing is returned.
		if (getType().equals(Context.VIDEO_TYPE) && !getUploads().contains(Context.VIDEO_UPLOAD)) {
			if (getUploads().contains(Context.AUDIO_UPLOAD)) {
				filePath = FileHelper.changeExtension(filePath, Constant.AUDIO_FILE_EXTENSION);
			} else {
				filePath = null;
			}
		}

		if (getType().equals(Context.AUDIO_TYPE) && !getUploads().contains(Context.AUDIO_UPLOAD)) {
			filePath = null;
		}

		// Snapshot recordings never yield a media file; their images come from getUploadSnapshots
		// instead.
		if (filePath == null || getType().equals(Context.SNAPSHOT_TYPE)) {
			return null;
		} else {
			return new File(filePath);
		}
	}
	
    /**
     * Upload chat depend on 'chat'
     * @return chat with break lines or empty string
     */
    public String getUploadChat(boolean withTitle) {
        // With a title, the result is the title, two line breaks and then the comment. When chat
        // is not selected the whole result is empty, title included.
        String title = withTitle ? getTitle() + Constant.LINE_BREAK + Constant.LINE_BREAK : "";
        return getUploads().contains(Context.CHAT_UPLOAD) ? title + getComment() : "";
    }
	
    /**
     * Upload chat depend on 'chat'
     * @return chat with break lines or empty string
     */
    public String getUploadChat() {
        return getUploadChat(false);
    }

	/**
	 * Upload snapshots depend on 'snapshots'
	 * 
	 * @return list of snapshots
	 */
	public List<File> getUploadSnapshots() {
		return getUploads().contains(Context.SNAPSHOTS_UPLOAD) ? getSnapshots() : new ArrayList<File>();
	}

	/**
	 * Is empty upload depend on media, 'chat', 'snapshots'
	 * 
	 * @return true - if all parts empty
	 */
	public boolean isEmptyUpload() {
		File media = getUploadMedia();
		String comment = getUploadChat();

		// The upload counts as empty only when all three parts are missing: no media file on disk,
		// blank chat text, and no snapshots selected or found.
		return (media == null || !media.exists()) && StringUtils.isBlank(comment) && getUploadSnapshots().size() == 0;
	}

	public List<File> getSnapshots() {
		List<File> snapshots = new ArrayList<File>();
		File snapFolder = FileHelper.getSnapFolder(getFilePath());

		if (snapFolder.exists()) {
			// Lists only files directly inside the snapshot folder whose extension matches the
			// snapshot extension without its dot. A missing folder gives an empty list.
			snapshots = new ArrayList<File>(FileUtils.listFiles(snapFolder, new String[] { Constant.SNAPSHOT_FILE_EXTENSION.replace(".",
					"") }, false));
		}

		return snapshots;
	}

	public String getSkypeId() {
		return getString(Context.SKYPE_ID);
	}

	/**
	 * Get snapshot folder
	 * 
	 * @return File object (folder)
	 */
	public File getSnapFolder() {
		return FileHelper.getSnapFolder(getFilePath());
	}

	public List<Part> getParts() {
		List<String> stringParts = getStringList(Context.EDITOR_PARTS);
		List<Part> deletedParts = new ArrayList<Part>();
		// Editor parts arrive as a flat list of begin and end times in milliseconds, and an odd
		// final entry is ignored. For example, ["1500","3000"] builds one Part from 1500000 to
		// 3000000 microseconds.
		for (int i = 0; i + 1 < stringParts.size(); i += 2) {
			long begin = new Long(stringParts.get(i));
			long end = new Long(stringParts.get(i + 1));

			deletedParts.add(new Part(TimeUnit.MILLISECONDS.toMicros(begin), TimeUnit.MILLISECONDS.toMicros(end)));
		}

		return deletedParts;
	}

	public String getTitles() {
		return getString(Context.EDITOR_TITLES);
	}

	public File getAudio() {
		return getFile(Context.EDITOR_AUDIO_FILE);
	}

	public File getVideo() {
		return getFile(Context.EDITOR_VIDEO_FILE);
	}

	public List<Message> getMessages() {
		List<Message> messages = new ArrayList<Message>();

		try {
			// A value that is not an array throws ClassCastException here, which the outer catch
			// turns into an empty list.
			JSONArray jsonMessage = (JSONArray) get(Context.MESSAGES);

			if (jsonMessage != null) {
				for (int i = 0; i < jsonMessage.length(); i++) {
					try {
						// Elements that fail with a JSONException are skipped. A non-object
						// element throws ClassCastException, which ends the loop through the outer
						// catch and keeps the messages parsed so far.
						messages.add(Message.parse((JSONObject) jsonMessage.get(i)));
					} catch (JSONException e) {
						LOGGER.error(e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}

		return messages;
	}

	public Date getRecordedDate() {
		// The call date is read as epoch milliseconds; the key must be present.
		return new Date(getLong(Context.CALL_DATE));
	}

	public boolean isEmbed() {
		return getBoolean(Context.EDITOR_EMBED_SUBTITLES);
	}

	public Long getDuration() {
		return getLong(Context.DURATION);
	}

	public Rectangle getBounds() {
		// x, y, width and height must all be present and parse as integers.
		return new Rectangle(getInt("x"), getInt("y"), getInt(Context.WIDTH), getInt(Context.HEIGHT));
	}

	/**
	 * Get user email
	 * 
	 * @return user email
	 */
	public String getEmail() {
		return getString(Context.EMAIL);
	}

	public String getFirstName() {
		return getString(Context.FIRST_NAME);
	}

	public String getLanguage() {
		return getString(Context.LANGUAGE);
	}

	public String getLastName() {
		return getString(Context.LAST_NAME);
	}
}
