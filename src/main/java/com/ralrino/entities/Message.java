package com.ralrino.entities;

import com.skype.ChatMessage;
import com.skype.SkypeException;

import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message said during a call: who said it, what and when. It travels to the client in the
 * stop answer and comes back in the editor's requests.
 */
public class Message {

    public static final String SENDER = "sender";
    public static final String TEXT = "text";
    public static final String TIME = "time";

    private String sender;
    private String text;
    private Date time;

    private static final Logger LOGGER = Logger.getLogger(Message.class);

    public Message(String sender, String text, Date time) {
        this.sender = sender;
        this.text = text;
        this.time = time;
    }

    /**
     * A field that Skype fails to give stays null, and the error is logged.
     */
    public Message(ChatMessage chatMessage) {
        try {
            this.sender = chatMessage.getSenderId();
            this.text = chatMessage.getContent();
            this.time = chatMessage.getTime();
        } catch (SkypeException e) {
            LOGGER.error("Can't read chat message", e);
        }
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put(SENDER, sender).put(TEXT, text).put(TIME, time.getTime());
    }

    public static Message parse(JSONObject object) throws JSONException {
        return new Message(object.getString(SENDER), object.getString(TEXT), new Date(object.getLong(TIME)));
    }
}
