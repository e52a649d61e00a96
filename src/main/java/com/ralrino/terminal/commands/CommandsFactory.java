/*
 * Builds one instance of each command over a shared context and maps an incoming command string to
 * one of them. Every lookup hands out the same instances, so any state a command keeps between
 * requests persists across calls, such as the call status or the current editor. Some lookups also
 * prepare the command before returning it: a setting string is passed to the update command's
 * read, and the two call texts set the call status. Anything not matched, including null, goes to
 * the unknown command.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

/**
 * Commands factory. That contain all Commands and can return exists command from list
 * For execute commands it for ({@link Context}) session
 */
public class CommandsFactory {

    /**
     * Each of these holds one instance per command, built once in the constructor and reused for
     * every lookup.
     */
    private StartCommand startCommand;
    private StopCommand stopCommand;
    private StatusCommand statusCommand;
    private ExitCommand exitCommand;
    private UnknownCommand unknownCommand;
    private UpdateSettingCommand updateSettingCommand;
    private AutoStartCommand autoStartCommand;
    private EvernoteCommand evernoteCommand;
    private DropboxCommand dropboxCommand;
    private EmailCommand emailCommand;
    private FacebookCommand facebookCommand;
    private YouTubeCommand youtubeCommand;
    private CallStatusCommand callStatusCommand;
    private LicenseCommand licenseCommand;
    private SnapCommand snapCommand;
    private DeleteCommand deleteCommand;
    private EditorCommand editorCommand;
    private HangoutsCommand hangoutsCommand;
    private SkypeCommand skypeCommand;

    /**
     * All commands get the given context, so a flag one of them changes is seen by the others.
     */
    public CommandsFactory(Context context) {
        startCommand = new StartCommand(context);
        stopCommand = new StopCommand(context);
        statusCommand = new StatusCommand(context);
        exitCommand = new ExitCommand(context);
        unknownCommand = new UnknownCommand(context);
        autoStartCommand = new AutoStartCommand(context);
        updateSettingCommand = new UpdateSettingCommand(context);
        evernoteCommand = new EvernoteCommand(context);
        dropboxCommand = new DropboxCommand(context);
        emailCommand = new EmailCommand(context);
        facebookCommand = new FacebookCommand(context);
        youtubeCommand = new YouTubeCommand(context);
        callStatusCommand = new CallStatusCommand(context);
        licenseCommand = new LicenseCommand(context);
        snapCommand = new SnapCommand(context);
        deleteCommand = new DeleteCommand(context);
        editorCommand = new EditorCommand(context);
        hangoutsCommand = new HangoutsCommand(context);
        skypeCommand = new SkypeCommand(context);
    }

    public Command getCommand(String commandName) {
        Command command;

        // The checks run in order and the first match wins. Calling equals on the constant keeps a
        // null name from throwing, and null falls through to the unknown command.
        if (Command.START.equals(commandName)) {
            command = startCommand;

        } else if (Command.STOP.equals(commandName)) {
            command = stopCommand;

        } else if (Command.STATUS.equals(commandName)) {
            command = statusCommand;

        } else if (Command.EXIT.equals(commandName)) {
            command = exitCommand;

        } else if (Command.AUTO_START_COMMAND.equals(commandName)) {
            command = autoStartCommand;

        } else if (commandName != null && commandName.startsWith(Command.SETTING_COMMAND)) {
            updateSettingCommand.read(commandName);
            command = updateSettingCommand;

        } else if (Command.EVERNOTE.equals(commandName)) {
            command = evernoteCommand;

        } else if (Command.DROPBOX.equals(commandName)) {
            command = dropboxCommand;

        } else if (Command.EMAIL.equals(commandName)) {
            command = emailCommand;

        } else if (Command.LICENSE.equals(commandName)) {
            command = licenseCommand;

        } else if (Command.FACEBOOK.equals(commandName)) {
            command = facebookCommand;

        } else if (Command.HANGOUTS.equals(commandName)) {
            command = hangoutsCommand;

        } else if (Command.SKYPE.equals(commandName)) {
            command = skypeCommand;

        } else if (Command.YOUTUBE.equals(commandName)) {
            command = youtubeCommand;

        } else if (Command.SNAPSHOT.equals(commandName)) {
            command = snapCommand;

        } else if (Command.DELETE.equals(commandName)) {
            command = deleteCommand;

        } else if (Command.STARTED_CALL.equals(commandName)) {
            callStatusCommand.setStatus(CallStatusCommand.Status.STARTED);
            command = callStatusCommand;

        } else if (Command.STOPPED_CALL.equals(commandName)) {
            callStatusCommand.setStatus(CallStatusCommand.Status.STOPPED);
            command = callStatusCommand;

        } else if (Command.EDITOR.equals(commandName)) {
            command = editorCommand;

        } else {
            command = unknownCommand;
        }
        return command;
    }
}
