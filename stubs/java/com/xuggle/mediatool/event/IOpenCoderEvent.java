// Stand-in for Xuggler on FFmpeg through JavaCV: an event the reader never raises; adapters only name it.
package com.xuggle.mediatool.event;

public interface IOpenCoderEvent {
}
