package com.ralrino.conversation;

/**
 * The kinds of conversation that can be recorded. ALL stands for no particular kind.
 */
public enum ConversationType {
    SKYPE, FACEBOOK, HANGOUTS, VIBER, ALL
}
