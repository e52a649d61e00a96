package com.ralrino.terminal.commands;

import com.ralrino.Settings;
import com.ralrino.SystemOS;
import com.ralrino.terminal.Context;
import com.ralrino.tools.MacUtil;
import com.ralrino.tools.RegistryUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Changes one option: "setting optRecordVideo true" calls Settings.setOptRecordVideo(true). Only
 * the options (setters named setOpt...) can be set, so the license and its monthly count can't.
 * "setting start-on-startup true" and "setting minimize-on-startup true" change how the app starts
 * with the system.
 */
public class UpdateSettingCommand extends Command {

    public static final String START_ON_STARTUP = "start-on-startup";
    public static final String MINIMIZE_ON_STARTUP = "minimize-on-startup";
    private static final String OPTION_PREFIX = "opt";

    private static final Logger LOGGER = Logger.getLogger(UpdateSettingCommand.class);

    private String name;
    private String value;

    public UpdateSettingCommand(Context context) {
        super(context);
    }

    /**
     * Splits "setting NAME VALUE"; the value is the rest of the line and may hold spaces. A missing
     * part reads as null.
     */
    public void read(String command) {
        String[] parts = StringUtils.split(command.trim(), null, 3);
        name = parts.length > 1 ? parts[1] : null;
        value = parts.length > 2 ? parts[2] : null;
    }

    @Override
    public void execute() {
        LOGGER.info(MessageFormat.format("Update setting {0} to {1}", name, value));
        if (START_ON_STARTUP.equals(name) || MINIMIZE_ON_STARTUP.equals(name)) {
            updateStartup();
        } else if (!updateOption()) {
            sayError(UNKNOWN_COMMAND);
        }
    }

    /**
     * The other startup flag keeps its current value.
     */
    private void updateStartup() {
        RegistryUtil registryUtil = new RegistryUtil("Callnote.exe");
        Boolean[] startup = SystemOS.isWindows() ? registryUtil.checkStartUp() : MacUtil.checkStartUp();
        boolean run = START_ON_STARTUP.equals(name) ? Boolean.parseBoolean(value)
                : startup != null && startup[0];
        boolean minimize = MINIMIZE_ON_STARTUP.equals(name) ? Boolean.parseBoolean(value)
                : startup != null && startup[1];
        if (SystemOS.isWindows()) {
            registryUtil.startUp(run, minimize);
        } else {
            MacUtil.startUp(run, minimize);
        }
    }

    private boolean updateOption() {
        if (name == null || !name.startsWith(OPTION_PREFIX)) {
            return false;
        }
        String setterName = "set" + StringUtils.capitalize(name);
        for (Method method : Settings.class.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                try {
                    Class<?> type = method.getParameterTypes()[0];
                    method.invoke(null, type == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
                    return true;
                } catch (Exception e) {
                    LOGGER.error("Can't update setting " + name, e);
                }
            }
        }
        return false;
    }
}
