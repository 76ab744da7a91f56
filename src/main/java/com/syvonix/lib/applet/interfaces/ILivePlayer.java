package com.syvonix.lib.applet.interfaces;

/** Marks the host's implementation class that the SDK takes for this component. */
public interface ILivePlayer {
}
