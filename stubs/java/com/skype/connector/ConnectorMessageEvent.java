// Stand-in for the Skype client's Java API: a protocol message event (the stand-in sends none).
package com.skype.connector;

public class ConnectorMessageEvent {
}
