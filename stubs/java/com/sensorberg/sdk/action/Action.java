package com.sensorberg.sdk.action;

/**
 * Stand-in for the Sensorberg SDK's action base class, written from this app's callers.
 */
public abstract class Action {
}
