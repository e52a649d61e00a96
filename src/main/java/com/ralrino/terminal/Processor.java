/*
 * Turns textual commands into Command objects from CommandsFactory and runs them against one
 * shared Context. Text that starts with "{" after trimming is parsed as JSON. Its "commandName"
 * picks the command, and the whole object becomes the Request. Any other text is itself the
 * command name and runs with no Request. The map-based overloads build the JSON object directly,
 * so internal callers reach the Request path without any text parsing.
 */
package com.ralrino.terminal;

import com.ralrino.Constant;
import com.ralrino.skype.Recorder;
import com.ralrino.terminal.commands.Command;
import com.ralrino.terminal.commands.CommandsFactory;
import com.ralrino.terminal.commands.Request;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches incoming commands to the matching command objects
 *
 */
public class Processor {

    /**
     * Field initializers run in order, so context exists before commandsFactory needs it. Passing
     * this here gives the Context a Processor whose constructor has not yet run.
     */
    private Context context = new Context(this);
    private CommandsFactory commandsFactory = new CommandsFactory(context);
    private static final Logger LOGGER = Logger.getLogger(Processor.class);

    public Processor(final Recorder recorder) {
        LOGGER.info("Callnote version is " + Constant.APP_VERSION);
        LOGGER.info("Operation system is " + System.getProperty("os.name"));
        LOGGER.info("Operation system version is " + System.getProperty("os.version"));
        LOGGER.info("Operation system architecture is " + System.getProperty("os.arch"));
        // The recorder is attached only now, after the factory holds the context. Commands
        // therefore see a null recorder if anything in field initialization reads it.
        context.recorder = recorder;
    }

    public void process(String command) {
        LOGGER.debug(MessageFormat.format("Process command: {0}", command));
        // Leading whitespace is ignored for this test. For example, "  {\"commandName\":\"x\"}"
        // takes the JSON path, while "stop" is looked up as a plain name.
        if (command.trim().startsWith("{")) {
            try {
                JSONObject object = new JSONObject(command);
                Command processor = commandsFactory.getCommand(object.getString("commandName"));
                processor.execute(new Request(object));
            }
            catch (JSONException e) {
                LOGGER.error("Can't parse JSON command " + command, e);
            }
        }
        else {
            Command processor = commandsFactory.getCommand(command);
            processor.execute();
        }
    }

    /**
     * This wraps a single action string under the "action" key. Terminal uses it to send the
     * disconnect action.
     */
    public void process(String command, String action) {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put(Context.ACTION, action);
        process(command, vars);
    }

    /**
     * The command name always comes from the argument, not from the map, and the command always
     * receives a Request.
     */
    public void process(String command, Map<String, String> vars) {
        Command processor = commandsFactory.getCommand(command);
        JSONObject json = new JSONObject();
        for (String key : vars.keySet()) {
            try {
                json.put(key, vars.get(key));
            }
            catch (JSONException e) {
                LOGGER.error(e);
            }
        }
        processor.execute(new Request(json));
    }
}
